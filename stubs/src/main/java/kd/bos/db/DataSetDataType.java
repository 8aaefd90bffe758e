// Stand-in for the host platform (kd.bos.*): maps a property's Java type to a data set type.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class DataSetDataType {

	public static DataType getDataType(Class<?> type) {
		if (type == Boolean.class || type == boolean.class) {
			return DataType.BooleanType;
		}
		if (type == Integer.class || type == int.class) {
			return DataType.IntegerType;
		}
		if (type == Long.class || type == long.class) {
			return DataType.LongType;
		}
		if (type == BigDecimal.class) {
			return DataType.BigDecimalType;
		}
		if (type != null && Date.class.isAssignableFrom(type)) {
			return DataType.DateType;
		}
		return DataType.StringType;
	}
}
