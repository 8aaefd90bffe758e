// Stand-in for the host platform (kd.bos.*): a field referring to one base data object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Resolves the referenced type through MetadataServiceHelper on each call; without a base entity
 * id the type is null, which FilterBuilder.last reports as a missing field.
 */
public class BasedataProp extends FieldProp implements IComplexProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String displayName, IDataEntityType parent, String baseEntityId) {
		this(name, displayName, DynamicObject.class, parent, baseEntityId);
	}

	protected BasedataProp(String name, String displayName, Class<?> type, IDataEntityType parent, String baseEntityId) {
		super(name, displayName, type, parent);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	@Override
	public MainEntityType getComplexType() {
		return baseEntityId == null ? null : MetadataServiceHelper.getDataEntityType(baseEntityId);
	}
}
