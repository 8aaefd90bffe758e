// Stand-in for the host platform (kd.bos.*): the rows of an entry (or the objects of a multi-select field).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final IDataEntityType itemType;

	public DynamicObjectCollection(IDataEntityType itemType) {
		this.itemType = itemType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}
}
