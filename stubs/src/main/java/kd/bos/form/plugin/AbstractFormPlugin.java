// Stand-in for the host platform (kd.bos.*): base class of form plug-ins, with the events the host raises.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	protected IDataModel getModel() {
		return view.getModel();
	}

	protected IPageCache getPageCache() {
		return view.getPageCache();
	}

	protected <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** Registers this plug-in for the clicks on the given controls. */
	protected void addClickListeners(String... keys) {
		for (String key : keys) {
			view.getControl(key).addClickListener(this);
		}
	}

	public void registerListener(EventObject e) {
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void click(EventObject evt) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}
}
