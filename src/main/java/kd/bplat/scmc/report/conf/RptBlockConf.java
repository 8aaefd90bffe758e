/*
 * Carries what source blocks and join blocks share: the source entity, three maps keyed by report
 * column (source column, full source path, default value), two separate filters, a flag for
 * unmapped filter fields, an enable flag and an ordered transform list. JoinBlockConf sets the
 * source entity itself from its first entity info.
 */
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 数据块配置：数据源与关联实体的公共部分
 */
public abstract class RptBlockConf {

	/**
	 * In JoinBlockConf it is set by setEntityInfos from the first entity's name.
	 */
	private String srcEntity;

	/** key为大表字段，value为来源字段 */
	private Map<String, String> repoColSrcColMap;

	/** key为大表字段，value为来源字段全路径 */
	private Map<String, String> repoColFullSrcColMap;

	/** key为大表字段，value为缺省值 */
	private Map<String, Object> defVals;

	/**
	 * Held apart from userFs, and both are null until set.
	 */
	private QFilter dataFs;

	/**
	 * Second filter, independent of dataFs.
	 */
	private QFilter userFs;

	/** 过滤字段没有映射时是否仍然查询该数据块 */
	private boolean allowNotMatch;

	/**
	 * Blocks start enabled unless setEnable(false) is called.
	 */
	private boolean enable = true;

	/**
	 * Created with the block and has no setter, so callers add transforms to the returned list
	 * directly. It starts empty.
	 */
	private final List<IDataXTransform> dataTransform = new ArrayList<>(2);

	public String getSrcEntity() {
		return srcEntity;
	}

	public void setSrcEntity(String srcEntity) {
		this.srcEntity = srcEntity;
	}

	public Map<String, String> getRepoColSrcColMap() {
		return repoColSrcColMap;
	}

	public void setRepoColSrcColMap(Map<String, String> repoColSrcColMap) {
		this.repoColSrcColMap = repoColSrcColMap;
	}

	public Map<String, String> getRepoColFullSrcColMap() {
		return repoColFullSrcColMap;
	}

	public void setRepoColFullSrcColMap(Map<String, String> repoColFullSrcColMap) {
		this.repoColFullSrcColMap = repoColFullSrcColMap;
	}

	public Map<String, Object> getDefVals() {
		return defVals;
	}

	public void setDefVals(Map<String, Object> defVals) {
		this.defVals = defVals;
	}

	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}

	public QFilter getUserFs() {
		return userFs;
	}

	public void setUserFs(QFilter userFs) {
		this.userFs = userFs;
	}

	public boolean isAllowNotMatch() {
		return allowNotMatch;
	}

	public void setAllowNotMatch(boolean allowNotMatch) {
		this.allowNotMatch = allowNotMatch;
	}

	/**
	 * Returns the enable flag, true by default.
	 */
	public boolean isEnbale() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/** 数据块的数据转换，按顺序执行 */
	public List<IDataXTransform> getDataTransform() {
		return dataTransform;
	}
}
