// Stand-in for the host platform (kd.bos.*): reads business data objects by filter.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

	/** pk → object of every stored object of the entity that matches all filters, in save order. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return MemoryStore.load(entityName, filters);
	}
}
