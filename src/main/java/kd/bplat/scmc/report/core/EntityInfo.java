/*
 * Describes one entity of a join query and loads its data. getColAs merges select columns and on
 * columns into dataset names that are unique by alias, and buildSqlPart renders the matching from
 * or join text. buildDataSet loads rows, buildPushVals collects on-column values from them, and
 * buildOnFilter on an entity that joins to this one turns those values into in-filters. The order
 * matters: the joined entity needs buildDataSet and buildPushVals before its joiner calls
 * buildOnFilter, otherwise the filter is null.
 */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联查询SQL中的一个实体
 */
public class EntityInfo {

	private String name;

	private String alias;

	private boolean mainEntity;

	/** inner、left，主实体为null */
	private String joinType;

	/**
	 * Replaceable through the setter, unlike the final on-column collections.
	 */
	private List<ColAlias> selectCols = new ArrayList<>(16);

	/** 本实体的on字段 */
	private final List<String> entityOnCols = new ArrayList<>(2);

	/** 被关联实体的on字段，与entityOnCols按位置对应 */
	private final List<String> otherEntityOnCols = new ArrayList<>(2);

	/** 本实体参与关联的所有字段 */
	private final Set<String> onCols = new LinkedHashSet<>(4);

	/**
	 * The entity these on columns are compared with. Stays null for the main entity.
	 */
	private EntityInfo joinEntity;

	/**
	 * Null until buildDataSet runs.
	 */
	private DataSet data;

	/** on字段的值，供关联本实体的实体过滤 */
	private Map<String, Set<Object>> pushVals;

	/** key为实体字段，value为数据集中唯一的字段名 */
	public Map<String, String> getColAs() {
		// Select columns come first and on columns second. A column in both keeps its first
		// position and appears once because the map is keyed by column.
		Map<String, String> colAs = new LinkedHashMap<>(selectCols.size() + onCols.size());
		for(ColAlias col : selectCols) {
			colAs.put(col.getCol(), asName(col.getCol()));
		}
		for(String col : onCols) {
			colAs.put(col, asName(col));
		}
		return colAs;
	}

	private String asName(String col) {
		// The alias prefix keeps the same column of different entities apart. For example,
		// "material.number" under alias t2 becomes t2_material_number.
		return alias + '_' + col.replace('.', '_');
	}

	private String buildSelectFields() {
		StringBuilder fields = new StringBuilder();
		for(Map.Entry<String, String> entry : getColAs().entrySet()) {
			if(fields.length() > 0) {
				fields.append(',');
			}
			// Yields pairs such as "material t1_material,qty t1_qty".
			fields.append(entry.getKey()).append(' ').append(entry.getValue());
		}
		return fields.toString();
	}

	private static QFilter[] toArray(QFilter fs) {
		// A null filter stays null, so the query runs without conditions.
		return fs == null ? null : fs.toArray();
	}

	/** from或join片段 */
	public String buildSqlPart() {
		// The main entity renders as, for example, "from demo_stock t1".
		if(mainEntity) {
			return "from " + name + ' ' + alias;
		}
		// A non-main entity needs joinType and joinEntity set, because a null joinType makes the
		// StringBuilder constructor throw. With alias t2, on column id and joined alias t1 with
		// column material, the result is "inner join demo_material t2 on t2.id = t1.material".
		StringBuilder part = new StringBuilder(joinType).append(" join ").append(name).append(' ').append(alias).append(" on ");
		for(int i = 0; i < entityOnCols.size(); i++) {
			if(i > 0) {
				part.append(" and ");
			}
			part.append(alias).append('.').append(entityOnCols.get(i)).append(" = ")
				.append(joinEntity.getAlias()).append('.').append(otherEntityOnCols.get(i));
		}
		return part.toString();
	}

	/** 试查询，字段错误时抛出异常 */
	public void testQuery(QFilter fs) {
		// The dataset is closed at once. Only a thrown error from bad fields matters here.
		QueryServiceHelper.queryDataSet("EntityInfo.testQuery", name, buildSelectFields(), toArray(fs), null).close();
	}

	public void buildDataSet(QFilter fs) {
		// The dataset stays on the instance for buildPushVals and getData.
		data = QueryServiceHelper.queryDataSet("EntityInfo.buildDataSet", name, buildSelectFields(), toArray(fs), null);
	}

	public DataSet getData() {
		return data;
	}

	/** 收集on字段的值 */
	public void buildPushVals() {
		// There is one set per on column. Nulls are skipped and repeats collapse, so material
		// values 1, 1, 2 give {1, 2}.
		Map<String, String> colAs = getColAs();
		pushVals = new HashMap<>(onCols.size());
		for(String col : onCols) {
			pushVals.put(col, new HashSet<>());
		}
		Object val = null;
		for(Row row : data) {
			for(String col : onCols) {
				val = row.get(colAs.get(col));
				if(val != null) {
					pushVals.get(col).add(val);
				}
			}
		}
	}

	/** 按被关联实体的on字段值过滤本实体 */
	public QFilter buildOnFilter() {
		// Returns null when nothing is joined or the joined entity has not collected its values
		// yet.
		if(joinEntity == null || joinEntity.pushVals == null) {
			return null;
		}
		QFilter fs = null;
		QFilter colFs = null;
		for(int i = 0; i < entityOnCols.size(); i++) {
			// Matches each own on column to the joined entity's values at the same position,
			// joined with and. For example, id with values {1, 2} gives "id in (1, 2)".
			colFs = new QFilter(entityOnCols.get(i), "in", joinEntity.pushVals.get(otherEntityOnCols.get(i)));
			fs = fs == null ? colFs : fs.and(colFs);
		}
		return fs;
	}

	public JoinType buildJoinType() {
		// Any value other than "left", including the null of the main entity, maps to INNER.
		return "left".equals(joinType) ? JoinType.LEFT : JoinType.INNER;
	}

	public Input buildInput(QFilter fs) {
		// Uses the same select text as buildDataSet, so field names match getColAs.
		return new OrmInput("EntityInfo.buildInput", name, buildSelectFields(), toArray(fs));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isMainEntity() {
		return mainEntity;
	}

	public void setMainEntity(boolean mainEntity) {
		this.mainEntity = mainEntity;
	}

	public String getJoinType() {
		return joinType;
	}

	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}

	public List<ColAlias> getSelectCols() {
		return selectCols;
	}

	public void setSelectCols(List<ColAlias> selectCols) {
		this.selectCols = selectCols;
	}

	public List<String> getEntityOnCols() {
		return entityOnCols;
	}

	public List<String> getOtherEntityOnCols() {
		return otherEntityOnCols;
	}

	public Set<String> getOnCols() {
		return onCols;
	}

	public EntityInfo getJoinEntity() {
		return joinEntity;
	}

	public void setJoinEntity(EntityInfo joinEntity) {
		this.joinEntity = joinEntity;
	}
}
