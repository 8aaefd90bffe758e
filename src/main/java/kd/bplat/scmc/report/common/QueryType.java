/*
 * Lists the query kinds, each carrying the one-letter code that getType returns.
 */
package kd.bplat.scmc.report.common;

/**
 * 查询类型
 */
public enum QueryType {

	/** 代码调用 */
	CODE_API("A"),
	/** 报表查询 */
	RPT_QUERY("Q"),
	/** 报表引出 */
	RPT_EXPORT("E");

	private final String type;

	QueryType(String type) {
		this.type = type;
	}

	/** 保存在查询请求中的类型编码 */
	public String getType() {
		return type;
	}
}
