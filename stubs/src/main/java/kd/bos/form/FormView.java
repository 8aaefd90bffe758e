// Stand-in for the host platform (kd.bos.*): the form host. It opens a form from metadata/<formId>.json with the
// plug-ins named there, serves it to them as their view, and takes the user's actions on it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

	private final FormShowParameter param;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> cache = new HashMap<>();
	private final Map<String, Boolean> enables = new HashMap<>();
	private JSONObject controlTypes = new JSONObject();
	private MainEntityType type;
	private FormModel model;
	private FormView child;
	private Object returnData;
	private String notification;
	private boolean closed;

	/** Opens a form as the user would: plug-ins, registerListener, preOpenForm, data, beforeBindData, afterBindData. */
	public static FormView open(FormShowParameter param) {
		return new FormView(param);
	}

	private FormView(FormShowParameter param) {
		this.param = param;
		JSONObject meta = MetadataServiceHelper.readMeta(param.getFormId());
		// A form without metadata opens empty, for the caller to answer it.
		if (meta == null) {
			return;
		}
		if (meta.containsKey("controls")) {
			controlTypes = meta.getJSONObject("controls");
		}
		type = MetadataServiceHelper.getDataEntityType(param.getFormId());
		JSONArray names = meta.containsKey("plugins") ? meta.getJSONArray("plugins") : new JSONArray();
		for (String cls : names.toJavaList(String.class)) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls).newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.registerListener(e);
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.preOpenForm(new PreOpenFormEventArgs(param));
		}
		Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
		DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, type.getName());
		// A pk never saved starts a new object with that pk.
		if (data == null) {
			data = BusinessDataServiceHelper.newDynamicObject(type.getName());
			if (pk != null) {
				data.set("id", pk);
			}
		}
		model = new FormModel(this, type, data);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeBindData(e);
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterBindData(e);
		}
	}

	List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			public void put(String key, String value) {
				cache.put(key, value);
			}

			public String get(String key) {
				return cache.get(key);
			}

			public void remove(String key) {
				cache.remove(key);
			}
		};
	}

	/** A code editor or filter grid where the metadata's "controls" says so, a base data edit for a base data field. */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			String kind = controlTypes.getString(key);
			if ("codeedit".equals(kind)) {
				control = new CodeEdit(key);
			} else if ("filtergrid".equals(kind)) {
				control = new FilterGrid(key);
			} else if (type != null && type.findProperty(key) instanceof BasedataProp) {
				control = new BasedataEdit(key);
			} else {
				control = new Control(key);
			}
			controls.put(key, control);
		}
		return (T) control;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@Override
	public void showForm(FormShowParameter childParam) {
		child = new FormView(childParam);
	}

	/** The form shown last by this form. */
	public FormView getChildView() {
		return child;
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	/** Closes the form; its close callback tells the opener's plug-in the action id and the returned data. */
	@Override
	public void close() {
		closed = true;
		CloseCallBack callBack = param.getCloseCallBack();
		if (callBack != null) {
			callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void showTipNotification(String msg) {
		notification = msg;
	}

	@Override
	public void showErrorNotification(String msg) {
		notification = msg;
	}

	@Override
	public void showSuccessNotification(String msg) {
		notification = msg;
	}

	/** The last message shown. */
	public String getNotification() {
		return notification;
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enables.put(key + "#" + row, enable);
		}
	}

	public boolean isEnable(String key, int row) {
		return !Boolean.FALSE.equals(enables.get(key + "#" + row));
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView(String key, int row) {
	}

	/** The user clicks a control (a field's cell clicks on the entry's current row). */
	public void click(String key) {
		getControl(key).click();
	}

	/** The user clicks a toolbar item. */
	public void itemClick(String itemKey) {
		for (AbstractFormPlugin plugin : plugins) {
			plugin.itemClick(new ItemClickEvent(this, itemKey));
		}
	}

	/** The user focuses a row of an entry. */
	public void focusRow(String entryKey, int row) {
		model.setEntryCurrentRowIndex(entryKey, row);
	}

	/** The user opens the selection list of a base data field on a row; the event holds the filters or the cancel. */
	public BeforeF7SelectEvent f7(String key, int row) {
		IDataEntityProperty pro = type.findProperty(key);
		if (!(pro.getParent() instanceof MainEntityType)) {
			focusRow(pro.getParent().getName(), row);
		}
		BasedataEdit edit = getControl(key);
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, pro, row);
		edit.fireBeforeF7Select(evt);
		return evt;
	}

	/** Runs an operation; "save" writes the data into the ORM. False when a plug-in cancelled it. */
	public boolean invokeOperation(String opKey) {
		FormOperate operate = new FormOperate(opKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeDoOperation(before);
			if (before.isCancel()) {
				return false;
			}
		}
		if ("save".equals(opKey)) {
			model.setData(SaveServiceHelper.save(new DynamicObject[] { model.getDataEntity() })[0]);
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterDoOperation(new AfterDoOperationEventArgs(operate));
		}
		return true;
	}
}
