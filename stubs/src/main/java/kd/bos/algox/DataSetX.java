// Stand-in for the host platform (kd.bos.*): a data set inside a job, computed eagerly in memory.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetX {

	private final JobSession session;
	final DataSet data;

	DataSetX(JobSession session, DataSet data) {
		this.session = session;
		this.data = data;
	}

	public RowMeta getRowMeta() {
		return data.getRowMeta();
	}

	/** Rows of both by position, typed as this one's columns. */
	public DataSetX union(DataSetX other) {
		Field[] fields = getRowMeta().getFields();
		if (other.getRowMeta().getFields().length != fields.length) {
			throw new IllegalArgumentException("Union of " + fields.length + " and "
					+ other.getRowMeta().getFields().length + " columns");
		}
		List<Object[]> rows = rows(0);
		rows.addAll(other.rows(0));
		return derive(fields, rows);
	}

	public DataSetX addFields(Field[] fields, Object[] values) {
		Field[] old = getRowMeta().getFields();
		Field[] all = new Field[old.length + fields.length];
		System.arraycopy(old, 0, all, 0, old.length);
		System.arraycopy(fields, 0, all, old.length, fields.length);
		List<Object[]> rows = rows(fields.length);
		for (Object[] row : rows) {
			System.arraycopy(values, 0, row, old.length, fields.length);
		}
		return derive(all, rows);
	}

	public DataSetX select(String[] items) {
		return new DataSetX(session, data.select(items));
	}

	public DataSetX map(MapFunction func) {
		List<Object[]> rows = new ArrayList<>();
		for (Row row : data) {
			rows.add(func.map(row));
		}
		return derive(func.getResultRowMeta().getFields(), rows);
	}

	/** Calls reduce once with all rows. */
	public DataSetX reduceGroup(GroupReduceFunction func) {
		List<Object[]> rows = new ArrayList<>();
		func.reduce(data, rows::add);
		return derive(func.getResultRowMeta().getFields(), rows);
	}

	public JoinDataSetX join(DataSetX other) {
		return new JoinDataSetX(session, data.join(other.data, JoinType.INNER));
	}

	public JoinDataSetX leftJoin(DataSetX other) {
		return new JoinDataSetX(session, data.join(other.data, JoinType.LEFT));
	}

	public JoinDataSetX fullJoin(DataSetX other) {
		return new JoinDataSetX(session, data.join(other.data, JoinType.FULL));
	}

	public GroupbyDataSetX groupBy(String[] keyFields) {
		return new GroupbyDataSetX(this, keyFields);
	}

	public void output(Output output) {
		session.output(output.getId(), data);
	}

	/** A new data set of copies of the fields, with the values converted to their types. */
	DataSetX derive(Field[] fields, List<Object[]> rows) {
		Field[] copies = new Field[fields.length];
		for (int i = 0; i < fields.length; i++) {
			copies[i] = new Field(fields[i].getName(), fields[i].getDataType());
		}
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			Object[] vals = new Object[fields.length];
			for (int i = 0; i < vals.length && i < row.length; i++) {
				vals[i] = copies[i].getDataType().convert(row[i]);
			}
			out.add(vals);
		}
		return new DataSetX(session, new DataSet(new RowMeta(copies), out));
	}

	/** The values of each row, with room for extra columns. */
	List<Object[]> rows(int extra) {
		int n = getRowMeta().getFields().length;
		List<Object[]> rows = new ArrayList<>();
		for (Row row : data) {
			Object[] vals = new Object[n + extra];
			for (int i = 0; i < n; i++) {
				vals[i] = row.get(i);
			}
			rows.add(vals);
		}
		return rows;
	}
}
