/*
 * Renames columns by the map and keeps types, order and values. Columns not in the map keep their
 * names, so {t1_qty: qty} renames just one field.
 */
package kd.bplat.scmc.report.core.transform.func;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 字段改名：asNames的key为原字段名，value为新字段名
 */
public class AsNameFunc extends MapFunction {

	private final RowMeta resultRowMeta;

	public AsNameFunc(RowMeta rowMeta, Map<String, String> asNames) {
		Field[] fields = rowMeta.getFields();
		Field[] newFields = new Field[fields.length];
		String name = null;
		for(int i = 0; i < fields.length; i++) {
			name = asNames.get(fields[i].getName());
			newFields[i] = new Field(name == null ? fields[i].getName() : name, fields[i].getDataType());
		}
		resultRowMeta = new RowMeta(newFields);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	@Override
	public Object[] map(Row row) {
		// Values are copied by position, and only the field names differ from the input.
		return RowValues.of(row, resultRowMeta.getFields().length);
	}
}
