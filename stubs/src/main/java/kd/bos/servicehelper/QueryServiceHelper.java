// Stand-in for the host platform (kd.bos.*): queries entity data into a data set.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	/**
	 * Items of selectFields are "path" or "path alias" (header field, entry field, base data
	 * property, "id"); one row per entry row when an entry field is selected or filtered; top &lt;= 0
	 * reads all rows. Order is the save order (orderBys is not applied).
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		return MemoryStore.query(entityName, selectFields, filters, top);
	}
}
