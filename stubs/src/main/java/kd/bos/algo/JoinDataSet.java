// Stand-in for the host platform (kd.bos.*): a join of two data sets on pairs of columns.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> on = new ArrayList<>(2);
	private String[] leftFields;
	private String[] rightFields;

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.add(new String[] {leftField, rightField});
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	/** Rows in left order; LEFT and FULL keep unmatched left rows, FULL then adds unmatched right rows. */
	public DataSet finish() {
		DataSet l = left.select(leftFields);
		DataSet r = right.select(rightFields);
		int[] lk = new int[on.size()];
		int[] rk = new int[on.size()];
		for (int i = 0; i < lk.length; i++) {
			lk[i] = left.indexOf(on.get(i)[0]);
			rk[i] = right.indexOf(on.get(i)[1]);
		}
		Map<List<Object>, List<Integer>> index = new HashMap<>();
		for (int j = 0; j < right.rows.size(); j++) {
			List<Object> key = key(right.rows.get(j), rk);
			if (key != null) {
				index.computeIfAbsent(key, k -> new ArrayList<>(1)).add(j);
			}
		}
		int ln = leftFields.length;
		int rn = rightFields.length;
		boolean[] matched = new boolean[right.rows.size()];
		List<Object[]> out = new ArrayList<>();
		for (int i = 0; i < left.rows.size(); i++) {
			List<Object> key = key(left.rows.get(i), lk);
			List<Integer> hits = key == null ? null : index.get(key);
			if (hits != null) {
				for (int j : hits) {
					matched[j] = true;
					out.add(concat(l.rows.get(i), r.rows.get(j), ln, rn));
				}
			} else if (type != JoinType.INNER) {
				out.add(concat(l.rows.get(i), new Object[rn], ln, rn));
			}
		}
		if (type == JoinType.FULL) {
			for (int j = 0; j < matched.length; j++) {
				if (!matched[j]) {
					out.add(concat(new Object[ln], r.rows.get(j), ln, rn));
				}
			}
		}
		Field[] fields = new Field[ln + rn];
		System.arraycopy(l.getRowMeta().getFields(), 0, fields, 0, ln);
		System.arraycopy(r.getRowMeta().getFields(), 0, fields, ln, rn);
		return new DataSet(new RowMeta(fields), out);
	}

	/** Join key with numbers compared by value; null when a key column is null (no match). */
	private static List<Object> key(Object[] row, int[] idx) {
		List<Object> key = new ArrayList<>(idx.length);
		for (int i : idx) {
			Object v = row[i];
			if (v == null) {
				return null;
			}
			key.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v);
		}
		return key;
	}

	private static Object[] concat(Object[] a, Object[] b, int ln, int rn) {
		Object[] row = new Object[ln + rn];
		System.arraycopy(a, 0, row, 0, ln);
		System.arraycopy(b, 0, row, ln, rn);
		return row;
	}
}
