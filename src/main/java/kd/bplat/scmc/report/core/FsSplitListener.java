package kd.bplat.scmc.report.core;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 数据源查询条件拆分：按拆分字段的in值或日期范围分多次查询
 */
public interface FsSplitListener {

	/** 拆分字段（数据源字段） */
	String getSplitKey();

	/** in条件的值拆分为多组，每组一次查询 */
	List<Set<Object>> splitIdVal(Set<Object> vals);

	/** 日期范围拆分：返回包含起止日期在内的各分段边界，升序 */
	Date[] splitDateFromTo(Date from, Date to);
}
