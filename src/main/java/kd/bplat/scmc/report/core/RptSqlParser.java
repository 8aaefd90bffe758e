/*
 * Parses a lowercase select ... from ... join ... on SQL text into a list of entity infos, each
 * holding its select columns, on-columns, join type and the entity it joins to, and can rebuild
 * SQL from them with aliases t1, t2 and so on. parseSqlInfo normalizes whitespace and runs parse,
 * which splits the select list from the from/join tail, attaches each select column to its entity,
 * renumbers the aliases and freezes the list. The getters, the map builders, the column tree and
 * checkQuery all read that list, so they need a prior successful parseSqlInfo. getReBuildSql also
 * caches its result until the next parse.
 */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.conf.form.ColMapUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表SQL解析器<br>
 */
public class RptSqlParser {

	/**
	 * SQL text after carriage returns, newlines and tabs became spaces; every keyword search in
	 * parse runs on this string.
	 */
	private String sqlInfo;

	/**
	 * Keywords are lowercase and matched case-sensitively by indexOf and split; the padding spaces
	 * make them match whole words only, so "select" needs a following space and the others need a
	 * space on both sides.
	 */
	private static final String SELECT = "select ";
	private static final String FROM = " from ";
	private static final String AND = " and ";
	private static final String ON = " on ";
	private static final String JOIN = " join ";
	private static final String INNER = " inner ";
	private static final String LEFT = " left ";
	private static final String RIGHT = " right ";
	private static final String FULL = " full ";

	/**
	 * Entities in from/join order with the main entity first; set only by parse, as an
	 * unmodifiable list whose aliases have been renamed t1, t2, ...
	 */
	private List<EntityInfo> entityInfos;

	/**
	 * Cache for getReBuildSql; parseSqlInfo resets it so that a new parse never returns SQL built
	 * from the previous one.
	 */
	private String reBuildSql;

	/**
	 * sql中的换行和制表符号替换为空格<br>
	 * 
	 * @param sqlInfo
	 */
	public void parseSqlInfo(String sqlInfo) {

		// Null or empty input returns at once and leaves the previous parse result, including the
		// cached SQL, unchanged.
		if (StringUtils.isEmpty(sqlInfo)) {
			return;
		}
		// Line breaks and tabs become spaces so that the space-padded keywords such as " from "
		// and " join " still match when the SQL spans several lines.
		this.sqlInfo = sqlInfo.replaceAll("\r|\n|\t", " ");
		this.reBuildSql = null;
		parse();
	}

	/**
	 * 获得重新生成的sql<br>
	 * 
	 * @return
	 */
	public String getReBuildSql() {

		// Builds lazily from entityInfos, so a successful parseSqlInfo must come first.
		if (this.reBuildSql == null) {
			buildSql();
		}
		return this.reBuildSql;
	}

	/**
	 * 重新生成sql<br>
	 */
	private void buildSql() {

		StringBuilder selectPart = new StringBuilder(SELECT);
		StringBuilder fromPart = new StringBuilder();
		int i = 0;
		for (EntityInfo info : this.entityInfos) {
			for (ColAlias col : info.getSelectCols()) {
				// The counter is incremented before the test, so the first column gets no comma,
				// and a line break follows the comma whenever i reaches a multiple of 8; with 9
				// columns the break falls just before the 8th column.
				if (i++ != 0) {
					selectPart.append(',');
					// 8个字段换一行
					if ((i % 8) == 0) {
						selectPart.append(" \r\n");
					}
				}
				// Emits alias.column followed by the column alias, using the entity's renamed
				// alias (t1, t2, ...).
				selectPart.append(info.getAlias()).append('.').append(col.getCol()).append(' ').append(col.getAlias());
			}

			// Each entity contributes its own fragment from buildSqlPart, one per line, in entity
			// order.
			fromPart.append(info.buildSqlPart()).append("\r\n");
		}
		// The result is the select list, a line break, and then the concatenated entity fragments.
		this.reBuildSql = selectPart.append("\r\n").append(fromPart).toString();
	}

	/**
	 * 解析sql
	 */
	private void parse() {

		// Only the first "select " and the first " from " are used; the select list is the text
		// between them, and everything after that from is treated as the join part.
		int selectIdx = this.sqlInfo.indexOf(SELECT);
		if (selectIdx < 0) {
			throw new KDBizException(
					ResManager.loadKDString("缺少select关键字。", "RptSqlParser_0", "mpscmm-mscommon-report", new Object[0]));
		}
		int fromIdx = this.sqlInfo.indexOf(FROM);
		if (fromIdx < 0) {
			throw new KDBizException(
					ResManager.loadKDString("缺少from关键字。", "RptSqlParser_1", "mpscmm-mscommon-report", new Object[0]));
		}
		String selectPart = this.sqlInfo.substring(selectIdx + SELECT.length(), fromIdx);
		List<String[]> selectCols = parseSelectPart(selectPart);
		// parseSelectPart drops blank items, so this error is raised when every item in the select
		// list is blank.
		if (selectCols.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未解析到有效的查询字段，请检查select的字段。",
					"RptSqlParser_2", "mpscmm-mscommon-report", new Object[0]));
		}
		String joinPart = this.sqlInfo.substring(fromIdx + FROM.length());

		Map<String, EntityInfo> entityInfoMap = new HashMap<>(8);
		List<EntityInfo> entityInfos = new ArrayList<>(8);
		parseEntityInfo(joinPart, entityInfos, entityInfoMap);

		// 只有一个实体，select中的字段可以不指定实体别名
		if (entityInfos.size() == 1) {
			EntityInfo entityInfo = entityInfos.get(0);

			// A blank main alias means no prefix can be stripped, so columns are kept as written;
			// with alias t, "t.name" becomes "name" and "name" stays "name".
			String tbPrefix = StringUtils.isBlank(entityInfo.getAlias()) ? null : entityInfo.getAlias() + ".";

			for (String[] selectCol : selectCols) {
				String col = selectCol[0];
				if ((tbPrefix != null) && selectCol[0].startsWith(tbPrefix)) {
					col = selectCol[0].substring(tbPrefix.length());
				}
				entityInfo.getSelectCols().add(new ColAlias(entityInfo, col, selectCol[1]));
			}
		} else {
			// 多个实体，别名不能为空
			for (String[] selectCol : selectCols) {
				// Every column must carry a prefix naming an alias declared in from/join; for
				// example "t1.name" goes to the entity aliased t1 as column "name".
				int idx = selectCol[0].indexOf(".");
				if (idx <= 0) {
					throw new KDBizException(ResManager.loadKDString(
							"select字段中“{0}”无法确定字段的表名。", "RptSqlParser_3", "mpscmm-mscommon-report", new Object[] { selectCol[0] }));
				}
				String tbAlias = selectCol[0].substring(0, idx);
				EntityInfo entityInfo = entityInfoMap.get(tbAlias);
				if (entityInfo == null) {
					throw new KDBizException(ResManager.loadKDString(
							"select字段中“{0}”无法确定字段的表名。", "RptSqlParser_3", "mpscmm-mscommon-report", new Object[] { selectCol[0] }));
				}
				entityInfo.getSelectCols().add(new ColAlias(entityInfo, selectCol[0].substring(idx + 1), selectCol[1]));
			}
		}
		// Renaming happens only after columns and on-conditions are attached, because the local
		// alias map is keyed by the aliases written in the SQL and is not used afterwards.
		reSetTbAlias(entityInfos);
		this.entityInfos = Collections.unmodifiableList(entityInfos);
	}

	/**
	 * 获取所有的实体信息<br>
	 * 
	 * @return
	 */
	public List<EntityInfo> getEntityInfos() {
		return this.entityInfos;
	}

	/**
	 * 重新设置实体别名为t1、t2……<br>
	 * 
	 * @param entityInfos
	 */
	private void reSetTbAlias(List<EntityInfo> entityInfos) {

		int i = 1;
		for (EntityInfo info : entityInfos) {
			info.setAlias("t" + (i++));
		}
	}

	/**
	 * 构建实体信息<br>
	 * 被join的实体必须指定别名<br>
	 * 
	 * @param strPart
	 * @param isMainEntity
	 * @return
	 */
	private EntityInfo buildEntity(String strPart, boolean isMainEntity) {

		// parseAlias splits "bd_material_m t1" into the name and the alias; null means the
		// fragment was blank.
		String[] entityParts = parseAlias(strPart);
		String msg = null;
		if (entityParts == null) {
			msg = isMainEntity ? ResManager.loadKDString("SQL片段“{0}”中未解析到查询的主实体对象，请检查from语句。",
					"RptSqlParser_4", "mpscmm-mscommon-report", new Object[] { strPart })
					: ResManager.loadKDString("SQL片段“{0}”中未解析到查询实体对象，请检查join语句。", "RptSqlParser_5",
							"mpscmm-mscommon-report", new Object[] { strPart });
			throw new KDBizException(msg);
		}
		// 非主实体（即被join实体）没有别名时
		if (!isMainEntity && StringUtils.isBlank(entityParts[1])) {
			msg = ResManager.loadKDString("SQL片段“{0}”中，实体未指定别名，请检查join语句。", "RptSqlParser_6",
					"mpscmm-mscommon-report", new Object[] { strPart });
			throw new KDBizException(msg);
		}
		EntityInfo info = new EntityInfo();
		info.setMainEntity(isMainEntity);
		info.setName(entityParts[0]);
		info.setAlias(entityParts[1]);
		return info;
	}

	/**
	 * <b>目前支持多个实体之间join，但是join条件的表名必须指定别名，这样拆分的语句才不会出错！</b><br>
	 * <br>
	 * 解析from片段后面的字符串<br>
	 * 
	 * @param joinPart
	 *            eg:bd_material_m t1 inner join bd_currency_m t2 on
	 *            t2.id = t1.basiccurrency and t2.number = ''
	 */
	private void parseEntityInfo(String joinPart, List<EntityInfo> entityInfos, Map<String, EntityInfo> entityInfoMap) {

		// Without " join " the whole tail is the main entity and its alias may be blank; the
		// multi-entity branch below requires it.
		if (joinPart.indexOf(JOIN) < 0) {
			EntityInfo info = buildEntity(joinPart, true);
			entityInfos.add(info);
		} else {
			// bd_material_m t inner join bd_currency t1 on t1.id = t.id left
			// join bd_material_m t2 on t2.id = t1.id
			// 左边为主实体，右边为从实体
			String[] joinParts = joinPart.split(JOIN);
			String joinType = null;
			for (int i = 0; i < joinParts.length; i++) {

				// The keyword found in piece i belongs to the join of piece i+1; the last piece
				// finds none and defaults to inner, and moveJoinType later shifts all the types
				// one place down.
				joinType = parseJoinType(joinParts[i]);
				String tempStr = removeJoinTypeFlag(joinType, joinParts[i]);
				EntityInfo info = null;
				if (i == 0) {
					info = buildEntity(tempStr, true);
					// 主实体别名不能为空
					if (StringUtils.isBlank(info.getAlias())) {
						throw new KDBizException(ResManager.loadKDString("主实体对象{0}缺少别名，无法解析查询字段。",
								"RptSqlParser_7", "mpscmm-mscommon-report", new Object[] { info.getName() }));
					}
				} else {
					// A piece without " on " has no join condition and is rejected.
					int onIdx = tempStr.indexOf(ON);
					if (onIdx <= 0) {
						throw new KDBizException(ResManager.loadKDString("SQL片段“{0}”，缺少on条件。", "RptSqlParser_8",
								"mpscmm-mscommon-report", new Object[] { tempStr }));
					}
					String entityInfoStr = tempStr.substring(0, onIdx);

					info = buildEntity(entityInfoStr, false);
					String fsInfo = tempStr.substring(onIdx + ON.length());
					// Conditions may only be combined with " and "; each must be a single
					// equality, which parseAlljoinCols handles.
					String[] joinCols = fsInfo.split(AND);
					// 分析所有on字段
					parseAlljoinCols(entityInfoMap, info, joinCols);
				}

				// The entity is registered only after its on-conditions are checked, so a
				// condition can refer only to entities declared earlier, never to itself or to
				// later ones.
				entityInfoMap.put(info.getAlias(), info);
				info.setJoinType(joinType);
				entityInfos.add(info);
			}
			// join类型后移，主实体的join类型为null
			moveJoinType(entityInfos);
		}
	}

	/**
	 * 将右表的on字段加入到info的otherEntityOnCols集合中<br>
	 * 
	 * @param col
	 * @param rightTb
	 * @param info
	 * @return
	 */
	private String addOnRightCols(String col, String rightTb, EntityInfo info, Map<String, EntityInfo> entityInfoMap) {
		// The other side of each equality must carry an alias prefix; the first condition fixes
		// that alias, which must already be registered, and every later condition of the same join
		// must use the same one.
		int idx = col.indexOf(".");
		if (idx <= 0) {
			throw new KDBizException(
					ResManager.loadKDString("字段“{0}”解析不到表前缀，请检查on条件是否正确。", "RptSqlParser_9", "mpscmm-mscommon-report", new Object[] { col }));
		}
		String currentTb = col.substring(0, idx);
		if (rightTb == null) {
			rightTb = currentTb;
			if (!entityInfoMap.containsKey(currentTb)) {
				throw new KDBizException(ResManager.loadKDString(
						"字段“{0}”前缀表“{1}”不存在，请检查on条件是否正确。", "RptSqlParser_10", "mpscmm-mscommon-report", new Object[] { col, currentTb }));
			}
		} else if (!currentTb.equals(rightTb)) {
			throw new KDBizException(ResManager.loadKDString(
					"字段“{0}”前缀必须是“{1}”，请检查on条件是否正确。", "RptSqlParser_11", "mpscmm-mscommon-report", new Object[] { col, rightTb }));
		}
		// Stores the column without its prefix, e.g. "t.id" with rightTb "t" gives "id".
		info.getOtherEntityOnCols().add(col.substring(rightTb.length() + 1));
		return rightTb;
	}

	/**
	 * 添加左表的on字段（不带前缀）到entityOnCols集合中<br>
	 * 
	 * @param col
	 * @param tbPrefix
	 * @param info
	 */
	private void addOnLeftCols(String col, String tbPrefix, EntityInfo info) {
		// The caller has already checked the prefix, so this only strips it, e.g. "t1.id" with
		// "t1." gives "id".
		info.getEntityOnCols().add(col.substring(tbPrefix.length()));
	}

	/**
	 * 分析on语句字段都属于哪个实体，其joinEntity即为右表 <br>
	 * 
	 * @param entityInfoMap
	 * @param info
	 * @param joinCols
	 */
	private void parseAlljoinCols(Map<String, EntityInfo> entityInfoMap, EntityInfo info, String[] joinCols) {
		// Here "left" means the entity being joined, whose alias appears in the join; the other
		// side of each equality is the earlier entity it joins to.
		String leftColPrefix = info.getAlias() + ".";
		String rightTb = null;
		for (String joinCol : joinCols) {
			// Exactly one "=" is required; spaces are then removed from both sides before the
			// prefixes are compared.
			String[] joinColStr = joinCol.split("=");
			if (joinColStr.length != 2) {
				throw new KDBizException(ResManager.loadKDString("实体对象“{0}”，on条件“{1}”解析失败，未找到“=”。",
						"RptSqlParser_13", "mpscmm-mscommon-report", new Object[] { info.getName(), joinCol }));
			}
			joinColStr[0] = joinColStr[0].replaceAll(" ", "");
			joinColStr[1] = joinColStr[1].replaceAll(" ", "");
			// Either side may hold the joined entity's column, so "t1.id = t.id" and "t.id =
			// t1.id" give the same result.
			if (joinColStr[0].startsWith(leftColPrefix)) {
				addOnLeftCols(joinColStr[0], leftColPrefix, info);
				rightTb = addOnRightCols(joinColStr[1], rightTb, info, entityInfoMap);
			} else if (joinColStr[1].startsWith(leftColPrefix)) {
				addOnLeftCols(joinColStr[1], leftColPrefix, info);
				rightTb = addOnRightCols(joinColStr[0], rightTb, info, entityInfoMap);
			} else {
				throw new KDBizException(ResManager.loadKDString("实体对象“{0}”，on条件“{1}”解析失败，找不到表名。",
						"RptSqlParser_12", "mpscmm-mscommon-report", new Object[] { info.getName(), joinCol }));
			}
		}
		// The joined entity records its own join columns and the earlier entity receives the
		// matching columns from the other side, so checkColExist can validate each against its own
		// entity.
		info.getOnCols().addAll(info.getEntityOnCols());
		EntityInfo joinEntity = entityInfoMap.get(rightTb);
		info.setJoinEntity(joinEntity);
		joinEntity.getOnCols().addAll(info.getOtherEntityOnCols());
	}

	/**
	 * 移动join的类型 <br>
	 * 
	 * @param entityInfos
	 */
	private void moveJoinType(List<EntityInfo> entityInfos) {
		// Walks backwards so each entity reads its predecessor's type before that type is
		// overwritten; parsed types inner, left, inner become null, inner, left.
		for (int i = entityInfos.size() - 1; i >= 0; i--) {
			entityInfos.get(i).setJoinType((i == 0) ? null : entityInfos.get(i - 1).getJoinType());
		}

	}

	/**
	 * 构建字段对应的实体别名<br>
	 * 
	 * @param colMap
	 *            key为界面的字段名，value为sql查询别名
	 * 
	 * @return 结果的key为界面的字段名，value为实体的别名
	 */
	public Map<String, String> buildColEntityMap(Map<String, String> colMap) {

		Map<String, String> result = new HashMap<>(colMap.size());
		Map<String, ColAlias> colIdxs = buildColIdxMap();
		// <别名,字段>
		{
			String key = null;
			for (Map.Entry<String, String> entry : colMap.entrySet()) {
				key = entry.getKey();
				// Each value of colMap must be the final name of some select column, because the
				// lookup result is dereferenced directly; the alias returned is the renamed t1,
				// t2, ...
				result.put(key, colIdxs.get(colMap.get(key)).getEntity().getAlias());
			}
		}
		return result;
	}

	/**
	 * 获得select中的所有字段（最终字段名）<br>
	 * 
	 * @return
	 */
	public Set<String> getAllSelectCols() {
		Set<String> cols = new HashSet<>(32);
		for (EntityInfo entityInfo : this.entityInfos) {
			for (ColAlias colAlias : entityInfo.getSelectCols()) {
				// A set, so select columns that share a final name appear only once.
				cols.add(colAlias.getFinalCol());
			}
		}
		return cols;
	}

	/**
	 * 获得colMap的key与对应SQL查询字段的map<br>
	 * 
	 * @param colMap
	 *            value为SQL查询别名<br>
	 * @return key为colMap的key，value为SQL查询字段
	 */
	public Map<String, String> buildRepoColFullSrcColMap(Map<String, String> colMap) {

		Map<String, String> result = new HashMap<>(colMap.size());
		Map<String, ColAlias> colIdxs = buildColIdxMap();
		// <别名,字段>
		{
			String key = null;
			for (Map.Entry<String, String> entry : colMap.entrySet()) {
				key = entry.getKey();
				// Same lookup as buildColEntityMap, but returns the column without its alias
				// prefix instead of the entity alias.
				result.put(key, colIdxs.get(colMap.get(key)).getCol());
			}
		}
		return result;
	}

	/**
	 * key为最终字段名<br>
	 * <br>
	 * 如果字段有多个别名， colIdxs key 依然只保留其中一个
	 * 
	 * @return
	 */
	private Map<String, ColAlias> buildColIdxMap() {
		// <别名,字段>
		Map<String, ColAlias> cols = new HashMap<>(32);
		for (EntityInfo entityInfo : this.entityInfos) {
			for (ColAlias colAlias : entityInfo.getSelectCols()) {
				// Later columns, in entity order and then select order, overwrite earlier ones
				// that have the same final name.
				cols.put(colAlias.getFinalCol(), colAlias);
			}
		}
		return cols;
	}

	private String removeJoinTypeFlag(String joinType, String srcStr) {
		// Padding with spaces means the keyword is removed only as a whole word; the trim then
		// drops the padding and any spaces left at the ends.
		return (joinType == null) ? srcStr : (" " + srcStr + " ").replace(" " + joinType + " ", " ").trim();
	}

	/**
	 * 只支持inner、left，默认为inner
	 * 
	 * @param joinPart
	 * @return
	 */
	private String parseJoinType(String joinPart) {

		joinPart = " " + joinPart + " ";
		// The keyword is searched anywhere in the padded piece, inner before left; full and right
		// are rejected, and a piece with none of them counts as inner.
		if (joinPart.indexOf(INNER) >= 0) {
			return "inner";
		}
		if (joinPart.indexOf(LEFT) >= 0) {
			return "left";
		}
		if ((joinPart.indexOf(FULL) >= 0) || (joinPart.indexOf(RIGHT) >= 0)) {
			throw new KDBizException(ResManager.loadKDString("不支持“full join”和“right join”。",
					"RptSqlParser_14", "mpscmm-mscommon-report", new Object[0]));
		}
		return "inner";
	}

	/**
	 * 例： bill.billno ,d.name as muti,bd_currency.name ,f.namehi
	 * wb,f.billstatus,f.billnohi,i.brand ,i.masterid,person.creator
	 * 
	 * @param selectPart
	 * @return
	 */
	private List<String[]> parseSelectPart(String selectPart) {

		// Items are split on commas and each goes through parseAlias; blank items come back as
		// null and are skipped.
		String[] selectCols = selectPart.split(",");
		List<String[]> selectColList = new ArrayList<>(selectCols.length);
		String[] result = null;
		for (String selectCol : selectCols) {
			// d.name as muti
			result = parseAlias(selectCol);
			if (result != null) {
				selectColList.add(result);
			}
		}
		return selectColList;
	}

	/**
	 * 构建动态实体字段的树型<br>
	 * 
	 * @return
	 */
	public TreeNode buildColTree() {

		// The root has id "selectcols" and an empty parent id; every select column becomes a
		// direct child of it.
		TreeNode root = new TreeNode("", "selectcols",
				ResManager.loadKDString("实体查询定义字段", "RptSqlParser_15", "mpscmm-mscommon-report", new Object[] {}));

		List<TreeNode> colNodes = new ArrayList<>(16);
		MainEntityType entityType = null;
		String text = null;
		String id = null;
		String entityName = null;

		for (EntityInfo entity : this.entityInfos) {
			// Looks up each entity's metadata by name to get its display name and the full name of
			// each column.
			entityType = MetadataServiceHelper.getDataEntityType(entity.getName());
			entityName = entityType.getDisplayName().getLocaleValue() + ".";
			for (ColAlias colInfo : entity.getSelectCols()) {
				id = colInfo.getFinalCol();
				// 基础资料.财务页签.备注
				text = entityName + ColMapUtil.getColFullName(entityType, colInfo.getCol()) + '(' + id + ')';
				colNodes.add(new TreeNode("", id, text));
			}
		}
		for (TreeNode node : colNodes) {
			node.setParentid(root.getId());
			root.addChild(node);
		}
		root.setIsOpened(true);
		return root;
	}

	/**
	 * 例：wphdg.name cgktyhm parseAlias 解析后，parts[0]:wphdg.name,parts[1]:cgktyhm
	 * 
	 * @param partStr
	 *            例如：zxug.createtime lastmodify
	 * @return 第一个元素例如：zxug.createtime 第二个元素为别名，例如：lastmodify；字段为空时返回null
	 */
	private String[] parseAlias(String partStr) {

		partStr = partStr.trim();

		// The text after the last space is the alias, and the other spaces are removed from the
		// column. For example, "zxug.createtime lastmodify" gives ["zxug.createtime",
		// "lastmodify"]. An "as" before the alias is dropped. With no space the alias is "".
		int idx = partStr.lastIndexOf(" ");
		String[] cols = new String[2];
		// 没有别名
		if (idx < 0) {
			cols[0] = partStr.replaceAll(" ", "");
			cols[1] = "";
		} else {
			// 最后一个空格后为别名
			cols[0] = StringUtils.removeEnd(partStr.substring(0, idx).trim(), " as").replaceAll(" ", "");
			cols[1] = partStr.substring(idx).replaceAll(" ", "");
		}
		// A blank column yields null, which parseSelectPart skips and buildEntity reports as an
		// error.
		return (StringUtils.isBlank(cols[0])) ? null : cols;
	}

	/**
	 * 检查select中是否重复加入字段，以及select和on条件中的字段在实体中是否存在。 <br>
	 */
	private void checkColLegal() {
		Set<String> allCols = new HashSet<>(16);
		// One set is shared across all entities, so the same final column name in two different
		// entities is also rejected.
		for (EntityInfo info : this.entityInfos) {
			// 字段是否重复
			checkColRepeat(allCols, info);
			// 字段是否有可能错误
			checkColExist(info);
		}
	}

	/**
	 * 检查字段是否重复<br>
	 * 
	 * @param allCols
	 * @param info
	 */
	private void checkColRepeat(Set<String> allCols, EntityInfo info) {

		for (ColAlias colAlias : info.getSelectCols()) {
			// Set.add returns false for a final name already seen; the message names the entity by
			// its renamed alias.
			if (!allCols.add(colAlias.getFinalCol())) {
				throw new KDBizException(ResManager.loadKDString("实体“{0}”，不能重复加载字段“{1}”，请更换字段或别名。",
						"RptSqlParser_16", "mpscmm-mscommon-report",
						new Object[] { info.getAlias(), colAlias.getFinalCol() }));
			}
		}
	}

	private MainEntityType tryGetMainEntityType(String entity) {
		try {
			return MetadataServiceHelper.getDataEntityType(entity);
		} catch (Exception e) {
			String msg = ResManager.loadKDString("实体“{0}”无法解析，请检查是否存在。", "RptSqlParser_17", "mpscmm-mscommon-report", new Object[] { entity });
			throw new KDBizException(msg);
		}

	}

	/**
	 * 检查查询字段是否可能有错误<br>
	 * 
	 * @param info
	 */
	private void checkColExist(EntityInfo info) {

		MainEntityType type = tryGetMainEntityType(info.getName());
		for (ColAlias colAlias : info.getSelectCols()) {
			// Both the select columns and the on-columns collected from either side of a join are
			// checked against this entity's metadata.
			ColMapUtil.checkExist(type, colAlias.getCol());
		}
		for (String col : info.getOnCols()) {
			ColMapUtil.checkExist(type, col);
		}
	}

	/**
	 * 执行查询进行尝试<br>
	 */
	public void checkQuery(QFilter fs) {
		// 字段是否合法
		checkColLegal();
		// 查询条件
		QFilter queryFs = new QFilter("1", "=", 2);
		if (fs != null) {
			queryFs.and(fs);
		}
		// Column checks have already run, so a bad column is reported before any query; each
		// entity then runs testQuery with the fixed condition "1" = 2, anded with the caller's
		// filter when one is given.
		for (EntityInfo info : this.entityInfos) {
			info.testQuery(queryFs);
		}
	}
}
