// Stand-in for the host platform (kd.bos.*): the plug-in and action id told when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {

	private final AbstractFormPlugin plugin;
	private final String actionId;

	public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public AbstractFormPlugin getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
