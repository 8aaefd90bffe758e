// Stand-in for the host platform (kd.bos.*): saves business data objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

	/** Saves copies; new objects and entry rows get ids (set on the given objects, which are returned). */
	public static DynamicObject[] save(DynamicObject[] objs) {
		return MemoryStore.save(objs);
	}
}
