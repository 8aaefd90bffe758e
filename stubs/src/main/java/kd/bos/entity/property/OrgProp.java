// Stand-in for the host platform (kd.bos.*): a field referring to an organization.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrgProp extends BasedataProp {

	public OrgProp(String name, String displayName, IDataEntityType parent, String baseEntityId) {
		super(name, displayName, parent, baseEntityId);
	}
}
