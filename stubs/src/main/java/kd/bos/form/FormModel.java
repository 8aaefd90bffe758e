// Stand-in for the host platform (kd.bos.*): the data model of an open form; every setValue tells the plug-ins.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FormModel implements IDataModel {

	private final FormView view;
	private final MainEntityType type;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject data;
	private boolean changed;

	FormModel(FormView view, MainEntityType type, DynamicObject data) {
		this.view = view;
		this.type = type;
		this.data = data;
	}

	void setData(DynamicObject data) {
		this.data = data;
		changed = false;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * includeEntry is ignored: entry rows always sit in data here, while the platform may leave
	 * them unloaded unless true is passed.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	private IDataEntityProperty getProperty(String key) {
		IDataEntityProperty pro = type.findProperty(key);
		if (pro == null) {
			throw new KDBizException("No field " + key + " in " + type.getName());
		}
		return pro;
	}

	/** The header, or the row of the field's entry (its current row when row < 0); null when that row is missing. */
	private DynamicObject getOwner(IDataEntityProperty pro, int row) {
		IDataEntityType owner = pro.getParent();
		if (owner instanceof MainEntityType) {
			return data;
		}
		DynamicObjectCollection rows = data.getDynamicObjectCollection(owner.getName());
		int index = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject owner = getOwner(getProperty(key), row);
		return owner == null ? null : owner.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	/** A base data value given by its pk is loaded; the plug-ins are told the row, the old and the new value. */
	@Override
	public void setValue(String key, Object value, int row) {
		IDataEntityProperty pro = getProperty(key);
		if (pro instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) pro).getBaseEntityId());
		}
		DynamicObject owner = getOwner(pro, row);
		if (owner == null) {
			throw new KDBizException("Row " + row + " of field " + key + " does not exist.");
		}
		if (owner != data && row < 0) {
			row = getEntryCurrentRowIndex(pro.getParent().getName());
		}
		owner.set(key, value);
		changed = true;
		// Plug-ins are told on every call, even when the value did not change, while the platform
		// raises propertyChanged only for a changed value.
		PropertyChangedArgs args = new PropertyChangedArgs(pro, new ChangeData(Math.max(row, 0)));
		for (AbstractFormPlugin plugin : view.getPlugins()) {
			plugin.propertyChanged(args);
		}
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return data.getDynamicObjectCollection(entryKey).size();
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
		int[] indexes = new int[count];
		// Rows are added empty, with no default values and no row events, while the platform fills
		// defaults and tells the plug-ins.
		for (int i = 0; i < count; i++) {
			indexes[i] = rows.size();
			rows.addNew();
		}
		changed = true;
		return indexes;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		data.getDynamicObjectCollection(entryKey).clear();
		currentRows.remove(entryKey);
		changed = true;
	}

	@Override
	public boolean isDataChanged() {
		return changed;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}
}
