// Stand-in for the host platform (kd.bos.*): a flexible (auxiliary) field, kept as its text value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class FlexProp extends BasedataProp {

	public FlexProp(String name, String displayName, IDataEntityType parent, String baseEntityId) {
		super(name, displayName, String.class, parent, baseEntityId);
	}
}
