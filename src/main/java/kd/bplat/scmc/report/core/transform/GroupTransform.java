/*
 * Groups job data by the plan's group columns and sums each of its sum columns, so the output
 * holds only those columns.
 */
package kd.bplat.scmc.report.core.transform;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/**
 * 按分组字段分组并汇总数量字段：结果为分组字段和汇总字段
 */
public class GroupTransform implements IDataXTransform {

	private final GroupPlan plan;

	public GroupTransform(GroupPlan plan) {
		this.plan = plan;
	}

	@Override
	public DataSetX doTransform(DataSetX data) {
		// The group columns are passed in the list's order.
		GroupbyDataSetX group = data.groupBy(plan.getGroupCols().toArray(new String[0]));
		// Every sum column gets one sum aggregate.
		for(String col : plan.getSumCols()) {
			group.sum(col);
		}
		return group.finish();
	}
}
