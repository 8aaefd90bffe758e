/*
 * Appends summary rows to job data, one union per plan in list order. Each plan groups the
 * original rows, sums its quantity columns, fills the other columns with nulls and reorders the
 * fields to match the data before the union.
 */
package kd.bplat.scmc.report.core.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.transform.plan.RowSumPlan;
import kd.bplat.scmc.report.util.ReportUtil;

/**
 * 添加合计行：数据行在前，各策略的合计行依次在后；合计行中非合计字段为空
 */
public class RowSumTransform implements IDataXTransform {

	private final List<RowSumPlan> plans;

	public RowSumTransform(List<RowSumPlan> plans) {
		this.plans = plans;
	}

	@Override
	public DataSetX doTransform(DataSetX data) {
		DataSetX result = data;
		for(RowSumPlan plan : plans) {
			// Sums always come from the original data, never from result, so later subtotals do
			// not count earlier summary rows.
			result = result.union(buildSumRows(data, plan));
		}
		return result;
	}

	private DataSetX buildSumRows(DataSetX data, RowSumPlan plan) {
		Set<String> keyCols = plan.getSumKeyCols();
		// A total plan or null key columns means grouping by nothing, which gives one row over all
		// the data. Otherwise there is one row per key value: for example, key matnumber over M001
		// 10, 7, 3 and M002 5 gives M001 20 and M002 5.
		String[] keys = RowSumPlan.TYPE_TOTAL.equals(plan.getType()) || keyCols == null
				? new String[0] : keyCols.toArray(new String[0]);
		GroupbyDataSetX group = data.groupBy(keys);
		for(String col : plan.getSumQtyCols()) {
			group.sum(col);
		}
		DataSetX sumData = group.finish();
		// These are the key and sum columns that survive grouping.
		Set<String> sumCols = ReportUtil.getDataCols(sumData.getRowMeta());
		RowMeta rowMeta = data.getRowMeta();
		List<Field> addFields = new ArrayList<>();
		for(Field field : rowMeta.getFields()) {
			if(!sumCols.contains(field.getName())) {
				addFields.add(new Field(field.getName(), field.getDataType()));
			}
		}
		if(!addFields.isEmpty()) {
			// Every other column is added with its original type and a null value, since the array
			// holds only nulls.
			sumData = sumData.addFields(addFields.toArray(new Field[0]), new Object[addFields.size()]);
		}
		// Reordering to the data's field order lets the union line up fields by position.
		return sumData.select(rowMeta.getFieldNames());
	}
}
