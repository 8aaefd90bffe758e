// Stand-in for the host platform (kd.bos.*): an in-memory data set of typed rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

	private final RowMeta rowMeta;
	final List<Object[]> rows;

	public DataSet(RowMeta rowMeta, List<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	/**
	 * Rows can be walked any number of times in this stub, while the platform's data set is
	 * consumed by a single pass.
	 */
	@Override
	public Iterator<Row> iterator() {
		Iterator<Object[]> it = rows.iterator();
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return new ArrayRow(it.next());
			}
		};
	}

	/** Items are "field" or "field alias"; values take the selected fields' declared types. */
	public DataSet select(String[] items) {
		Field[] fields = new Field[items.length];
		int[] idx = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			String[] parts = items[i].trim().split("\\s+");
			idx[i] = indexOf(parts[0]);
			fields[i] = new Field(parts[parts.length - 1], rowMeta.getFields()[idx[i]].getDataType());
		}
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			Object[] vals = new Object[idx.length];
			for (int i = 0; i < idx.length; i++) {
				vals[i] = fields[i].getDataType().convert(row[idx[i]]);
			}
			out.add(vals);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(this, other, type);
	}

	/**
	 * Closing does nothing in this stub, while the platform's data set releases its resources on
	 * close.
	 */
	@Override
	public void close() {
	}

	int indexOf(String field) {
		int i = rowMeta.getFieldIndex(field);
		if (i < 0) {
			throw new IllegalArgumentException("Field " + field + " not in " + Arrays.toString(rowMeta.getFieldNames()));
		}
		return i;
	}

	private final class ArrayRow implements Row {

		private final Object[] vals;

		ArrayRow(Object[] vals) {
			this.vals = vals;
		}

		@Override
		public Object get(int index) {
			return vals[index];
		}

		@Override
		public Object get(String field) {
			return vals[indexOf(field)];
		}

		@Override
		public String getString(String field) {
			return (String) DataType.StringType.convert(get(field));
		}

		@Override
		public Integer getInteger(String field) {
			return (Integer) DataType.IntegerType.convert(get(field));
		}

		@Override
		public Long getLong(String field) {
			return (Long) DataType.LongType.convert(get(field));
		}

		@Override
		public BigDecimal getBigDecimal(String field) {
			return (BigDecimal) DataType.BigDecimalType.convert(get(field));
		}

		@Override
		public Boolean getBoolean(String field) {
			return (Boolean) DataType.BooleanType.convert(get(field));
		}

		@Override
		public Date getDate(String field) {
			return (Date) DataType.DateType.convert(get(field));
		}

		@Override
		public String toString() {
			return Arrays.toString(vals);
		}
	}
}
