/*
 * Builds a report's configuration from stored configuration records and runs report queries
 * against it. loadReportConf reads the enabled configuration record and parses, in this order, the
 * big-table columns, their reference names and data types, the plugins, the source blocks and the
 * join blocks, and finally the typed default values. doAlgoXJob first asks QueryApply for a slot.
 * It then opens an AlgoX job session and reads each enabled source block through ORM inputs and
 * each enabled join block through joined datasets, aligns every block to the same big-table
 * columns and unions them. After that it runs plugin, group and sum-row transforms, optionally
 * caps the row count, and commits the job. queryDataSet wraps this with result transforms and a
 * query log record, and plugins hook in at fixed points through the shared, mutable ReportDataCtx
 * and ReportConf.
 */
package kd.bplat.scmc.report.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DataSetDataType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.RptBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.DataSetOutputHandle;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IOutputHandle;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.Bool2StrTransform;
import kd.bplat.scmc.report.core.transform.GroupTransform;
import kd.bplat.scmc.report.core.transform.RowSumTransform;
import kd.bplat.scmc.report.core.transform.func.AsNameFunc;
import kd.bplat.scmc.report.core.transform.func.LimitDataCount;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.core.transform.plan.RowSumPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.bplat.scmc.report.util.TransformUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用(精简)报表数据处理器
 */
public class ReportDataHandle {
	
	/**
	 * Used only by the log helpers, which record their own failures here and go on, so writing the
	 * query log never breaks the query.
	 */
	private final static Log LOG = LogFactory.getLog(ReportDataHandle.class);
	
	/** 加载配置信息 */
	public static ReportConf loadReportConf(String reportEntity){
		// Loads the enabled configuration record for the report entity and hands it to the
		// model-based overload below.
		DynamicObject model = loadConfModel(reportEntity);
		return loadReportConf(model);
	}
	
	/**
	 * The step order matters: the big-table columns must exist before reference names and data
	 * types are derived from them, and parseDefVals needs both the data type map and the parsed
	 * blocks, so it runs last.
	 */
	public static ReportConf loadReportConf(DynamicObject model){
		ReportConf conf = new ReportConf();
		conf.setId(model.getPkValue());
		conf.setReportEntity(model.getDynamicObject("report").getString("id"));
		conf.setRepoEntity(model.getDynamicObject("repo").getString("id"));
		conf.setTimeOut(model.getInt("timeout"));
		conf.setReqLimit(model.getInt("reqlimit"));
		conf.setBigTableColConf(parseBigTableColConf(model));
		//处理字段的枚举或基础资料名称
		handleRefNames(conf);
		//加载钩子组件
		conf.setPlugins(parsePlugins(model));
		// Fills each column's DataType and the conf's data type map; parseDefVals and
		// addDefVal4BlockData read these types later.
		parseBigTableColType(conf);
		conf.setSrcBlockConf(parseSrcBlockConf(model));
		conf.setJoinBlockConf(parseJoinBlockConf(model));
		// The default strings of source and join blocks are converted to typed values.
		parseDefVals(conf);
		return conf;
	}

	/**
	 * For each column that asks to show reference properties, builds the reference tree of that
	 * column on the repo entity and stores the display text of each requested property. If no tree
	 * can be built, both the property list and the name map are cleared, so later code sees no
	 * reference properties for that column. Properties whose lookup returns no node are left out
	 * of the name map but stay in the property list.
	 */
	private static void handleRefNames(ReportConf conf) {
		String repoEntity = conf.getRepoEntity();
		MainEntityType repoType = MetadataServiceHelper.getDataEntityType(repoEntity);
		List<BigTableColConf> colConfs = conf.getBigTableColConf();
		List<String> showRefProps;
		TreeNode treeNode = null;
		TreeNode node = null;
		Map<String,String> names = null;
		for(BigTableColConf colConf : colConfs) {
			showRefProps = colConf.getShowRefProps();
			if(showRefProps == null || showRefProps.isEmpty()) {
				continue;
			}
			treeNode = ReportUtil.buildRefColTree(repoType, colConf.getCol());
			if(treeNode == null) {
				colConf.setShowRefProps(null);
				colConf.setRefPropNames(null);
				continue;
			}
			names = new HashMap<>(showRefProps.size());
			for(String refProp : showRefProps) {
				node = treeNode.getTreeNode(refProp, 10);
				if(node != null) {
					names.put(refProp, node.getText());
				}
			}
			colConf.setRefPropNames(names);
		}
	}

	/**
	 * Creates one instance per enabled plugin row, in row order, through the class's no-argument
	 * constructor. A missing class, a failed instantiation or a class that does not implement
	 * IReportDataHandle aborts the whole load with a KDBizException; className still holds the
	 * failing name at that point, so the message names the culprit.
	 */
	private static List<IReportDataHandle> parsePlugins(DynamicObject model) {
		DynamicObjectCollection pluginInfos = model.getDynamicObjectCollection("pluginentry");
		List<IReportDataHandle> plugins = new ArrayList<>(pluginInfos.size());
		String className = null;
		try {
			for(DynamicObject pluginInfo : pluginInfos) {
			   if(!pluginInfo.getBoolean("pluginstatus")) {
				   continue;
			   }
			   className = pluginInfo.getString("pluginclass");
			   Class<?> pluginClass = Class.forName(className);
			   plugins.add((IReportDataHandle)pluginClass.newInstance());
			}
			return plugins;
		}catch(ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
			throw new KDBizException(ResManager.loadKDString("插件“{0}”不存在或者该插件没有实现接口“{1}”，请检查报表配置。", 
					"ReportDataHandle_0","mpscmm-mscommon-report",
					new Object[] {className,IReportDataHandle.class.getName()}));
		}
	}

	/**
	 * Rewrites every default value of every source and join block in place. The literal "null", in
	 * any case, becomes a real null; any other string is converted by TransformUtil to the
	 * column's DataType from the data type map. Each value is cast to String, so this runs once on
	 * freshly parsed blocks.
	 */
	private static void parseDefVals(ReportConf conf) {
		Map<String, DataType> dataTypes = conf.getDataTypeMap();
		List<RptBlockConf> blocks = new ArrayList<>(conf.getSrcBlockConf());
		blocks.addAll(conf.getJoinBlockConf());
		Map<String, Object> defVals;
		String valStr = null;
		String key = null;
		for(RptBlockConf block : blocks) {
			defVals = block.getDefVals();
			for(Map.Entry<String, Object> entry : defVals.entrySet()) {
				key = entry.getKey();
				valStr = (String)entry.getValue();
				if("null".equalsIgnoreCase(valStr)) {
					entry.setValue(null);
					continue;
				}
				entry.setValue(TransformUtil.getDefVal(dataTypes.get(key), valStr));
			}
		}
	}
	
	/**
	 * Maps each big-table column to the DataType of its property on the repo entity. Reference
	 * (complex) properties are replaced by their type's primary key, so a reference column carries
	 * the key's type rather than an object. findProperty finds every column here, because
	 * parseBigTableColConf already dropped columns that are not properties of the repo entity.
	 */
	private static void parseBigTableColType(ReportConf conf) {
		String repoEntity = conf.getRepoEntity();
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(repoEntity);
		List<BigTableColConf> colConfs = conf.getBigTableColConf();
		String col = null;
		IDataEntityProperty pro = null;
		Map<String,DataType> dataTypes = new HashMap<>(32);
		for(BigTableColConf colConf : colConfs) {
			col = colConf.getCol();
			pro = mainEntityType.findProperty(col);
			if(pro instanceof IComplexProperty) {
				pro = ((IComplexProperty) pro).getComplexType().getPrimaryKey();
			}
			colConf.setDataType(DataSetDataType.getDataType(pro.getPropertyType()));
			dataTypes.put(col, colConf.getDataType());
		}
		conf.setDataTypeMap(dataTypes);
	}
	
	/** 加载报表配置主数据 */
	public static DynamicObject loadConfModel(String reportEntity){
		// Matches the configuration whose report field equals the entity and whose status is "1",
		// read through the business data cache. If several match, the first value of the returned
		// map is used; if none match, the load fails with an error.
		QFilter fs = new QFilter("report","=",reportEntity).and("status", "=", "1");
		Map<Object, DynamicObject> confInfo = BusinessDataReader.loadFromCache("scmc_report_conf", fs.toArray());
		if(!confInfo.isEmpty()) {
			DynamicObject[] cfs = confInfo.values().toArray(new DynamicObject[0]);
			return cfs[0];
		}
		throw new KDBizException(ResManager.loadKDString("未读取到启用的报表配置。", 
				"ReportDataHandle_1","mpscmm-mscommon-report",
				new Object[] {}));
	}
	
	/** 加载大表字段配置 */
	private static List<BigTableColConf> parseBigTableColConf(DynamicObject model){
		// Keeps only column rows whose repo column is a real property of the repo entity; rows
		// naming unknown columns are silently dropped.
		String repoEntity = model.getDynamicObject("repo").getString("id");
		MainEntityType type = MetadataServiceHelper.getDataEntityType(repoEntity);
		DynamicObjectCollection colConfRows = model.getDynamicObjectCollection("colsentry");
		List<BigTableColConf> colConfs = new ArrayList<>(colConfRows.size());
		String repoCol = null;
		for(DynamicObject colConfInfo : colConfRows) {
			repoCol = colConfInfo.getString("repo_col");
			if(type.findProperty(repoCol) == null) {
				continue;
			}
			colConfs.add(new BigTableColConf(colConfInfo));
		}
		return colConfs;
	}
	
	/** 加载连接配置 */
	private static List<JoinBlockConf> parseJoinBlockConf(DynamicObject model){
		DynamicObjectCollection queryConfRows = model.getDynamicObjectCollection("joinentry");
		List<JoinBlockConf> queryConfs = new ArrayList<>(queryConfRows.size());
		Map<Object, QFilter> fsMap = parseQueryFs(model.getString("repo.id"), queryConfRows);
		Map<Object, DynamicObject> joinEntityInfos = parseJoinEntityInfo(queryConfRows);
		JoinBlockConf blockConf = null;
		Object blockId = null;
		List<ColMapInfo> colInfos = null;
		Map<String,String> repoColSrcColMap = null;
		Map<String,Object> defValMap = null;
		int size = 0;
		// A single parser is reused for every row; each block reads everything it needs from the
		// parser before the next parseSqlInfo call replaces the parsed state.
		RptSqlParser parser = new RptSqlParser();
		Set<String> allSelectCols = null;
		DynamicObject joinInfo = null;
		for(DynamicObject queryConfInfo : queryConfRows) {
			if(!queryConfInfo.getBoolean("joinblockstatus")) {
				continue;
			}
			blockConf = new JoinBlockConf();
			// Rows without filter text have no map entry, so the block gets a null data filter.
			blockConf.setDataFs(fsMap.get(queryConfInfo.getPkValue()));
			blockId = queryConfInfo.getDynamicObject("joinentity").getPkValue();
			joinInfo = joinEntityInfos.get(blockId);
			colInfos = parseJoinColMap(joinInfo);
			String entitySql = joinInfo.getString("sqlinfo_tag");
			parser.parseSqlInfo(entitySql);
			allSelectCols = parser.getAllSelectCols();
			size = colInfos.size();
			repoColSrcColMap = new HashMap<>(size);
			defValMap = new HashMap<>(size);
			for(ColMapInfo info : colInfos) {
				// A mapped source column is kept only if the parsed SQL actually selects it; a
				// mapping whose column is not selected is dropped entirely, even if it also
				// carries a default value.
				if(StringUtils.isNotBlank(info.col)) {
					if(allSelectCols.contains(info.col)) {
						repoColSrcColMap.put(info.repoCol, info.col);
					}
				}else if(StringUtils.isNotBlank(info.defVal)) {
					defValMap.put(info.repoCol, info.defVal);
				}
			}
			blockConf.setRepoColSrcColMap(repoColSrcColMap);
			blockConf.setRepoColFullSrcColMap(parser.buildRepoColFullSrcColMap(repoColSrcColMap));
			blockConf.setColEntityMap(parser.buildColEntityMap(repoColSrcColMap));
			blockConf.setDefVals(defValMap);
			blockConf.setEntityInfos(parser.getEntityInfos());
			blockConf.setEntitySql(parser.getReBuildSql());
			blockConf.setLoadType(joinInfo.getString("loadtype"));
			queryConfs.add(blockConf);
		}
		return queryConfs;
	}
	
	/** 加载连接表的sql信息 */
	private static Map<Object, DynamicObject> parseJoinEntityInfo(DynamicObjectCollection queryConfRows) {
		Set<Object> joinEntityIds = new HashSet<>(queryConfRows.size());
		for(DynamicObject queryConfRow : queryConfRows) {
			joinEntityIds.add(queryConfRow.getDynamicObject("joinentity").getPkValue());
		}
		return BusinessDataReader.loadFromCache("scmc_rpt_joinentity", new QFilter("id", "in", joinEntityIds).toArray());
	}

	/** 解析连接过滤条件 */
	private static Map<Object,QFilter> parseQueryFs(String repoEntity,DynamicObjectCollection queryConfRows) {
		if(StringUtils.isBlank(repoEntity)) {
			throw new KDBizException(ResManager.loadKDString("配置缺少字段库", 
					"ReportDataHandle_2","mpscmm-mscommon-report",
					new Object[] {}));
		}
		Map<Object,QFilter> fsMap = new HashMap<>(queryConfRows.size());
		MainEntityType type = MetadataServiceHelper.getDataEntityType(repoEntity);
		String fsStr = null;
		CRCondition crCondition = null;
		FilterBuilder filterBuilder = null;
		for(DynamicObject queryConfRow : queryConfRows) {
			fsStr = queryConfRow.getString("joindatafs_tag");
			if(StringUtils.isNotBlank(fsStr)) {
				crCondition = SerializationUtils.fromJsonString(fsStr, CRCondition.class);
				filterBuilder = new FilterBuilder(type, crCondition.getFilterCondition());
				filterBuilder.buildFilter();
				fsMap.put(queryConfRow.getPkValue(), filterBuilder.getQFilter());
			}
		}
		return fsMap;
	}
	
	/**
	 * One column mapping entry: the big-table column, the source column, the full source column
	 * path (only filled for source blocks, null for join blocks) and the default value text used
	 * when no source column is given.
	 */
	private static class ColMapInfo {
		String repoCol;
		String col;
		String fullCol;
		String defVal;
		public ColMapInfo(String repoCol, String col,String fullCol, String defVal) {
			this.repoCol = repoCol;
			this.col = col;
			this.fullCol = fullCol;
			this.defVal = defVal;
		}
	}
	
	/** 加载数据源配置 */
	private static List<SrcBlockConf> parseSrcBlockConf(DynamicObject model){
		String repoEntity = model.getDynamicObject("repo").getString("id");
		MainEntityType type = MetadataServiceHelper.getDataEntityType(repoEntity);
		DynamicObjectCollection srcConfRows = model.getDynamicObjectCollection("srcentry");
		List<SrcBlockConf> srcConfs = new ArrayList<>(srcConfRows.size());
		Map<Object,QFilter> fsMap = parseSrcFs(srcConfRows);
		Map<Object, List<ColMapInfo>> colMaps = parseColMap(srcConfRows);
		SrcBlockConf blockConf = null;
		Object blockId = null;
		List<ColMapInfo> colInfos = null;
		Map<String,String> srcColMap = null;
		Map<String,String> fullSrcColMap = null;
		Map<String,Object> defValMap = null;
		int size = 0;
		for(DynamicObject srcConfInfo : srcConfRows) {
			if(!srcConfInfo.getBoolean("blockstatus")) {
				continue;
			}
			blockConf = new SrcBlockConf();
			blockConf.setType(srcConfInfo.getString("srctype"));
			blockConf.setSrcEntity(srcConfInfo.getDynamicObject("srcentity").getString("id"));
			blockConf.setDataFs(fsMap.get(srcConfInfo.getPkValue()));
			// The column mapping record is shared by reference, so several source rows can point
			// to one mapping set that was parsed only once.
			blockId = srcConfInfo.getDynamicObject("colmap").getPkValue();
			colInfos = colMaps.get(blockId);
			size = colInfos.size();
			srcColMap = new HashMap<>(size);
			fullSrcColMap = new HashMap<>(size);
			defValMap = new HashMap<>(size);
			for(ColMapInfo info : colInfos) {
				if(type.findProperty(info.repoCol) == null) {
					continue;
				}
				if(StringUtils.isNotBlank(info.col)) {
					srcColMap.put(info.repoCol, info.col);
					fullSrcColMap.put(info.repoCol, info.fullCol);
				}else if(StringUtils.isNotBlank(info.defVal)) {
					defValMap.put(info.repoCol, info.defVal);
				}
			}
			blockConf.setRepoColSrcColMap(srcColMap);
			blockConf.setRepoColFullSrcColMap(fullSrcColMap);
			blockConf.setDefVals(defValMap);
			srcConfs.add(blockConf);
		}
		return srcConfs;
	}
	
	/** 加载数据源字段映射 */
	private static Map<Object,List<ColMapInfo>> parseColMap(DynamicObjectCollection srcConfRows) {
		Set<Object> colMapId = new HashSet<>(srcConfRows.size());
		for(DynamicObject srcConfRow : srcConfRows) {
			colMapId.add(srcConfRow.getDynamicObject("colmap").getPkValue());
		}
		Map<Object,DynamicObject> infos = BusinessDataReader.loadFromCache("scmc_report_colmap", 
				new QFilter("id", "in", colMapId).toArray());
		Map<Object,List<ColMapInfo>> result = new HashMap<>(infos.size());
		for(Map.Entry<Object,DynamicObject> info : infos.entrySet()) {
			result.put(info.getKey(), parseColMap(info.getValue()));
		}
		return result;
	}
	
	/** 加载连接表字段映射 */
	private static List<ColMapInfo> parseJoinColMap(DynamicObject colMapSet){
		String jsonStr = colMapSet.getString("mapinfo_tag");
		if(StringUtils.isBlank(jsonStr)) {
			return Collections.emptyList();
		}
		JSONObject colInfo = JSONObject.parseObject(jsonStr);
		JSONArray repoCols = colInfo.getJSONArray("repocol");
		JSONArray srcCols = colInfo.getJSONArray("srccol");
		JSONArray defVals = colInfo.getJSONArray("defval");
		List<ColMapInfo> infos = new ArrayList<>(repoCols.size());
		int len = repoCols.size();
		for(int i = 0;i < len;i++) {
			infos.add(new ColMapInfo(repoCols.getString(i), srcCols.getString(i), null, 
					defVals.getString(i)));
		}
		return infos;
	}
	
	/** 加载数据源表字段映射 */
	private static List<ColMapInfo> parseColMap(DynamicObject colMapSet){
		String jsonStr = colMapSet.getString("mapinfo_tag");
		if(StringUtils.isBlank(jsonStr)) {
			return Collections.emptyList();
		}
		JSONObject colInfo = JSONObject.parseObject(jsonStr);
		JSONArray repoCols = colInfo.getJSONArray("repocol");
		JSONArray srcCols = colInfo.getJSONArray("srccol");
		JSONArray fullSrcCols = colInfo.getJSONArray("fullsrccol");
		JSONArray defVals = colInfo.getJSONArray("defval");
		List<ColMapInfo> infos = new ArrayList<>(repoCols.size());
		int len = repoCols.size();
		for(int i = 0;i < len;i++) {
			infos.add(new ColMapInfo(repoCols.getString(i), srcCols.getString(i), 
					fullSrcCols.getString(i), defVals.getString(i)));
		}
		return infos;
	}
	
	/** 解析数据源过滤条件 */
	private static Map<Object, QFilter> parseSrcFs(DynamicObjectCollection srcConfRows) {
		Map<Object,QFilter> fsMap = new HashMap<>(srcConfRows.size());
		Map<String, MainEntityType> types = new HashMap<>(srcConfRows.size());
		String entity = null;
		MainEntityType type = null;
		String fsStr = null;
		CRCondition crCondition = null;
		FilterBuilder filterBuilder = null;
		for(DynamicObject srcConfRow : srcConfRows) {
			fsStr = srcConfRow.getString("datafs_tag");
			if(StringUtils.isNotBlank(fsStr)) {
				entity = srcConfRow.getDynamicObject("srcentity").getString("id");
				type = types.get(entity);
				if(type == null) {
					type = MetadataServiceHelper.getDataEntityType(entity);
					types.put(entity, type);
				}
				crCondition = SerializationUtils.fromJsonString(fsStr, CRCondition.class);
				filterBuilder = new FilterBuilder(type, crCondition.getFilterCondition());
				filterBuilder.buildFilter();
				fsMap.put(srcConfRow.getPkValue(), filterBuilder.getQFilter());
			}
		}
		return fsMap;
	}
	
	/**
	 * ANDs together the common filter, the page filters, the fixed filters, the block's own user
	 * filter and the permission filters, in that order, skipping nulls. The first filter found is
	 * copied and the rest are joined onto that copy. Returns null when there are no filters at
	 * all.
	 */
	private static QFilter buildUserFilter(ReportDataCtx ctx,RptBlockConf block) {
		QFilter result = null;
		List<QFilter> allFs = new ArrayList<>();
		QFilter commFilter = ctx.getCommonFs();
		if(commFilter != null) {
			allFs.add(commFilter);
		}
		List<QFilter> pageFilters = ctx.getPageFs();
		if (pageFilters != null) {
			allFs.addAll(pageFilters);
		}
		List<QFilter> fixedFilter = ctx.getFixedFs();
		if (fixedFilter != null) {
			allFs.addAll(fixedFilter);
		}
		QFilter userFs = block.getUserFs();
		if(userFs != null) {
			allFs.add(userFs);
		}
		List<QFilter> permFs = ctx.getPermFs();
		if(permFs != null) {
			allFs.addAll(permFs);
		}
		for(QFilter fs : allFs) {
			result = result == null ? fs.copy() : result.and(fs);
		}
		return result;
	}
	
	/**
	 * Turns one source block into ORM inputs. The user filter is written on big-table columns and
	 * is translated to source columns first; the block's data filter is already on source columns,
	 * so it is added only after translation. The combined filter may then be split, and each split
	 * part becomes its own OrmInput with the same select list. Returns null when the block cannot
	 * honour the user filter, and the caller then skips the block.
	 */
	private static Input[] parseInput(Set<String> bigtableFilterCols,SrcBlockConf block,ReportDataCtx ctx) {
		ctx.logInfo("==============blockInfo==============");
		ctx.logInfo(block);
		QFilter fs = null;
		QFilter userFilter = buildUserFilter(ctx,block);
		ctx.logInfo("==============userFilter==============");
		ctx.logInfo(userFilter);
		if(userFilter != null) {
			// QfilterFunction rewrites properties and values of the filter it is given, so
			// translation works on a copy.
			fs = transFs(userFilter.copy(), block);
			ctx.logInfo("==============userFilterAfterTrans==============");
			ctx.logInfo(fs);
			if(fs == null) {
				return null;
			}
		}
		QFilter dataFs = block.getDataFs();
		if(dataFs != null) {
			fs = fs == null ? dataFs : fs.and(dataFs);
		}
		String selectCols = buildSelectCols(bigtableFilterCols,block,ctx);
		List<QFilter> fsList = segmentQfilter(block.getSplitListen(), fs);
		ctx.logInfo("==============finalFilter==============");
		ctx.logInfo(fsList);
		Input[] inputs = new Input[fsList.size()];
		int len = inputs.length;
		for(int i = 0; i < len;i++) {
			inputs[i] = new OrmInput("parseInput", block.getSrcEntity() 
					,selectCols, fsList.get(i) == null ? null : fsList.get(i).toArray());
		}
		return inputs;
	}
	
	/**
	 * Copies the requested column set so that plugin edits for one block do not leak into the
	 * shared set or into other blocks. Plugins are called with the block's concrete type.
	 */
	private static Set<String> filterBlockSelectCols(Set<String> bigtableFilterCols,RptBlockConf block,ReportDataCtx ctx){
		Set<String> filterCols = new HashSet<>(bigtableFilterCols);
		ctx.logInfo("==============bigtableFilterCols==============");
		ctx.logInfo(filterCols);
		ReportConf reportConf = ctx.getReportConf();
		if(block instanceof SrcBlockConf) {
			for(IReportDataHandle plugin : reportConf.getPlugins()) {
				plugin.handleBlockDataSelectCols(filterCols, (SrcBlockConf)block, ctx);
			}
		}else if(block instanceof JoinBlockConf) {
			for(IReportDataHandle plugin : reportConf.getPlugins()) {
				plugin.handleBlockDataSelectCols(filterCols, (JoinBlockConf)block, ctx);
			}
		}
		ctx.logInfo("==============bigtableFilterColsAfterPlugin==============");
		ctx.logInfo(filterCols);
		return filterCols;
	}
	
	/**
	 * Builds an ORM select list of "fullSourceColumn repoColumn" pairs, joined by commas, for the
	 * mapped columns the block needs. For example, with {qty→"entry.fqty"} and filter {qty} the
	 * result is "entry.fqty qty". Mapped columns not in the filter set are left out, and nothing
	 * mapped gives an empty string.
	 */
	private static String buildSelectCols(Set<String> filterCols,SrcBlockConf block,ReportDataCtx ctx) {
		filterCols = filterBlockSelectCols(filterCols,block,ctx);
		Map<String,String> repoColSrcColMap = block.getRepoColFullSrcColMap();
		StringBuilder selectCols = new StringBuilder();
		int i = 0;
		for(Map.Entry<String,String> entry : repoColSrcColMap.entrySet()) {
			if(filterCols.contains(entry.getKey())) {
				if(i++ != 0) {
					selectCols.append(',');
				}
				selectCols.append(entry.getValue()).append(' ').append(entry.getKey());
			}
		}
		return selectCols.toString();
	}
	
	/**
	 * Splits a query into several filters when a split listener is set. Top-level AND parts with
	 * no nests whose property is the split key are split candidates; all other parts are ANDed
	 * into one remainder. Each split filter then gets the remainder added. Without a listener or a
	 * filter, or when handleSplitFs gives null, the original filter (possibly null) is the only
	 * element.
	 */
	private static List<QFilter> segmentQfilter(FsSplitListener listener,QFilter fs){
		List<QFilter> filterList = new ArrayList<>(1);
		if(listener == null || fs == null) {
			filterList.add(fs);
			return filterList;
		}
		QFilter notSplitFs = null;
		List<QFilter> splitFs = new ArrayList<>(1);
		QFilter[] recombineFs = fs.recombine();
		for(QFilter singleFs : recombineFs) {
			if(singleFs.getNests(true).size() == 0 
					&& singleFs.getProperty().equals(listener.getSplitKey())) {
				splitFs.add(singleFs);
			}else {
				notSplitFs = notSplitFs == null ? singleFs : notSplitFs.and(singleFs);
			}
		}
		splitFs = handleSplitFs(splitFs, listener);
		if(splitFs == null) {
			filterList.add(fs);
		}else {
			for(QFilter newFs : splitFs) {
				newFs.and(notSplitFs);
				filterList.add(newFs);
			}
		}
		return filterList;
	}

	/**
	 * One candidate with "in" is cut into several "in" filters, one per value set from the
	 * listener; its values may be an array or an Iterable, and an empty value set gives null. One
	 * candidate with any other operator leaves the result null. Two candidates are read as a date
	 * range and cut into consecutive ranges; any other count also gives null, and null makes the
	 * caller keep the unsplit filter.
	 */
	private static List<QFilter> handleSplitFs(List<QFilter> splitFs,FsSplitListener listener) {
		int size = splitFs.size();
		List<QFilter> fs = null;
		if(size == 1) {
			Set<Object> valSet = new HashSet<>();
			Object vals = splitFs.get(0).getValue();
			String cp = splitFs.get(0).getCP();
			if("in".equals(cp)) {
				if(vals.getClass().isArray()) {
					Object[] arr = (Object[])vals;
					for(Object obj : arr) {
						valSet.add(obj);
					}
				}else if(vals instanceof Iterable<?>) {
					for(Object obj : (Iterable<?>)vals) {
						valSet.add(obj);
					}
				}
				if(valSet.isEmpty()) {
					return null;
				}
				List<Set<Object>> splitResult = listener.splitIdVal(valSet);
				fs = new ArrayList<>(splitResult.size());
				for(Set<Object> newVals : splitResult) {
					fs.add(new QFilter(listener.getSplitKey(), cp, newVals));
				}
			}
		}else if(size == 2) {
			String[] cps = new String[2];
			Date[] dates = new Date[2];
			getFromTo(splitFs.get(0), cps, dates);
			getFromTo(splitFs.get(1), cps, dates);
			// Both bounds must be found as Date values: two lower bounds, for example, leave the
			// upper slot empty and disable splitting.
			if(cps[0] == null || cps[1] == null 
					|| dates[0] == null || dates[1] == null) {
				return null;
			}
			// The listener returns the boundary dates; with fewer than two, the loop adds nothing
			// and the list stays empty.
			dates = listener.splitDateFromTo(dates[0], dates[1]);
			int len = dates.length;
			fs = new ArrayList<>(len);
			// The boundary dates d0..dn become n adjacent ranges. Inner edges use ">" and "<=", so
			// no row falls in two ranges, while the outer edges keep the user's own operators. For
			// example, [d0,d1,d2] gives "cp0 d0 and <= d1" and "> d1 and cp1 d2", and [d0,d1] gives
			// "cp0 d0 and cp1 d1".
			for(int i = 0;i < len-1;i++) {
				if(i == 0) {
					fs.add(new QFilter(listener.getSplitKey(), cps[0], dates[i])
							.and(listener.getSplitKey(), i == len-2 ? cps[1] : "<=", dates[i + 1]));
				}else if(i == len-2) {
					fs.add(new QFilter(listener.getSplitKey(), ">", dates[i])
							.and(listener.getSplitKey(), cps[1], dates[i + 1]));
				}else {
					fs.add(new QFilter(listener.getSplitKey(), ">", dates[i])
							.and(listener.getSplitKey(), "<=", dates[i + 1]));
				}
			}
		}
		return fs;
	}

	/**
	 * Records a Date condition as the range's lower bound (">" or ">=", slot 0) or upper bound
	 * ("<" or "<=", slot 1), keeping its operator. Other operators and non-Date values are
	 * ignored, and a second bound in the same direction overwrites the first.
	 */
	private static void getFromTo(QFilter fs, String[] cps,Date[] dates) {
		String cp = fs.getCP();
		Object val = fs.getValue();
		if(val instanceof Date) {
			if(">".equals(cp) || ">=".equals(cp)) {
				cps[0] = cp;
				dates[0] = (Date)val;
			}else if("<".equals(cp) || "<=".equals(cp)) {
				cps[1] = cp;
				dates[1] = (Date)val;
			}
		}
	}
	
	/** 过滤条件字段翻译，表达式条件判断两边是否都翻译成功 */
	private static QFilter transFs(QFilter fs,RptBlockConf block) {
		QfilterFunction func = new QfilterFunction(block);
		QFilter finalFs = fs.trans(func);
		// Null comes back only when the block does not allow unmatched columns and at least one
		// condition named a column with neither a mapping nor a default; otherwise such conditions
		// have already been turned into always-true terms.
		return !block.isAllowNotMatch() && func.notMatchCol ? null : finalFs;
	}
	
	/** 查询 */
	public static void doAlgoXJob(ReportDataCtx ctx, IOutputHandle outHandle) {
		if(outHandle == null) {
			throw new KDBizException("ReportDataHandle.doAlgoXJob : IOutputHandle can not be null");
		}
		QueryType type = ctx.getQueryType();
		if(QueryType.RPT_EXPORT == type) {
			ctx.setDataLimit(ctx.getGlobalParam().getExportLimit());
		}else if(QueryType.RPT_QUERY == type) {
			ctx.setDataLimit(ctx.getGlobalParam().getQueryLimit());
		}
		try (QueryApply query = new QueryApply();){
			int apply = query.apply(ctx);
			if(apply == 0) {
				//允许处理
				doAlgoXJobAfterApply(ctx,outHandle,type);
			}else if(apply == 1) {
				//该报表有重复的查询正在处理,请稍后再试
				throw new KDBizException(ResManager.loadKDString("正在查询处理中，请稍后再试。", 
						"ReportDataHandle_7","mpscmm-mscommon-report",
						new Object[] {}));
			}else if(apply == 2) {
				//该报表当前所有用户查询的频次超过了并发上限
				throw new KDBizException(ResManager.loadKDString("当前报表同一时刻所有用户查询频次超过并发上限值{0}，为保障系统稳定，请稍后再试。", 
						"ReportDataHandle_8","mpscmm-mscommon-report",
						new Object[] {ctx.getReportConf().getReqLimit()}));
			}else if(apply == 3) {
				//所有报表查询的频次超过了全局并发上限
				throw new KDBizException(ResManager.loadKDString("同一时刻所有用户查询频次超过并发上限值{0}，为保障系统稳定，请稍后再试。", 
						"ReportDataHandle_5","mpscmm-mscommon-report",
						new Object[] { ctx.getGlobalParam().getRequestLimit()}));
			}
		}
	}
	
	/** 获取按大表字段对齐的列 */
	private static List<Field> getAlinedCols(ReportDataCtx ctx, Set<String> filterCols) {
		ReportConf conf = ctx.getReportConf();
		List<BigTableColConf> colConfs = conf.getBigTableColConf();
		int size = colConfs.size();
		List<Field> fields = new ArrayList<>(size);
		if(ctx.isShowBlockEntity() || filterCols.contains("block_entity")) {
			fields.add(new Field("block_entity", DataType.StringType));
		}
		for(BigTableColConf colConf : colConfs) {
			if(filterCols.contains(colConf.getCol())) {
				fields.add(new Field(colConf.getCol(), colConf.getDataType()));
			}
		}
		return fields;
	}

	
	/** 构造返回字段，只要返回 显示分组列，显示数量列，还有钩子组件中使用到的字段。 */
	private static Set<String> buildAlineColFilter(ReportDataCtx ctx) {
		Set<String> filterCols = new HashSet<>(32);
		filterCols.addAll(ctx.getShowKeyCols());
		filterCols.addAll(ctx.getShowQtyCols());
		ctx.logInfo("==============bigtableCols==============");
		ctx.logInfo(filterCols);
		ReportConf reportConf = ctx.getReportConf();
		for(IReportDataHandle plugin : reportConf.getPlugins()) {
			// Plugins may add or remove columns in the shared set; the result drives both the
			// select lists and the aligned schema.
			plugin.handleBigtableCols(filterCols, ctx);
		}
		ctx.logInfo("==============bigtableColsAfterPlugin==============");
		ctx.logInfo(filterCols);
		return filterCols;
	}
	
	/** 获取无数据的数据源 */
	private static Input getEmptyInput(List<Field> fields) {
		return new CollectionInput(new RowMeta(fields.toArray(new Field[0])), Collections.emptyList());
	}
	
	/** 按大表字段对齐字段 */
	private static DataSetX alineCols(DataSetX blockData,String asSrcEntity,List<Field> alinedCols) {
		RowMeta rowMeta = blockData.getRowMeta();
		Set<String> dataCols = ReportUtil.getDataCols(rowMeta);
		List<String> tbCols = new ArrayList<>(alinedCols.size());
		List<Field> addFields = new ArrayList<>();
		List<Object> addVals = new ArrayList<>();
		String name = null;
		for(Field field : alinedCols) {
			name = field.getName();
			if(dataCols.contains(name)) {
				// Changes the type on the block's row meta in place, so the block and the aligned
				// schema agree before the union.
				rowMeta.getField(name).setDataType(field.getDataType());
			}else {
				addFields.add(field);
				addVals.add("block_entity".equals(name) ? asSrcEntity 
						: TransformUtil.getDefVal(field.getDataType()));
			}
			tbCols.add(name);
		}
		if(!addFields.isEmpty()) {
			blockData = blockData.addFields(addFields.toArray(new Field[0]), addVals.toArray());	
		}
		return blockData.select(tbCols.toArray(new String[0]));
	}
	
	/** 查询加载数据到内存 */
	public static DataSet queryDataSet(ReportDataCtx ctx) {
		DynamicObject queryLog = initLog(ctx);
		try {
			DataSetOutputHandle handle = new DataSetOutputHandle();
			doAlgoXJob(ctx, handle);
			DataSet result = ctx.getCurrentJob().readDataSet(handle.getOutId());
			result = transformResult(result, ctx);
			buildLog(queryLog, ctx);
			return result;
		}catch(Throwable e) {
			if(queryLog != null) {
				queryLog.set("result", "0");
			}
			throw e;
		}finally {
			saveLog(queryLog);
		}
	}
	
	/**
	 * Raises the message used when an expression condition cannot be turned into a source-column
	 * condition.
	 */
	private static void throwCannotParse(QFilter singleFs) {
		throw new KDBizException(ResManager.loadKDString("表达式条件“{0}”无法转译为数据源条件，请尝试输入其他条件。", 
				"ReportDataHandle_4","mpscmm-mscommon-report",
				new Object[] {singleFs}));
	}
	
	/**
	 * Creates the query log record with user, start time, trace id, report and configuration id.
	 * Any failure is logged and gives null, which saveLog and the error path in queryDataSet
	 * accept.
	 */
	private static DynamicObject initLog(ReportDataCtx ctx) {
		try {
			DynamicObject queryLog = BusinessDataServiceHelper.newDynamicObject("scmc_rpt_query_log");
			queryLog.set("creater", RequestContext.getOrCreate().getCurrUserId());
			queryLog.set("start", new Date());
			queryLog.set("traceid", TraceIdUtil.getCurrentTraceIdString());
			queryLog.set("rpt", ctx.getReportEntity());
			queryLog.set("rptconf", ctx.getReportConf().getId());
			return queryLog;
		}catch(Throwable e) {
			LOG.error(e);
		}
		return null;
	}
	
	/**
	 * Marks the record as successful and stores a row count taken from the "bos" application cache
	 * under the job message key plus "_count". The count stays -1 when there is no key (no row
	 * limit was applied) or no cached value; errors here are logged, not thrown.
	 */
	private static void buildLog(DynamicObject queryLog,ReportDataCtx ctx) {
		try {
			queryLog.set("result", "1");
			int count = -1;
			String jobMsgKey = ctx.getJobMsgKey();
			if(StringUtils.isNotBlank(jobMsgKey)) {
				IAppCache cache = AppCache.get("bos");
				Integer val = cache.get(jobMsgKey + "_count", Integer.class);
				if(val != null) {
					count = val;
				}
			}
			queryLog.set("rowcount", count);
		}catch(Throwable e) {
			LOG.error(e);
		}
	}
	
	/**
	 * Stores the elapsed milliseconds since "start" and saves the record in a new transaction, so
	 * the log is written on its own, apart from any surrounding transaction. A null record is
	 * skipped, and errors are logged only.
	 */
	private static void saveLog(DynamicObject queryLog) {
		try {
			if(queryLog != null) {
				Date start = queryLog.getDate("start");
				queryLog.set("usetime",System.currentTimeMillis() - start.getTime());
				try(TXHandle tx = TX.requiresNew("ReportDataHandle.saveLog");){
					SaveServiceHelper.save(new DynamicObject[] {queryLog});
				}
			}
		}catch(Throwable e) {
			LOG.error(e);
		}
	}

	/**
	 * Runs the query inside an AlgoX session. The session is stored on the context before setupCtx
	 * so plugins can use it, and the column set and aligned fields are computed after setupCtx so
	 * plugin changes to the context count. Source blocks come first, then join blocks, then the
	 * union is transformed, optionally limited, sent to the output and committed with the
	 * configured timeout in minutes.
	 */
	private static void doAlgoXJobAfterApply(ReportDataCtx ctx, IOutputHandle outHandle,QueryType type) {
		String jobName = "report_" + ctx.getReportEntity();
		JobSession job = AlgoX.createSession(jobName);
		ctx.setCurrentJob(job);
		setupCtx(ctx);
		ctx.logInfo("==============setupCtx==============");
		ctx.logInfo(ctx);
		ReportConf reportConf = ctx.getReportConf();
		List<SrcBlockConf> blockConfs = reportConf.getSrcBlockConf();
		blockConfs = blockConfs == null ? Collections.emptyList() : blockConfs;
		DataSetX allData = null;
		DataSetX blockData = null;
		Input[] inputs = null;
		Set<String> bigtableFilterCols = buildAlineColFilter(ctx);
		List<Field> alinedCols = getAlinedCols(ctx,bigtableFilterCols);
		Map<String,Field> tbColsMap = getFieldMap(alinedCols);
		ctx.logInfo("==============alinedCols==============");
		ctx.logInfo(alinedCols);
		boolean autoBool2Str = ctx.isAutoBool2Str();
		ctx.logInfo("==============for SrcBlockConf ==============");
		for(SrcBlockConf blockConf : blockConfs) {
			if(!blockConf.isEnbale()) {
				continue;
			}
			inputs = parseInput(bigtableFilterCols,blockConf,ctx);
			if(inputs == null) {
				continue;
			}
			blockData = job.fromInput(inputs);
			if(autoBool2Str) {
				// The Bool2Str transform is appended to the block's own transform list, so it runs
				// as part of transFormBlockData just below.
				handleBool2Str(blockData.getRowMeta(),blockConf,tbColsMap);
			}
			blockData = transFormBlockData(blockData,blockConf,ctx);
			blockData = alineCols(blockData,blockConf.getSrcEntity(),alinedCols);
			// The first usable block starts the union; later blocks are unioned onto it, which
			// relies on alineCols giving all of them the same columns.
			allData = allData == null ? blockData : allData.union(blockData);
		}

		//重新构建连接表的字段,根据显示的分组列和显示的数量列重构数据
		reBuildQueryBlockCols(ctx, bigtableFilterCols);
		List<JoinBlockConf> queryBlocks = reportConf.getJoinBlockConf();
		ctx.logInfo("==============for JoinBlockConf ==============");
		for(JoinBlockConf queryBlock : queryBlocks) {
			if(!queryBlock.isEnbale()) {
				continue;
			}
			blockData = buildDataSetX(queryBlock, ctx);
			if(blockData != null) {
				if(autoBool2Str) {
					handleBool2Str(blockData.getRowMeta(),queryBlock, tbColsMap);
				}
				blockData = transFormBlockData(blockData, queryBlock, ctx);
				blockData = alineCols(blockData,queryBlock.getSrcEntity(), alinedCols);
				allData = allData == null ? blockData : allData.union(blockData);	
			}
		}        
		
		if(allData == null) {
			// With no usable block at all, the output still gets an empty dataset with the aligned
			// columns.
			allData = job.fromInput(getEmptyInput(alinedCols));
		}
		
		allData = transformDataX(allData, ctx);
		RowMeta rowMeta = allData.getRowMeta();
		
		int dataLimit = ctx.getDataLimit();
		if(dataLimit > 0) {
			// A globally unique id makes the message key unique per run; the limiting function
			// gets this key, and buildLog reads the row count back under it.
			String msgKey = jobName + DB.genGlobalLongId();
			ctx.setJobMsgKey(msgKey); 
			allData = allData.reduceGroup(new LimitDataCount(rowMeta, dataLimit, msgKey));
		}
		Output output = outHandle.handle(allData);
		allData.output(output);
		job.commit(reportConf.getTimeOut(), TimeUnit.MINUTES);
	}
	
	/** 获取连接表查询字段 */
	private static void reBuildQueryBlockCols(ReportDataCtx ctx,Set<String> bigtableFilterCols) {
		List<JoinBlockConf> queryBlocks = ctx.getReportConf().getJoinBlockConf();
		Set<String> filterCols = null;
		for(JoinBlockConf queryBlock : queryBlocks) {
			filterCols = filterBlockSelectCols(bigtableFilterCols,queryBlock,ctx);
			reBuildQueryBlockCols(queryBlock,filterCols);
		}
	}
	
	/**
	 * Inverts the block's repo-to-source map for the wanted columns, then keeps in each entity
	 * only the select columns whose final name maps back to a wanted repo column, tagging each
	 * with that repo column. For example, wanted {qty} and map {qty→"fqty"} keep only the alias
	 * whose final column is "fqty", with repo column qty. The entity lists are replaced in place.
	 */
	private static void reBuildQueryBlockCols(JoinBlockConf queryBlock,Set<String> filterCols) {
		Map<String,String> repoColSrcColMap = queryBlock.getRepoColSrcColMap();
		Map<String,String> srcColRepoColMap = new HashMap<>(repoColSrcColMap.size());
		for(String repoCol : filterCols) {
			srcColRepoColMap.put(repoColSrcColMap.get(repoCol), repoCol);
		}
	   
		List<EntityInfo> entityInfos = queryBlock.getEntityInfos();
		List<ColAlias> colAliasList = null;
		List<ColAlias> newColAliasList = null;
		String repoCol = null;
		for(EntityInfo entityInfo : entityInfos) {
			colAliasList = entityInfo.getSelectCols();
			newColAliasList = new ArrayList<>(colAliasList.size());
			for(ColAlias colAlias  : colAliasList) {
				repoCol = srcColRepoColMap.get(colAlias.getFinalCol());
				if(repoCol != null) {
					colAlias.setRepoCol(repoCol);
					newColAliasList.add(colAlias);
				}
			}
			entityInfo.setSelectCols(newColAliasList);
		}
	}
	
	/**
	 * Combines the user filter with the block's data filter, splits the result into its top-level
	 * AND parts and groups them by the entity alias each part refers to. Each group is ANDed,
	 * starting from a copy of its first part, into one filter per alias. With no filter at all,
	 * the map is empty.
	 */
	private static Map<String,QFilter> buildEntityFs(JoinBlockConf queryBlock,ReportDataCtx ctx) {
		QFilter userFilter = buildUserFilter(ctx, queryBlock);
		QFilter dataFs = queryBlock.getDataFs();
		if(dataFs != null) {
			userFilter = userFilter == null ? dataFs : userFilter.and(dataFs);
		}
		Map<String,String> colEntityMap = queryBlock.getColEntityMap();
		Map<String, List<QFilter>> entityFilters = new HashMap<>();
		if(userFilter != null) {
			QFilter[] fss = userFilter.recombine();
			groupFsEntity(fss,entityFilters, colEntityMap);
		}
		Map<String,QFilter> resultFs = new HashMap<>(entityFilters.size());
		String key = null;
		for(Map.Entry<String, List<QFilter>> entry : entityFilters.entrySet()) {
			key = entry.getKey();
			QFilter tempFs = null;
			for(QFilter fsItem : entry.getValue()) {
				tempFs = tempFs == null ? fsItem.copy() : tempFs.and(fsItem);
			}
			resultFs.put(key, tempFs);
		}
		return resultFs;
	}
	
	/**
	 * Appends each top-level part to the list of its entity alias, creating the list on first use.
	 */
	private static void groupFsEntity(QFilter[] fss,Map<String, List<QFilter>> entityFilters
			, Map<String, String> colEntityMap) {
		if(fss == null) {
			return;
		}
		String entity = null;
		List<QFilter> groupFs = null;
		for(QFilter fs : fss) {
			entity = parseFsEntity(fs, colEntityMap);
			groupFs = entityFilters.get(entity);
			if(groupFs == null) {
				groupFs = new ArrayList<>(8);
				entityFilters.put(entity, groupFs);
			}
			groupFs.add(fs);
		}
	}
	
	/**
	 * Raises the message used when one condition refers to columns of two different entities.
	 */
	private static void throwNotSameEntity(QFilter singleFs) {
		throw new KDBizException(ResManager.loadKDString("查询条件不能跨实体，请核对过滤条件正确性fs={0}", 
				"ReportDataHandle_6","mpscmm-mscommon-report",
				new Object[] {singleFs}));
	}
	
	/**
	 * Filter translation function that replaces big-table column names with full source column
	 * paths; only the first segment of a dotted name is mapped. A column without a mapping but
	 * with a default is evaluated against that default and becomes a constant true or false term,
	 * and a column with neither becomes an always-true term and sets notMatchCol.
	 */
	private static class QfilterFunction implements Function<QFilter, QFilter>{
		
		/**
		 * Big-table column to full source path, and the block's typed defaults; notMatchCol is
		 * read by transFs after translation.
		 */
		Map<String,String> colMap = null;
		Map<String,Object> defValMap = null;
		boolean notMatchCol = false;
		private QFilterEval evalor;
		public QfilterFunction(RptBlockConf conf) {
			colMap = conf.getRepoColFullSrcColMap();
			defValMap = conf.getDefVals();
			evalor = new QFilterEval(defValMap);
		}

		@Override
		public QFilter apply(QFilter f) {
			String repoCol = f.getProperty();
			String[] splitCols = repoCol.split("\\.");
			String srcCol = colMap.get(splitCols[0]);
			if(srcCol == null) {
				if(defValMap.containsKey(splitCols[0])) {
					// Evaluates a fresh copy of the condition against the default values, then
					// returns "1 = 1" when it matches and "1 = 2" when it does not.
					boolean defMatch = new QFilter(f.getProperty(),f.getCP(),f.getValue()).eval(evalor);
					return new QFilter("1", "=", defMatch ? 1 : 2);
				}
				notMatchCol = true;
				return new QFilter("1", "=", 1);
			}
			// For example "material.number" with material mapped to "entry.mat" becomes
			// "entry.mat.number".
			splitCols[0] = srcCol;
			// An expression value names another column, so it is mapped the same way and fails
			// loudly if it is not a String or has no mapping.
			if(f.isExpressValue()) {
				Object val = f.getValue();
				if(! (val instanceof String)) {
					throw new KDBizException(ResManager.loadKDString("表达式条件“{0}”无法转译为数据源条件，请尝试输入其他条件。", 
							"ReportDataHandle_4","mpscmm-mscommon-report",
							new Object[] {f}));
				}
				String[] splitValCols = ((String)val).split("\\.");
				String valCol = colMap.get(splitValCols[0]);
				if(valCol == null) {
					throw new KDBizException(ResManager.loadKDString("表达式条件“{0}”无法转译为数据源条件，字段“{1}”没有映射。", 
							"ReportDataHandle_3","mpscmm-mscommon-report",
							new Object[] {f,splitValCols[0]}));
				}
				splitValCols[0] = valCol;
				f.__setValue(String.join(".", splitValCols));
			}
			f.__setProperty(String.join(".", splitCols));
			Object value = f.getValue();
			// A multi base-data value carries its own column name, so it is rebuilt with the new
			// source column to stay in step with the property.
			if(value instanceof MultiBaseDataFilterValue) {
				MultiBaseDataFilterValue oldValue = (MultiBaseDataFilterValue) value;
				MultiBaseDataFilterValue v = new MultiBaseDataFilterValue(oldValue.getBaseDataName(),
						splitCols[0],oldValue.getValue());
				f.__setValue(v);
			}
			return f;
		}
		
	}
	
	/**
	 * Takes the entity of the condition itself and requires every "or" nest to resolve to the same
	 * entity, because an OR cannot be pushed into one entity's query when its branches span
	 * entities. "and" nests are not checked here.
	 */
	private static String parseFsEntity(QFilter fs, Map<String, String> colEntityMap) {
		String entity = parseSingleFsEntity(fs,colEntityMap);
		List<QFilter.QFilterNest> nests = fs.getNests(true);
		for(QFilter.QFilterNest nest : nests) {
			String op = nest.getOp();
			if("or".equalsIgnoreCase(op)) {
				if(!entity.equals(parseSingleFsEntity(nest.getFilter(), colEntityMap))) {
					throwNotSameEntity(fs);
				}
			}
		}
		return entity;
	}

	/**
	 * Resolves a condition's entity alias from the first segment of its column; unmapped columns
	 * count as "t1". For an expression value, a mapped value column must be in the same entity or
	 * the call throws, while an unmapped value column is not compared.
	 */
	private static String parseSingleFsEntity(QFilter singleFs,Map<String,String> colEntityMap) {
		String repoCol = singleFs.getProperty();
		String col = repoCol.split("\\.")[0];
		String entity = colEntityMap.get(col);
		if(entity == null) {
			entity = "t1";
		}
		if(singleFs.isExpressValue()) {
			Object val = singleFs.getValue();
			if(! (val instanceof String)) {
				throwCannotParse(singleFs);
			}
			String valCol = ((String)val).split("\\.")[0];
			String valEntity = colEntityMap.get(valCol);
			if(valEntity == null) {
				valEntity = "t1";
			}else if(!entity.equals(valEntity)) {
				throwNotSameEntity(singleFs);
			}
		}
		return entity;
	}
	
	
	/**
	 * Chooses how a join block is loaded: LOAD_NO_FS builds the join inside the AlgoX job, while
	 * LOAD_SUP_QUERY and every other load type use the filter-driven path.
	 */
	private static DataSetX buildDataSetX(JoinBlockConf queryBlock,ReportDataCtx ctx) {
	   	String loadType = queryBlock.getLoadType();
	   	if(JoinBlockConf.LOAD_NO_FS.equals(loadType)) {
	   		return buildDataSetXByNoFs(queryBlock, ctx);
	   	}else if(JoinBlockConf.LOAD_SUP_QUERY.equals(loadType)){
	   		return buildDataSetXBySupQuery(queryBlock, ctx);
	   	}
	   	return buildDataSetXByUseFs(queryBlock, ctx);
	}
	
	/**
	 * Loads each entity as a local DataSet with its own translated filter; non-main entities also
	 * get their on-filter. buildDataSet and buildPushVals run for each entity before the next
	 * entity's filter is built. The datasets are then joined in list order onto the first entity,
	 * renamed to repo columns and wrapped as a job input. A block that cannot honour its filter,
	 * or has no entities, gives null and is skipped.
	 */
	private static DataSetX buildDataSetXByUseFs(JoinBlockConf queryBlock,ReportDataCtx ctx) {
		List<EntityInfo> entityInfos = queryBlock.getEntityInfos();
		if(entityInfos.isEmpty()) {
			return null;
		}
		Map<String,QFilter> entityFs = buildEntityFs(queryBlock, ctx);
		for(EntityInfo entityInfo : entityInfos) {
			QFilter fs = entityFs.get(entityInfo.getAlias());
			if(fs != null) {
				fs = transFs(fs, queryBlock);
				if(fs == null) {
					return null;
				}
            }
			if(!entityInfo.isMainEntity()) {
				QFilter onFs = entityInfo.buildOnFilter();
				if(fs == null) {
					fs = onFs;
				}else if(onFs != null) {
					fs = fs.and(onFs);
				}
			}
			entityInfo.buildDataSet(fs);
			entityInfo.buildPushVals();
		}
        DataSet mainData = null;
        JoinDataSet joinData = null;
        EntityInfo entityInfo = null;
        int len = entityInfos.size();
		for(int i = 0;i < len;i++) {
			entityInfo = entityInfos.get(i);
			if(i == 0) {
				mainData = entityInfo.getData();
			}else {
				// Each join pairs the alias of the joined-to entity's column with the alias of
				// this entity's column, position by position, and keeps every column of both
				// sides.
				joinData = mainData.join(entityInfo.getData(), entityInfo.buildJoinType());
				int jLen = entityInfo.getEntityOnCols().size();
				for(int j = 0;j < jLen;j++) {
					joinData = joinData.on(entityInfo.getJoinEntity().getColAs().get(entityInfo.getOtherEntityOnCols().get(j))
							, entityInfo.getColAs().get(entityInfo.getEntityOnCols().get(j)));
				}
				String[] leftCols = mainData.getRowMeta().getFieldNames();
				String[] rightCols = entityInfo.getData().getRowMeta().getFieldNames();
				mainData = joinData.select(leftCols, rightCols).finish();
			}
		}
		if(mainData != null) {
			// The final select keeps only the trimmed columns and renames each alias to its repo
			// column.
			String[] finalSelectCols = buildfinalSelectCols(queryBlock);
			mainData = mainData.select(finalSelectCols);
		}
		JobSession job = ctx.getCurrentJob();
		return job.fromInput(new DataSetInput(mainData));
	}
	
	private static DataSetX buildDataSetXBySupQuery(JoinBlockConf queryBlock,ReportDataCtx ctx) {
		return buildDataSetXByUseFs(queryBlock, ctx);
	}
	
	/**
	 * Builds the same join as buildDataSetXByUseFs, but inside the AlgoX job from each entity's
	 * input and without adding on-filters. LEFT and FULL join types map to leftJoin and fullJoin,
	 * and any other type to an inner join. Columns are renamed afterwards by AsNameFunc instead of
	 * a select.
	 */
	private static DataSetX buildDataSetXByNoFs(JoinBlockConf queryBlock,ReportDataCtx ctx) {
		List<EntityInfo> entityInfos = queryBlock.getEntityInfos();
		if(entityInfos.isEmpty()) {
			return null;
		}
		Map<String, QFilter> entityFs = buildEntityFs(queryBlock, ctx);
		JobSession job = ctx.getCurrentJob();
		DataSetX dataX = null;
		DataSetX rightDataX = null;
		JoinDataSetX joinDataX = null;
		EntityInfo entityInfo = null;
		int len = entityInfos.size();
		for(int i = 0;i < len;i++) {
			entityInfo = entityInfos.get(i);
			QFilter fs = entityFs.get(entityInfo.getAlias());
			if(fs != null) {
				fs = transFs(fs, queryBlock);
				if(fs == null) {
					return null;
				}
			}
			if(i == 0) {
				dataX = job.fromInput(entityInfo.buildInput(fs));
			}else {
				rightDataX = job.fromInput(entityInfo.buildInput(fs));
				JoinType type = entityInfo.buildJoinType();
				if(type == JoinType.LEFT) {
					joinDataX = dataX.leftJoin(rightDataX);
				}else if(type == JoinType.FULL){
					joinDataX = dataX.fullJoin(rightDataX);
				}else {
					joinDataX = dataX.join(rightDataX);
				}
				int jLen = entityInfo.getEntityOnCols().size();
				for(int j = 0;j < jLen;j++) {
					joinDataX = joinDataX.on(entityInfo.getJoinEntity().getColAs().get(entityInfo.getOtherEntityOnCols().get(j))
							, entityInfo.getColAs().get(entityInfo.getEntityOnCols().get(j)));
				}
				String[] leftCols = dataX.getRowMeta().getFieldNames();
				String[] rightCols = rightDataX.getRowMeta().getFieldNames();
				dataX = joinDataX.select(leftCols, rightCols);
			}
		}
		if(dataX != null) {
			dataX = dataX.map(new AsNameFunc(dataX.getRowMeta(), rebuildAsName(queryBlock)));
		}
		return dataX;
	}
	
	/**
	 * Maps each kept column's alias to its repo column, across all entities of the block.
	 */
	private static Map<String,String> rebuildAsName(JoinBlockConf queryBlock){
		List<EntityInfo> entityInfos = queryBlock.getEntityInfos();
		Map<String,String> result = new HashMap<>(entityInfos.size() * 20);
		for(EntityInfo entityInfo : entityInfos) {
			for(ColAlias col : entityInfo.getSelectCols()) {
				result.put(entityInfo.getColAs().get(col.getCol()), col.getRepoCol());
			}
		}
		return result;
	}
	
	/**
	 * Builds "alias repoColumn" select items for every kept column, for example "t2_f3 qty" when
	 * alias t2_f3 carries repo column qty.
	 */
	private static String[] buildfinalSelectCols(JoinBlockConf queryBlock) {
		List<EntityInfo> entityInfos = queryBlock.getEntityInfos();
		List<String> result = new ArrayList<>(entityInfos.size() * 20);
		for(EntityInfo entityInfo : entityInfos) {
			for(ColAlias col : entityInfo.getSelectCols()) {
				result.add(entityInfo.getColAs().get(col.getCol()) + " " + col.getRepoCol());
			}
		}
		return result.toArray(new String[0]);
	}
	
	/**
	 * Finds columns that arrive as boolean but whose big-table column is a string, and appends one
	 * Bool2StrTransform for them to the block's transform list. Nothing is added when no column
	 * qualifies.
	 */
	private static void handleBool2Str(RowMeta rowMeta,RptBlockConf blockConf,Map<String,Field> fieldMap) {
		Field[] fields = rowMeta.getFields();
		Set<String> bool2StrCol = new HashSet<>(8);
		String name = null;
		Field tbCol = null;
		for(Field field : fields) {
			name = field.getName();
			tbCol = fieldMap.get(name);
			if(tbCol != null 
					&& DataType.StringType.equals(tbCol.getDataType())
					&& DataType.BooleanType.equals(field.getDataType())) {
				bool2StrCol.add(name);	
			}
		}
		if(!bool2StrCol.isEmpty()) {
			blockConf.getDataTransform().add(new Bool2StrTransform(bool2StrCol));
		}
	}
	
	/**
	 * Indexes the aligned fields by name; a later field with a duplicate name replaces the earlier
	 * one.
	 */
	private static final Map<String, Field> getFieldMap(List<Field> fs) {
		Map<String, Field> fMap = new HashMap<>(32);
		for (Field f : fs) {
			fMap.put(f.getName(), f);
		}
		return fMap;
	}
	
	/**
	 * Lets each plugin add in-memory transforms, in plugin order, and applies them in collection
	 * order to the dataset read from the finished job.
	 */
	private static DataSet transformResult(DataSet result,ReportDataCtx ctx) {
		List<IReportDataHandle> plugins = ctx.getReportConf().getPlugins();
		List<IDataTransform> transCollector = new ArrayList<>(3);
		for(IReportDataHandle plugin : plugins) {
			plugin.transformResult(transCollector, ctx);
		}
		ctx.logInfo("==============transformResult==============");
		ctx.logInfo(transCollector);
		for(IDataTransform transform : transCollector) {
			result = transform.doTransform(result);
		}
		return result;
	}
	
	/**
	 * Gives every plugin the context first, then lets each plugin edit the source and join block
	 * lists. filterBlock hands back the same list, so these edits change the configuration's own
	 * block lists.
	 */
	private static void setupCtx(ReportDataCtx ctx) {
		ReportConf reportConf = ctx.getReportConf();
		for(IReportDataHandle plugin : reportConf.getPlugins()) {
			plugin.setupCtx(ctx);
		}
		List<SrcBlockConf> srcBlockConfs = reportConf.getSrcBlockConf();
		List<JoinBlockConf> joinBlockConfs = reportConf.getJoinBlockConf();
		srcBlockConfs = filterBlock(srcBlockConfs);
		for(IReportDataHandle plugin : reportConf.getPlugins()) {
			plugin.modifyBlocks(srcBlockConfs, ctx);
			plugin.modifyJoinBlocks(joinBlockConfs, ctx);
		}
	}
	
	/**
	 * Only when default sums are on, replaces the sum plans with up to two: plan "1" totals by the
	 * sum key columns when any are set, and plan "2" has no key columns and is added when the
	 * total quantity is shown; it carries the "asynQueryKey" parameter. With neither, the plans
	 * become an empty list.
	 */
	private static void buildDefSumPlans(ReportDataCtx ctx) {
		if(ctx.isUseDefSum()) {
			List<RowSumPlan> plans = new ArrayList<>(2);
			Set<String> sumKeyCols4Count = ctx.getSumKeyCols4Count();
			if(sumKeyCols4Count != null && sumKeyCols4Count.size() > 0){
				plans.add(new RowSumPlan("1", sumKeyCols4Count,ctx.getSumQtyCols4Count()));
			}
			if(ctx.isShowTotalQty()){
				RowSumPlan rowSumPlan = new RowSumPlan("2", null, ctx.getSumQtyCols4Count());
				rowSumPlan.setAsynQueryKey((String)ctx.getParam("asynQueryKey"));
				plans.add(rowSumPlan);
			}
			ctx.setSumPlans(plans);
		}
	}
	
	/**
	 * Runs three transform stages on the union. First come the plugin after-union transforms; then
	 * the default group plan and beforeGroupData, after which the group transform runs ahead of
	 * the plugin after-group transforms. Last come the default sum plans and beforeAddSumRow,
	 * after which the sum-row transform runs ahead of the plugin after-sum transforms. The plans
	 * are built just before their hooks, so plugins can still change them.
	 */
	private static DataSetX transformDataX(DataSetX allData,ReportDataCtx ctx) {
		List<IReportDataHandle> plugins = ctx.getReportConf().getPlugins();
		List<IDataXTransform> transCollector = new ArrayList<>(3);
		for(IReportDataHandle plugin : plugins) {
			plugin.transFormAfterUnion(transCollector, ctx);
		}
		ctx.logInfo("==============transFormAfterUnion===============");
		ctx.logInfo(transCollector);
		
		allData = doMR(allData, transCollector);
		buildDefGroupPlan(ctx);
		//分组前的钩子处理
		for(IReportDataHandle plugin : plugins) {
			plugin.beforeGroupData(ctx);
		}
		
		// The previous stage's transforms were already applied by doMR, so the collector must be
		// emptied before it is reused.
		transCollector.clear();
		GroupPlan groupPlan = ctx.getGroupPlan();
		if(groupPlan != null) {
			transCollector.add(new GroupTransform(groupPlan));
		}
		for(IReportDataHandle plugin : plugins) {
			plugin.transFormAfterGroup(transCollector, ctx);
		}
		ctx.logInfo("==============transFormAfterGroup==============");
		ctx.logInfo(transCollector);
		
		allData = doMR(allData, transCollector);
		//构建默认的行总计策略
		buildDefSumPlans(ctx);
		for(IReportDataHandle plugin : plugins) {
			plugin.beforeAddSumRow(ctx);
		}
		
		transCollector.clear();
		List<RowSumPlan> sumPlans = ctx.getSumPlans();
		if(sumPlans != null && sumPlans.size() > 0) {
			transCollector.add(new RowSumTransform(sumPlans));
		}
		for(IReportDataHandle plugin : plugins) {
			plugin.transFormAfterAddSumRow(transCollector, ctx);
		}
		
		ctx.logInfo("==============transFormAfterAddSumRow==============");
		ctx.logInfo(transCollector);
		
		allData = doMR(allData, transCollector);
		
		return allData;
	}
	
	/**
	 * Only when default grouping is on, groups by the shown key columns, plus "block_entity" when
	 * shown, and sums the shown quantity columns. The lists are copied, so adding "block_entity"
	 * does not change the context's key columns.
	 */
	private static void buildDefGroupPlan(ReportDataCtx ctx) {
		if(ctx.isUseDefGroup()) {
			List<String> showKeyCols = new ArrayList<>(ctx.getShowKeyCols());
			if(ctx.isShowBlockEntity()) {
				showKeyCols.add("block_entity");
			}
			List<String> qtyCols = new ArrayList<>(ctx.getShowQtyCols());
			ctx.setGroupPlans(new GroupPlan(showKeyCols, qtyCols));
		}
	}
	
	private static List<SrcBlockConf> filterBlock(List<SrcBlockConf> blockConfs) {
		// Gives back the same list object unchanged.
		return blockConfs;
	}
	
	/** 数据预处理（添加缺省字段，执行数据块的数据转换） */
	private static DataSetX transFormBlockData(DataSetX blockData,RptBlockConf blockConf,ReportDataCtx ctx) {
		// Defaults are added before the block's transforms run, so those transforms can already
		// read the default columns.
		blockData = addDefVal4BlockData(blockData,blockConf,ctx);
		List<IDataXTransform> transforms = blockConf.getDataTransform();
		return doMR(blockData, transforms);
	}
	
	/**
	 * Adds each default value as a constant column typed like its big-table column. The arrays are
	 * sized for all defaults and then trimmed to the count actually added; for example, defaults
	 * {qty, foo} where foo is not a big-table column give i = 1, so one field is added. With no
	 * defaults the block is returned unchanged.
	 */
	private static DataSetX addDefVal4BlockData(DataSetX blockData,RptBlockConf blockConf,ReportDataCtx ctx) {
		Map<String,Object> defVals = blockConf.getDefVals();
		if(defVals == null || defVals.isEmpty()) {
			return blockData;
		}
		Field[] fields = new Field[defVals.size()];
		Object[] vals = new Object[defVals.size()];
		List<BigTableColConf> bigTableColConfs = ctx.getReportConf().getBigTableColConf();
		int i = 0;
		String col = null;
		DataType type = null;
		// Default fields are added in big-table column order, each with that column's type. Defaults
		// of columns the report does not list are skipped.
		for(BigTableColConf bigTableColConf : bigTableColConfs) {
			col = bigTableColConf.getCol();
			if(defVals.containsKey(col)) {
			   type = bigTableColConf.getDataType();
			   fields[i] = new Field(col, type);
			   vals[i] = defVals.get(col);
			   i++;
		    }
		}
		return blockData.addFields(Arrays.copyOf(fields, i), Arrays.copyOf(vals, i));
	}
	
	/**
	 * Applies the transforms in list order, each one's output feeding the next; a null list gives
	 * the data back unchanged.
	 */
	private static DataSetX doMR(DataSetX data
			,List<IDataXTransform> transforms) {
		if(transforms != null) {
			for(IDataXTransform transform : transforms) {
				data = transform.doTransform(data);
			}
		}
		return data;
	}
	
}
