// Stand-in for the host platform (kd.bos.*): deletes business data objects.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	/** Deletes the objects of the entity that match the filters; returns how many. */
	public static int delete(String entityName, QFilter[] filters) {
		return MemoryStore.delete(entityName, filters);
	}
}
