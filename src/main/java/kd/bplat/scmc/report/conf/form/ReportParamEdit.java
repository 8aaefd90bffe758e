/*
 * Forces the parameter form to open the record with primary key 1 on every show, so the form
 * always edits that one record.
 */
package kd.bplat.scmc.report.conf.form;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class ReportParamEdit extends AbstractBasePlugIn {

	/*
	 * 非 Javadoc
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#preOpenForm(kd.bos.form.events.
	 * PreOpenFormEventArgs)
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BaseShowParameter parameter = (BaseShowParameter) e.getFormShowParameter();
		parameter.setPkId(1L);
	}

}
