// Stand-in for the host platform (kd.bos.*): a drop-down field (its value is the item's text code).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ComboProp extends FieldProp {

	public ComboProp(String name, String displayName, IDataEntityType parent) {
		super(name, displayName, String.class, parent);
	}
}
