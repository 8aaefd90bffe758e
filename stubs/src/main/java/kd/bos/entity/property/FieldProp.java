// Stand-in for the host platform (kd.bos.*): a plain field of an entity (text, number, date, ...).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Keeps only name, display text, Java type and owning type; the text becomes a single-locale
 * LocaleString.
 */
public class FieldProp implements IDataEntityProperty {

	private final String name;
	private final LocaleString displayName;
	private final Class<?> propertyType;
	private final IDataEntityType parent;

	public FieldProp(String name, String displayName, Class<?> propertyType, IDataEntityType parent) {
		this.name = name;
		this.displayName = new LocaleString(displayName);
		this.propertyType = propertyType;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}
}
