/*
 * Describes one summary pass for RowSumTransform: its type, key columns, quantity columns to sum
 * and an async query key.
 */
package kd.bplat.scmc.report.core.transform.plan;

import java.util.Set;

/**
 * 合计行策略：类型"1"按合计字段的每个值加小计行，类型"2"加一行总计
 */
public class RowSumPlan {

	/**
	 * This type makes RowSumTransform ignore the key columns and emit a single total row. Any
	 * other type groups by the key columns.
	 */
	public static final String TYPE_TOTAL = "2";

	private final String type;

	private final Set<String> sumKeyCols;

	private final Set<String> sumQtyCols;

	/**
	 * The only mutable field. Null until set.
	 */
	private String asynQueryKey;

	public RowSumPlan(String type, Set<String> sumKeyCols, Set<String> sumQtyCols) {
		this.type = type;
		this.sumKeyCols = sumKeyCols;
		this.sumQtyCols = sumQtyCols;
	}

	public String getType() {
		return type;
	}

	public Set<String> getSumKeyCols() {
		return sumKeyCols;
	}

	public Set<String> getSumQtyCols() {
		return sumQtyCols;
	}

	/** 异步查询的标识 */
	public String getAsynQueryKey() {
		return asynQueryKey;
	}

	public void setAsynQueryKey(String asynQueryKey) {
		this.asynQueryKey = asynQueryKey;
	}
}
