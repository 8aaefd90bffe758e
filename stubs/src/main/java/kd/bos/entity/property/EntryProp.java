// Stand-in for the host platform (kd.bos.*): an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryProp extends FieldProp {

	private final IDataEntityType itemType;

	public EntryProp(String name, String displayName, IDataEntityType parent, IDataEntityType itemType) {
		super(name, displayName, DynamicObjectCollection.class, parent);
		this.itemType = itemType;
	}

	public IDataEntityType getItemType() {
		return itemType;
	}
}
