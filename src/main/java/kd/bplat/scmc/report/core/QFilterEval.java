/*
 * Returns a block's default value for each filter property, looked up by the segment before the
 * first dot. For example, "material.number" reads the default for "material", and a column without
 * a default yields null.
 */
package kd.bplat.scmc.report.core;

import java.util.Map;

import kd.bos.orm.query.FilterValueEvaluator;

/**
 * 用数据块的缺省值计算过滤条件
 */
public class QFilterEval implements FilterValueEvaluator {

	private final Map<String, Object> defVals;

	public QFilterEval(Map<String, Object> defVals) {
		this.defVals = defVals;
	}

	@Override
	public Object getValue(String property) {
		return defVals.get(property.split("\\.")[0]);
	}
}
