/*
 * Describes one select field of a join query: its entity, column and alias are fixed at
 * construction, and the matching report column is set afterwards.
 */
package kd.bplat.scmc.report.core;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联查询的select字段
 */
public class ColAlias {

	private final EntityInfo entity;

	private final String col;

	private final String alias;

	/**
	 * The only mutable field. Null until setRepoCol is called.
	 */
	private String repoCol;

	public ColAlias(EntityInfo entity, String col, String alias) {
		this.entity = entity;
		this.col = col;
		this.alias = alias;
	}

	public EntityInfo getEntity() {
		return entity;
	}

	public String getCol() {
		return col;
	}

	public String getAlias() {
		return alias;
	}

	/** 最终字段名：有别名取别名，否则取字段 */
	public String getFinalCol() {
		// For example, a blank alias such as " " yields the column itself, while alias "matnumber"
		// for column "number" yields "matnumber".
		return StringUtils.isBlank(alias) ? col : alias;
	}

	/** 对应的大表字段 */
	public String getRepoCol() {
		return repoCol;
	}

	public void setRepoCol(String repoCol) {
		this.repoCol = repoCol;
	}
}
