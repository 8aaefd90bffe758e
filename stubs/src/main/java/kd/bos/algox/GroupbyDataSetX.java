// Stand-in for the host platform (kd.bos.*): a grouping of a job's data set with summed fields.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class GroupbyDataSetX {

	private final DataSetX src;
	private final String[] keys;
	private final List<String> sums = new ArrayList<>(4);

	GroupbyDataSetX(DataSetX src, String[] keys) {
		this.src = src;
		this.keys = keys;
	}

	public GroupbyDataSetX sum(String field) {
		sums.add(field);
		return this;
	}

	/** Key fields then summed fields, groups in order of first appearance; nulls sum as zero. */
	public DataSetX finish() {
		RowMeta meta = src.getRowMeta();
		int k = keys.length;
		int n = k + sums.size();
		Field[] fields = new Field[n];
		int[] idx = new int[n];
		for (int i = 0; i < n; i++) {
			String name = i < k ? keys[i] : sums.get(i - k);
			idx[i] = meta.getFieldIndex(name);
			if (idx[i] < 0) {
				throw new IllegalArgumentException("Field " + name + " not in " + Arrays.toString(meta.getFieldNames()));
			}
			fields[i] = meta.getFields()[idx[i]];
		}
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Row row : src.data) {
			Object[] key = new Object[k];
			for (int i = 0; i < k; i++) {
				key[i] = row.get(idx[i]);
			}
			Object[] acc = groups.computeIfAbsent(Arrays.asList(key), x -> {
				Object[] a = Arrays.copyOf(key, n);
				Arrays.fill(a, k, n, BigDecimal.ZERO);
				return a;
			});
			for (int i = k; i < n; i++) {
				Object v = row.get(idx[i]);
				if (v != null) {
					acc[i] = ((BigDecimal) acc[i]).add((BigDecimal) DataType.BigDecimalType.convert(v));
				}
			}
		}
		return src.derive(fields, new ArrayList<>(groups.values()));
	}
}
