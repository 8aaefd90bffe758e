// Stand-in for the host platform (kd.bos.*): a stored condition (filter rows, advanced expression, description).
package kd.bos.entity.botp;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

	private FilterCondition filterCondition;
	private String expression;
	private String exprDesc;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** The description stored with setExprTran. */
	public String getExprDesc() {
		return exprDesc;
	}

	@JSONField(name = "exprDesc")
	public void setExprTran(String exprDesc) {
		this.exprDesc = exprDesc;
	}
}
