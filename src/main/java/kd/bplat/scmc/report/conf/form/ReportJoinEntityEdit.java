/*
 * Edits a join-entity definition built from a SQL query typed into the "selectsql" code editor.
 * The "checksql" button reparses the query through RptSqlParser and writes the rebuilt SQL back to
 * the editor. It also stores that SQL in sqlinfo_tag and sets a checked flag in the page cache.
 * Saving, and picking source columns, are refused unless the editor text equals sqlinfo_tag.
 * Before save, the mapentry rows are flattened into column-wise JSON in mapinfo_tag; on load and
 * after save, bindMapInfo rebuilds the rows from that JSON against the referenced entity's current
 * fields. Source columns are chosen in a modal dialog fed by a column tree parsed from the tested
 * SQL, cached as JSON under KEY_COL_TREE, with the pick returned through closedCallBack.
 */
package kd.bplat.scmc.report.conf.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.core.RptSqlParser;
import kd.bplat.scmc.report.util.FormUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联实体的增删改界面插件。
 */
public class ReportJoinEntityEdit extends AbstractBasePlugIn {

	/** SQL列树缓存 */
	private static String KEY_COL_TREE = "cache_coltree";

	/**
	 * Page cache key whose presence, with any value, marks the SQL as tested; isSqlChecked only
	 * tests it for non-null, and checkSql and bindSqlInfo are what set it.
	 */
	private static String KEY_CHECKED = "cache_checked";

	/*
	 * 非 Javadoc
	 * 
	 * @see
	 * kd.bos.form.plugin.AbstractFormPlugin#beforeDoOperation(kd.bos.form.events
	 * .BeforeDoOperationEventArgs)
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = FormUtil.getOpKey(e);
		switch (opKey) {
		case "save":
			// beforeSave may cancel the operation, which stops the save before anything is
			// persisted.
			beforeSave(e);
			break;

		default:
			break;
		}

	}

	/*
	 * 非 Javadoc
	 * 
	 * @see
	 * kd.bos.form.control.events.ItemClickListener#itemClick(kd.bos.form.control
	 * .events.ItemClickEvent)
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "checksql":
			checkSql();
			break;

		default:
			break;
		}
	}

	/**
	 * 语义解析SQL查询语句，并生成SQL列树。
	 *
	 * @param selectSql SQL查询语句
	 * 
	 * @return {@link TreeNode}
	 */
	private TreeNode parseSqlInfo(String selectSql) {
		RptSqlParser sqlParser = new RptSqlParser();
		// The query must be parsed before buildColTree, which builds the tree from the parser's
		// parsed state.
		sqlParser.parseSqlInfo(selectSql);
		TreeNode tree = sqlParser.buildColTree();

		// The tree is cached as JSON so getColTree can deserialize it on later calls instead of
		// reparsing the SQL.
		String treeJson = SerializationUtils.toJsonString(tree);

		// 更新树
		this.getPageCache().put(KEY_COL_TREE, treeJson);

		return tree;
	}

	/**
	 * 测试SQL查询语句
	 */
	private void checkSql() {
		String selectSql = getSelectSql();
		// 校验非空
		if (StringUtils.isBlank(selectSql)) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请先输入实体查询的SQL。",
							"ReportJoinEntityEdit_0", "mpscmm-mscommon-report", new Object[0]));

			return;
		}

		// 重建SQL，校验语句格式
		try {
			// A new parser is used per test, so no state from an earlier test leaks into this one.
			RptSqlParser sqlParser = new RptSqlParser();
			sqlParser.parseSqlInfo(selectSql);
			selectSql = sqlParser.getReBuildSql();

			// Writing the rebuilt SQL back to the editor makes the editor text equal the later
			// sqlinfo_tag value; without it, isSqlChecked would report a change whenever the
			// rebuilt text differs from what was typed.
			setSelectSql(selectSql);

			// If checkQuery throws, the editor already shows the rebuilt SQL but sqlinfo_tag still
			// holds the old text, so the two differ and saving stays blocked.
			sqlParser.checkQuery(null);

			// 记录测试通过的SQL
			this.getModel().setValue("sqlinfo_tag", selectSql);
			getPageCache().put(KEY_CHECKED, "true");
			// Dropping the cached tree forces getColTree to reparse the newly tested SQL on its
			// next call.
			getPageCache().remove(KEY_COL_TREE);// 更新树

			this.getView()
					.showSuccessNotification(ResManager.loadKDString("测试成功", "ReportJoinEntityEdit_1",
							"mpscmm-mscommon-report", new Object[0]));
		} catch (KDBizException e) {
			// Only KDBizException is turned into a notification; any other exception propagates
			// out of the click handler.
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * 保存前检验
	 * 
	 */
	private void beforeSave(BeforeDoOperationEventArgs e) {
		if (!isSqlChecked()) {
			e.setCancel(true);
			return;
		}

		// The mapping rows are serialized into mapinfo_tag here so the JSON is part of the data
		// that the save writes.
		parseMapInfo();
	}

	/*
	 * 非 Javadoc
	 * 
	 * @see
	 * kd.bos.form.plugin.AbstractFormPlugin#afterDoOperation(kd.bos.form.events.
	 * AfterDoOperationEventArgs)
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		switch (opKey) {
		case "save":
			afterSave();
			break;

		default:
			break;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicking the srccol field opens the column picker through click and clickSrcCol.
		this.addClickListeners(new String[] { "srccol" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control button = (Control) evt.getSource();
		switch (button.getKey()) {
		case "srccol":
			this.clickSrcCol();
			break;

		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.bindSqlInfo();
	}

	/**
	 * 绑定SQL查询语句
	 */
	private void bindSqlInfo() {
		// sqlinfo_tag holds the last tested SQL, so a loaded record shows that SQL and counts as
		// tested without running "checksql" again.
		String sql = this.getModel().getDataEntity().getString("sqlinfo_tag");
		if (StringUtils.isBlank(sql)) {
			// 未定义直接返回
			return;
		}

		// 设置SQL
		CodeEdit sqlEditor = this.getControl("selectsql");
		sqlEditor.setText(sql);
		// 设置SQL为正确
		getPageCache().put(KEY_CHECKED, "true");

	}

	/**
	 * 获取SQL列树
	 * 
	 * @return {@link TreeNode}
	 */
	private TreeNode getColTree() {
		TreeNode root = null;
		// 列树缓存中还没有则获取
		String treeJson = getPageCache().get(KEY_COL_TREE);
		if (StringUtils.isBlank(treeJson)) {
			String sql = this.getModel().getDataEntity().getString("sqlinfo_tag");
			if (StringUtils.isBlank(sql)) {
				// 未定义直接返回
				return null;
			}

			// 解析SQL语句生成树结构
			root = this.parseSqlInfo(sql);
		} else {
			root = SerializationUtils.fromJsonString(treeJson, TreeNode.class);
		}
		return root;
	}

	/**
	 * 判断SQL是否正确
	 * 
	 * @return
	 */
	private boolean isSqlChecked() {
		// Both texts must be non-blank and exactly equal, whitespace included; for example, a
		// tested "select a from t" against edited text "select a,b from t" shows the "changed"
		// error and returns false.
		String sql = this.getModel().getDataEntity().getString("sqlinfo_tag");
		String sqlCode = getSelectSql();
		if (StringUtils.isAnyBlank(sql, sqlCode)) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请先输入实体查询的SQL。",
							"ReportJoinEntityEdit_0", "mpscmm-mscommon-report", new Object[0]));
			return false;
		} else if (!sql.equals(sqlCode)) {
			// 编辑后，还没有测试
			this.getView().showErrorNotification(ResManager.loadKDString("SQL有变化，请先执行“测试SQL”。",
					"ReportJoinEntityEdit_2", "mpscmm-mscommon-report", new Object[0]));
			return false;
		}

		// Reached only when both texts match, so the result then depends solely on whether the
		// checked flag was ever set on this page.
		return this.getPageCache().get(KEY_CHECKED) != null;
	}

	/**
	 * 单击来源字段事件。
	 */
	private void clickSrcCol() {
		// SQL未通过测试不处理
		if (!this.isSqlChecked()) {
			return;
		}

		TreeNode tree = this.getColTree();
		if (tree == null) {
			return;
		}

		// 弹出表单字段选择对话框
		this.showSelectFieldForm(tree, "srccol");
	}

	/**
	 * 打开表单字段选择对话框
	 *
	 * @param srcBillNode
	 * @param sourceCtrlKey 调用的目标控件标识
	 */
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();

		// 设置对话框标题
		showParameter.setShowTitle(false);

		// 设置表单窗口标识
		showParameter.setFormId("botp_selectfield");

		// The picker dialog receives the whole tree as JSON in the "treenodes" custom parameter.
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);

		// 设置自定义参数
		showParameter.getCustomParams().put("treenodes", nodesJson);

		// 设置对话框回调参数。
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));

		// 设置对话框样式
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 显示对话框
		this.getView().showForm(showParameter);
	}

	/*
	 * 非 Javadoc
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.
	 * ClosedCallBackEvent)
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// A null return means the dialog closed without a selection, so nothing is changed.
		if (returnData == null) {
			return;
		}

		// 返回选择字段执行回调处理
		String actionId = e.getActionId();
		switch (actionId) {
		case "srccol":
			// The picker's return value is expected to be the selected column key as a String.
			this.callBack4SrcCol(actionId, (String) returnData);
			break;

		default:
			break;
		}
	}

	/**
	 * 回调处理来源字段
	 *
	 * @param colFlag
	 * @param returnCol
	 */
	private void callBack4SrcCol(String colFlag, String returnCol) {
		if (StringUtils.isBlank(returnCol)) {
			return;
		}

		// 设置当前字段数据。
		IDataModel model = this.getModel();
		// The current row of mapentry is the row whose srccol was clicked, and it receives both
		// the key and its display name.
		int row = model.getEntryCurrentRowIndex("mapentry");

		TreeNode root = this.getColTree();

		model.setValue("srccol", returnCol, row);
		// If the column is not found in the tree, the name falls back to the localized "未解析到" text
		// from getColNameFromTree.
		model.setValue("srccol_name", getColNameFromTree(root, returnCol), row);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.bindDemoSQL();
		this.bindMapInfo();
		// The demo SQL and the rebuilt mapping rows are written to the model here, so the
		// data-changed flag is reset to keep the form from appearing edited just by opening.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 默认SQL同引用实体关联示例
	 */
	private void bindDemoSQL() {
		this.getModel().getDataEntity().set("demosql",
				"select t1.org,t1.billno,t1.billentry.material \r\n"
						+ "from im_purinbill t1 \r\n"
						+ "inner join im_purreceivebill t2 on t2.billentry.id=t1.billentry.srcbillentryid");
	}

	/*
	 * 非 Javadoc
	 * 
	 * @see
	 * kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.entity.datamodel
	 * .events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "repoentity":
			this.changedRepoEntity(e);
			break;

		case "srccol":
			this.changedSrcCol(e);
			break;

		default:
			break;
		}
	}

	/**
	 * 处理来源字段变化<br/>
	 * 来源字段置空时，将来源字段名称字段也置空。
	 * 
	 * @param e
	 */
	private void changedSrcCol(PropertyChangedArgs e) {
		// Only the first change-set entry is read, so only the row index of that first change is
		// handled.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		IDataModel model = this.getModel();
		String val = (String) model.getValue("srccol", rowIndex);

		if (StringUtils.isBlank(val)) {
			// 名称为空
			model.setValue("srccol_name", null, rowIndex);
		}
	}

	/**
	 * 处理实体引用变化
	 * 
	 * @param e
	 */
	private void changedRepoEntity(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		DynamicObject data = model.getDataEntity();
		// 从数据包取值，还没有回写到model
		DynamicObject repoEntity = data.getDynamicObject("repoentity");
		// All mapping rows are dropped on any entity change, including clearing it, because they
		// describe the previous entity's fields.
		model.deleteEntryData("mapentry");
		if (repoEntity != null) {
			// 根据实体，携带所有字段
			this.initColsEntry(repoEntity.getString("id"));
		}
	}

	/**
	 * 初始化字段分录
	 */
	private void initColsEntry(String repoEntity) {
		IDataModel model = this.getModel();
		MainEntityType type = MetadataServiceHelper.getDataEntityType(repoEntity);
		Map<String, IDataEntityProperty> cols = type.getAllFields();
		if (cols.isEmpty()) {
			return;
		}

		// batchCreateNewEntryRow returns one row index per field, and i walks those indexes in
		// step with the map's iteration order.
		int[] indexs = model.batchCreateNewEntryRow("mapentry", cols.size());
		int i = 0;
		for (Map.Entry<String, IDataEntityProperty> col : cols.entrySet()) {
			model.setValue("repocol", col.getKey(), indexs[i]);
			model.setValue("repocol_name", col.getValue().getDisplayName().getLocaleValue(), indexs[i]);

			i++;
		}
	}

	/**
	 * 保存后处理
	 */
	private void afterSave() {
		// 重新填充映射分录及列名
		this.bindMapInfo();
		// bindMapInfo edits the entry collection directly on the data entity, so the grid must be
		// refreshed explicitly to show the rebuilt rows.
		this.getView().updateView("mapentry");
		this.getModel().setDataChanged(false);
	}

	private String getColNameFromTree(TreeNode root, String col) {
		String fullName = ResManager.loadKDString("未解析到", "ReportJoinEntityEdit_3",
				"mpscmm-mscommon-report", new Object[0]);

		// 从树中获取字段名称
		if (root != null) {
			TreeNode node = root.getTreeNode(col);
			if (node != null) {
				// 去掉末尾的(DATATYPE)
				fullName = node.getText();
				// The text is cut at its last "(", so a node text such as billno(VARCHAR) yields
				// billno; a "(" at position 0 is left in place because idx must be greater than 0.
				int idx = fullName.lastIndexOf("(");
				if (idx > 0) {
					fullName = fullName.substring(0, idx);
				}
			}
		}

		return fullName;
	}

	/**
	 * 绑定字段映射关系
	 */
	private void bindMapInfo() {
		IDataModel model = this.getModel();
		// Rows are rebuilt on the data entity itself rather than through model.setValue, so no
		// property-change events fire during the rebuild.
		DynamicObject data = model.getDataEntity(true);
		String info = data.getString("mapinfo_tag");
		DynamicObject repoEntity = data.getDynamicObject("repoentity");
		if (repoEntity == null || StringUtils.isBlank(info)) {
			return;
		}

		// mapinfo_tag is column-oriented, with one array per PAESE_COLS key; index i across all
		// the arrays forms row i, as written by parseMapInfo.
		JSONObject mapInfo = JSONObject.parseObject(info);

		// 引用实体
		MainEntityType repoEntitytype = MetadataServiceHelper.getDataEntityType(repoEntity.getString("id"));
		TreeNode root = this.getColTree();
		// A copy of the field map is taken so that removing matched fields does not alter the
		// metadata's own map.
		Map<String, IDataEntityProperty> cols = new HashMap<>(repoEntitytype.getAllFields());

		// 映射字段设置关系
		DynamicObjectCollection rows = data.getDynamicObjectCollection("mapentry");
		rows.clear();

		String repoCol = null;
		String repoColName = null;
		IDataEntityProperty pro = null;
		String srcCol = null;
		DynamicObject row = null;
		JSONArray vals = null;

		// 按实体字段解析配置
		JSONArray colInfos = mapInfo.getJSONArray("repocol");
		List<DynamicObject> createRows = new ArrayList<>(colInfos.size());
		int len = colInfos.size();
		for (int i = 0; i < len; i++) {

			// 填充配置
			row = rows.addNew();
			for (String colName : PAESE_COLS) {
				vals = mapInfo.getJSONArray(colName);
				if (vals != null) {
					// Each array is read at the same index as the repocol array, which assumes the
					// arrays have equal lengths; a key missing from the JSON leaves that column
					// unset.
					row.set(colName, vals.getString(i));
				}
			}

			repoCol = row.getString("repocol");

			// 移除实体上不存在字段
			pro = cols.remove(repoCol);

			// 设置实体字段名称
			if (pro != null) {
				repoColName = pro.getDisplayName().getLocaleValue();
				row.set("repocol_name", repoColName);

				srcCol = row.getString("srccol");
				if (StringUtils.isNotBlank(srcCol)) {
					// 设置字段名称
					row.set("srccol_name", this.getColNameFromTree(root, srcCol));
				}

				// 保留实体上存在的字段，cols中剩下为实体新增字段
				createRows.add(row);
			}
		}

		// 清空并重新填充
		rows.clear();
		rows.addAll(createRows);

		// 填充新字段
		for (Map.Entry<String, IDataEntityProperty> col : cols.entrySet()) {
			row = rows.addNew();
			row.set("repocol", col.getKey());
			row.set("repocol_name", col.getValue().getDisplayName().getLocaleValue());
		}
	}

	/**
	 * 设置编辑器中的SQL
	 * 
	 * @param sql
	 */
	private void setSelectSql(String sql) {
		CodeEdit sqlEditor = this.getControl("selectsql");
		sqlEditor.setText(sql);
	}

	/**
	 * 获取编辑器中的SQL
	 * 
	 * @return
	 */
	private String getSelectSql() {
		CodeEdit sqlEditor = this.getControl("selectsql");
		return sqlEditor.getText();
	}

	/**
	 * These names serve both as mapentry property names and as JSON keys, so parseMapInfo and
	 * bindMapInfo stay symmetric only while both use this one array.
	 */
	private final static String[] PAESE_COLS = { "repocol", "srccol", "defval", "remark" };

	/**
	 * 将字段映射设置表体的值重新构建JSON串写入到映射信息字段
	 */
	private void parseMapInfo() {
		// For example, two rows produce
		// {"repocol":[r1,r2],"srccol":[s1,s2],"defval":[...],"remark":[...]}, with one array entry
		// per row in row order.
		DynamicObject data = this.getModel().getDataEntity(true);

		DynamicObjectCollection colSettings = data.getDynamicObjectCollection("mapentry");

		JSONObject colInfo = new JSONObject();
		JSONArray vals = null;
		for (String col : PAESE_COLS) {
			vals = new JSONArray(colSettings.size());
			colInfo.put(col, vals);
			for (DynamicObject row : colSettings) {
				vals.add(row.getString(col));
			}
		}

		this.getModel().setValue("mapinfo_tag", colInfo.toJSONString());
	}
}
