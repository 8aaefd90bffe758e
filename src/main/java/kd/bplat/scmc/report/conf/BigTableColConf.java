/*
 * Holds one report-column entry row. The column name and the referenced properties to show are
 * read from the entry at construction. The data type and the property display names stay null
 * until their setters are called.
 */
package kd.bplat.scmc.report.conf;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.util.ReportUtil;

/**
 * 大表字段配置（报表配置的字段分录行）
 */
public class BigTableColConf {

	private String col;

	/**
	 * Null until setDataType is called.
	 */
	private DataType dataType;

	private List<String> showRefProps;

	private Map<String, String> refPropNames;

	public BigTableColConf(DynamicObject colConf) {
		col = colConf.getString("repo_col");
		// Blank or missing text gives an empty list, never null.
		showRefProps = ReportUtil.splitCombColToList(colConf.getString("showrefprops"));
	}

	public String getCol() {
		return col;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	/** 显示的引用属性 */
	public List<String> getShowRefProps() {
		return showRefProps;
	}

	public void setShowRefProps(List<String> showRefProps) {
		this.showRefProps = showRefProps;
	}

	/** 引用属性的名称：key为引用属性 */
	public Map<String, String> getRefPropNames() {
		return refPropNames;
	}

	public void setRefPropNames(Map<String, String> refPropNames) {
		this.refPropNames = refPropNames;
	}
}
