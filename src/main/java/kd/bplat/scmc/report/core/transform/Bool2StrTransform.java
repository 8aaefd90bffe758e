/*
 * Converts chosen boolean columns of a job dataset to localized yes/no text. The map function
 * builds a result row meta in which listed columns become string type and all others keep their
 * type and name. Each row is then copied by position, and Boolean values are replaced only in the
 * retyped columns. Listed names that are not in the data have no effect.
 */
package kd.bplat.scmc.report.core.transform;

import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 布尔值转为文本：true为是，false为否
 */
public class Bool2StrTransform implements IDataXTransform {

	private final Set<String> cols;

	public Bool2StrTransform(Set<String> cols) {
		this.cols = cols;
	}

	@Override
	public DataSetX doTransform(DataSetX data) {
		// The row meta comes from the incoming data, so field positions in map() match the source
		// rows.
		return data.map(new Bool2StrFunc(data.getRowMeta(), cols));
	}

	private static class Bool2StrFunc extends MapFunction {

		private final RowMeta rowMeta;

		/**
		 * Both texts are loaded once per function instance, not once per row.
		 */
		private final String yes = ResManager.loadKDString("是", "Bool2StrTransform_0", "mpscmm-mscommon-report");

		private final String no = ResManager.loadKDString("否", "Bool2StrTransform_1", "mpscmm-mscommon-report");

		Bool2StrFunc(RowMeta srcMeta, Set<String> cols) {
			Field[] fields = srcMeta.getFields();
			Field[] newFields = new Field[fields.length];
			for(int i = 0; i < fields.length; i++) {
				// Only the type changes. Names and order stay the same.
				newFields[i] = new Field(fields[i].getName(),
						cols.contains(fields[i].getName()) ? DataType.StringType : fields[i].getDataType());
			}
			rowMeta = new RowMeta(newFields);
		}

		@Override
		public RowMeta getResultRowMeta() {
			return rowMeta;
		}

		@Override
		public Object[] map(Row row) {
			Object[] vals = new Object[rowMeta.getFields().length];
			for(int i = 0; i < vals.length; i++) {
				vals[i] = row.get(i);
				// Both checks are needed: a listed column holding null stays null, and a Boolean
				// in an unlisted column stays Boolean. For example, gift true becomes the yes
				// text.
				if(vals[i] instanceof Boolean && DataType.StringType == rowMeta.getFields()[i].getDataType()) {
					vals[i] = (Boolean)vals[i] ? yes : no;
				}
			}
			return vals;
		}
	}
}
