/*
 * Turns default-value text into the Java value for a field's algo DataType, and gives each type's
 * zero default; text that does not parse raises a KDBizException whose localized message quotes
 * the original text.
 */
package kd.bplat.scmc.report.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数据转换工具
 */
public class TransformUtil {

	/** 缺省值文本转为字段类型的值，日期格式为yyyy-MM-dd或yyyy-MM-dd HH:mm:ss */
	public static Object getDefVal(DataType type, String val) {
		// val must be non-null; spaces around it are dropped before parsing, so " 12 " becomes
		// Integer 12.
		String text = val.trim();
		try {
			if(DataType.IntegerType == type) {
				return Integer.valueOf(text);
			}else if(DataType.LongType == type) {
				return Long.valueOf(text);
			}else if(DataType.BigDecimalType == type) {
				return new BigDecimal(text);
			}else if(DataType.BooleanType == type) {
				// This branch never throws: only "true" in any case or "1" gives true, and any
				// other text, such as "yes", gives false.
				return "true".equalsIgnoreCase(text) || "1".equals(text);
			}else if(DataType.DateType == type) {
				// The length picks the pattern: text longer than 10 characters is parsed with the
				// time part, and shorter text as a date only.
				return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
			}
		}catch(NumberFormatException | ParseException e) {
			throw new KDBizException(ResManager.loadKDString("缺省值“{0}”无法转换为字段的类型。", 
					"TransformUtil_0", "mpscmm-mscommon-report", new Object[] {val}));
		}
		// Types not handled above, string included, get the original untrimmed text back.
		return val;
	}

	/** 类型的缺省值：数值为0，布尔为false，文本为空串，其他为null */
	public static Object getDefVal(DataType type) {
		if(DataType.IntegerType == type) {
			return 0;
		}else if(DataType.LongType == type) {
			return 0L;
		}else if(DataType.BigDecimalType == type) {
			return BigDecimal.ZERO;
		}else if(DataType.BooleanType == type) {
			return Boolean.FALSE;
		}else if(DataType.StringType == type) {
			return "";
		}
		return null;
	}
}
