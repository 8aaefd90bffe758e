// Stand-in for the host platform (kd.bos.*): a job input reading an entity through the ORM query.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {

	private final String algoKey;
	private final String entityName;
	private final String selectFields;
	private final QFilter[] filters;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this.algoKey = algoKey;
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
	}

	@Override
	public DataSet read() {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
	}
}
