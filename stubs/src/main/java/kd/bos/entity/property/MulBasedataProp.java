// Stand-in for the host platform (kd.bos.*): a field referring to several base data objects.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Unlike BasedataProp, a null base entity id is passed on to MetadataServiceHelper instead of
 * giving null.
 */
public class MulBasedataProp extends FieldProp implements IComplexProperty {

	private final String baseEntityId;

	public MulBasedataProp(String name, String displayName, IDataEntityType parent, String baseEntityId) {
		super(name, displayName, DynamicObjectCollection.class, parent);
		this.baseEntityId = baseEntityId;
	}

	@Override
	public MainEntityType getComplexType() {
		return MetadataServiceHelper.getDataEntityType(baseEntityId);
	}
}
