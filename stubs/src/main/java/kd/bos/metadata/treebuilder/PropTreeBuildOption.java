// Stand-in for the host platform (kd.bos.*): options of a field tree (the property to match, the primary key).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {

	private IDataEntityProperty matchedProperty;
	private boolean includePKField;

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	public void setMatchedProperty(IDataEntityProperty matchedProperty) {
		this.matchedProperty = matchedProperty;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}
}
