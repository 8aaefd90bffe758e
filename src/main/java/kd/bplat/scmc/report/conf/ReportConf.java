/*
 * Holds a report's data-fetch configuration: its identity and entities, timeout, concurrency
 * limit, column settings with data types, plugins, and source and join blocks. It has no defaults,
 * so object fields stay null and ints stay 0 until set.
 */
package kd.bplat.scmc.report.conf;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * 报表取数配置
 */
public class ReportConf {

	/**
	 * Held as Object, so the key's concrete type is left to whoever sets it.
	 */
	private Object id;

	private String reportEntity;

	private String repoEntity;

	private int timeOut;

	/**
	 * Left unset, the value is 0, which means no limit under the getter's rule.
	 */
	private int reqLimit;

	/**
	 * One element per report-column entry row.
	 */
	private List<BigTableColConf> bigTableColConf;

	/**
	 * Keyed by report column.
	 */
	private Map<String, DataType> dataTypeMap;

	/**
	 * Plugins are held in list order.
	 */
	private List<IReportDataHandle> plugins;

	/**
	 * Source blocks. Null until set.
	 */
	private List<SrcBlockConf> srcBlockConf;

	/**
	 * Join blocks. Null until set.
	 */
	private List<JoinBlockConf> joinBlockConf;

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public String getReportEntity() {
		return reportEntity;
	}

	public void setReportEntity(String reportEntity) {
		this.reportEntity = reportEntity;
	}

	public String getRepoEntity() {
		return repoEntity;
	}

	public void setRepoEntity(String repoEntity) {
		this.repoEntity = repoEntity;
	}

	/** 超时时间（分钟） */
	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/** 报表并发上限，不大于0时不限制 */
	public int getReqLimit() {
		return reqLimit;
	}

	public void setReqLimit(int reqLimit) {
		this.reqLimit = reqLimit;
	}

	public List<BigTableColConf> getBigTableColConf() {
		return bigTableColConf;
	}

	public void setBigTableColConf(List<BigTableColConf> bigTableColConf) {
		this.bigTableColConf = bigTableColConf;
	}

	/** 大表字段的数据类型 */
	public Map<String, DataType> getDataTypeMap() {
		return dataTypeMap;
	}

	public void setDataTypeMap(Map<String, DataType> dataTypeMap) {
		this.dataTypeMap = dataTypeMap;
	}

	public List<IReportDataHandle> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<IReportDataHandle> plugins) {
		this.plugins = plugins;
	}

	public List<SrcBlockConf> getSrcBlockConf() {
		return srcBlockConf;
	}

	public void setSrcBlockConf(List<SrcBlockConf> srcBlockConf) {
		this.srcBlockConf = srcBlockConf;
	}

	public List<JoinBlockConf> getJoinBlockConf() {
		return joinBlockConf;
	}

	public void setJoinBlockConf(List<JoinBlockConf> joinBlockConf) {
		this.joinBlockConf = joinBlockConf;
	}
}
