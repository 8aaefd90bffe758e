/*
 * Holds the group columns and sum columns that GroupTransform uses. The lists are stored as given.
 */
package kd.bplat.scmc.report.core.transform.plan;

import java.util.List;

/**
 * 分组策略：按分组字段分组，汇总数量字段
 */
public class GroupPlan {

	private final List<String> groupCols;

	private final List<String> sumCols;

	public GroupPlan(List<String> groupCols, List<String> sumCols) {
		this.groupCols = groupCols;
		this.sumCols = sumCols;
	}

	public List<String> getGroupCols() {
		return groupCols;
	}

	public List<String> getSumCols() {
		return sumCols;
	}
}
