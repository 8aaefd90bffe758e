// Stand-in for the host platform (kd.bos.*): creates and loads business data objects.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
	}

	/** The stored object with this pk, references loaded fresh; null when absent. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		MetadataServiceHelper.getDataEntityType(entityName);
		return MemoryStore.loadSingle(pk, entityName);
	}
}
