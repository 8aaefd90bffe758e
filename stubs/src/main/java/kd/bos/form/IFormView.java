// Stand-in for the host platform (kd.bos.*): the view of an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

	IDataModel getModel();

	IPageCache getPageCache();

	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	void showForm(FormShowParameter param);

	void returnDataToParent(Object data);

	void close();

	void showTipNotification(String msg);

	void showErrorNotification(String msg);

	void showSuccessNotification(String msg);

	void setEnable(Boolean enable, int row, String... keys);

	void updateView(String key);

	void updateView(String key, int row);
}
