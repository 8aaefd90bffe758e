// Stand-in for the host platform (kd.bos.*): what to list as filter columns of an entity.
package kd.bos.entity;

public class GetFilterFieldsParameter {

	private final MainEntityType entityType;

	public GetFilterFieldsParameter(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	/** The stand-in's columns carry no compare types. */
	public void setNeedFieldCompareType(boolean need) {
	}

	/** Every field of the stand-in has a storage column. */
	public void setNeedAliasEmptyFieldProp(boolean need) {
	}
}
