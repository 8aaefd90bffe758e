// Stand-in for the host platform (kd.bos.*): base class of the plug-ins of base data edit forms.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
