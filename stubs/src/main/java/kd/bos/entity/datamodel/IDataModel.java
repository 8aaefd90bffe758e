// Stand-in for the host platform (kd.bos.*): the data model of an open form (header and entry values).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	/** An entry field is read on the entry's current row. */
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	void deleteEntryData(String entryKey);

	boolean isDataChanged();

	void setDataChanged(boolean changed);
}
