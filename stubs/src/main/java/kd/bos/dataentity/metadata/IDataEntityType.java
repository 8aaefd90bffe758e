// Stand-in for the host platform (kd.bos.*): the type of a data object (an entity or an entry).
package kd.bos.dataentity.metadata;

import java.util.Collection;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	IDataEntityProperty getPrimaryKey();

	IDataEntityProperty findProperty(String name);

	/** The type's own properties: the primary key, its fields and its entries. */
	Collection<IDataEntityProperty> getProperties();
}
