// Stand-in for the host platform (kd.bos.*): the column types of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDException;

public final class DataType {

	public static final DataType StringType = new DataType("String");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType LongType = new DataType("Long");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType DateType = new DataType("Date");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	/** The value as this type; null stays null. */
	public Object convert(Object v) {
		if (v == null) {
			return null;
		}
		if (this == StringType) {
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		}
		if (this == DateType) {
			return v instanceof Number ? new Date(((Number) v).longValue()) : v instanceof String ? date((String) v) : v;
		}
		if (this == BooleanType) {
			if (v instanceof Boolean) {
				return v;
			}
			if (v instanceof Number) {
				return ((Number) v).intValue() != 0;
			}
			String s = v.toString().trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		BigDecimal d;
		if (v instanceof BigDecimal) {
			d = (BigDecimal) v;
		} else if (v instanceof Boolean) {
			d = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		} else {
			String s = v.toString().trim();
			if (s.isEmpty()) {
				return null;
			}
			d = new BigDecimal(s);
		}
		if (this == IntegerType) {
			return d.intValue();
		}
		return this == LongType ? (Object) d.longValue() : d;
	}

	/** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
	private static Date date(String text) {
		String s = text.trim();
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new KDException("Not a date: " + s);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
