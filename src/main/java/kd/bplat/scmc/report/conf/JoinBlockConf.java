/*
 * Configures a join block: its entity list, join SQL, load type ("1" or "2") and a map from report
 * column to the alias of the entity that supplies it. Setting the entity list also fixes the
 * inherited source entity.
 */
package kd.bplat.scmc.report.conf;

import java.util.List;
import java.util.Map;

import kd.bplat.scmc.report.core.EntityInfo;

/**
 * 关联实体配置
 */
public class JoinBlockConf extends RptBlockConf {

	/** 加载方式：在作业中关联各实体的数据，不下推关联值 */
	public static final String LOAD_NO_FS = "1";

	/** 加载方式：逐个查询实体，被关联实体按关联值过滤后关联 */
	public static final String LOAD_SUP_QUERY = "2";

	/** key为大表字段，value为实体别名 */
	private Map<String, String> colEntityMap;

	/**
	 * Null until set. The first element is treated as the main entity.
	 */
	private List<EntityInfo> entityInfos;

	/**
	 * Null until set.
	 */
	private String entitySql;

	/**
	 * Expected to hold LOAD_NO_FS or LOAD_SUP_QUERY. Null until set.
	 */
	private String loadType;

	public Map<String, String> getColEntityMap() {
		return colEntityMap;
	}

	public void setColEntityMap(Map<String, String> colEntityMap) {
		this.colEntityMap = colEntityMap;
	}

	public List<EntityInfo> getEntityInfos() {
		return entityInfos;
	}

	/** 数据块的来源实体为主实体 */
	public void setEntityInfos(List<EntityInfo> entityInfos) {
		this.entityInfos = entityInfos;
		// An empty list sets the source entity to null, and a null list throws
		// NullPointerException.
		setSrcEntity(entityInfos.isEmpty() ? null : entityInfos.get(0).getName());
	}

	public String getEntitySql() {
		return entitySql;
	}

	public void setEntitySql(String entitySql) {
		this.entitySql = entitySql;
	}

	public String getLoadType() {
		return loadType;
	}

	public void setLoadType(String loadType) {
		this.loadType = loadType;
	}
}
