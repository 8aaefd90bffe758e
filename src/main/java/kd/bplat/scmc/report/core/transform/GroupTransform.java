package kd.bplat.scmc.report.core.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/**
 * 按分组字段分组并汇总数量字段，结果保持原字段顺序
 */
public class GroupTransform implements IDataXTransform {

	private final GroupPlan plan;

	public GroupTransform(GroupPlan plan) {
		this.plan = plan;
	}

	@Override
	public DataSetX doTransform(DataSetX data) {
		GroupbyDataSetX group = data.groupBy(plan.getGroupCols().toArray(new String[0]));
		for(String col : plan.getSumCols()) {
			group.sum(col);
		}
		List<String> cols = new ArrayList<>();
		for(String col : data.getRowMeta().getFieldNames()) {
			if(plan.getGroupCols().contains(col) || plan.getSumCols().contains(col)) {
				cols.add(col);
			}
		}
		return group.finish().select(cols.toArray(new String[0]));
	}
}
