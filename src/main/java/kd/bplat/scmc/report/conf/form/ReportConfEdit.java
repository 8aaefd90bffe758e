/*
 * Backs the edit form of a report data-fetch configuration, keeping its three entries (column rows
 * in "colsentry", source rows in "srcentry", join rows in "joinentry") in step with the entity
 * chosen in "repo". Clicks on four fields open modal forms, and each form's close-callback action
 * id equals the clicked key, so closedCallBack can route the returned JSON back into the current
 * entry row. beforeBindData matches the stored column rows against the repo entity's fields, then
 * afterBindData clears the dirty flag and locks the data-segmentation columns per row. Changing
 * "repo" rebuilds the column rows and clears every value in the other two entries that depended on
 * the old repo. F7 pickers for "colmap", "joinentity" and "datactrlstrategy" are narrowed by
 * filters built from the repo and the current row.
 */
package kd.bplat.scmc.report.conf.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.util.FormUtil;
import kd.bplat.scmc.report.util.ReportUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 取数配置-编辑界面
 */
public class ReportConfEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {



    @Override
    public void registerListener(EventObject e) {
        // Runs the base registration first so inherited listeners stay in place before this plugin
        // adds its own.
        super.registerListener(e);

        // Each key listed here also becomes the close-callback action id of the popup it opens, so
        // click and closedCallBack switch over the same keys.
        addClickListeners("fsset", "joinfsset", "showrefprops_name", "datasegorgname");
        // Registers this plugin as the pre-selection listener for the three F7 fields, and
        // beforeF7Select dispatches on their property names.
        FormUtil.addF7Listener(this, "colmap", "joinentity", "datactrlstrategy");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control; its key picks the handler, and unknown keys fall
        // through to default and do nothing.
        Control contrl = (Control) evt.getSource();
        String key = contrl.getKey();

        switch (key) {

            case "fsset":// 过滤条件
                clickFsSet(evt);
                break;

            case "joinfsset":// 查询过滤链接
                clickQueryFsSet(evt);
                break;

            case "showrefprops_name":// 显示引用属性
                clickRefProps(evt);
                break;

            case "datasegorgname":
                clickDataSegOrg();
                break;

            default:
                break;
        }
    }

    /**
     * 点击显示引用属性
     * @param evt
     */
    private void clickRefProps(EventObject evt) {

        // Works on the currently focused column row; the tree offered comes from that row's
        // "repo_col" inside the repo entity, and a null tree (for instance when no repo is chosen)
        // stops with a tip instead of opening the form.
        int index = this.getModel().getEntryCurrentRowIndex("colsentry");
        TreeNode treeNode = this.getTreeNode(index);

        if (treeNode == null) {
            getView().showTipNotification(ResManager.loadKDString("没有引用属性可配置。", "ReportConfEdit_0", "mpscmm-mscommon-report"));
            return;
        }
        // "showrefprops" stores the chosen paths as one combined string, which is split into a
        // list and sent as JSON with the tree so the popup can preselect them.
        String refProps = (String) this.getModel().getValue("showrefprops", index);
        List<String> selectedProps = ReportUtil.splitCombColToList(refProps);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("scmc_ref_col");
        show.getCustomParams().put("treeData", SerializationUtils.toJsonString(treeNode));
        show.getCustomParams().put("refProps", SerializationUtils.toJsonString(selectedProps));

        // The action id "showrefprops_name" sends the popup's result to closedRefProps.
        show.setCloseCallBack(new CloseCallBack(this, "showrefprops_name"));
        show.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(show);
    }

    /**
     * 构建引用属性的树形结构
     * @param index
     * @return
     */
    private TreeNode getTreeNode(int index) {
        // Reads the row's repository column, then uses the repo's "id" as the entity number for a
        // metadata lookup; it returns null only through a missing repo or whatever buildRefColTree
        // yields.
        String repoCol = (String) this.getModel().getValue("repo_col", index);
        DynamicObject repo = this.getModel().getDataEntity().getDynamicObject("repo");
        if (repo != null) {
            MainEntityType repoType = MetadataServiceHelper.getDataEntityType(repo.getString("id"));
            return ReportUtil.buildRefColTree(repoType, repoCol);
        }

        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null result means the popup closed without confirming, so nothing on the form is
        // touched.
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        // Every branch below casts the result to String, so each popup is expected to return JSON
        // text.
        String actionId = e.getActionId();

        switch (actionId) {

            case "fsset":// 过滤条件
                closedFsSet((String) returnData);
                break;

            case "joinfsset":// 查询过滤条件
                closedQueryFsSet((String) returnData);
                break;

            case "showrefprops_name":// 引用属性设置后
                closedRefProps((String) returnData);
                break;

            case "datasegorgname":// 选择组织字段后
                handleDataSegOrg((String) returnData);
                break;

            default:
                break;
        }
    }

    /**
     * 引用属性设置后
     * @param returnData
     */
    private void closedRefProps(String returnData) {
        // Decoding happens twice: the result is a JSON map whose "refProps" value is itself a JSON
        // array string.
        @SuppressWarnings("unchecked")
        Map<String, String> params = SerializationUtils.fromJsonString(returnData, Map.class);
        String colStr = params.get("refProps");
        @SuppressWarnings("unchecked")
        List<String> refProps = SerializationUtils.fromJsonString(colStr, List.class);
        // The modal popup keeps the focus on the same row, so the current row index still points
        // at the row that opened it.
        int index = this.getModel().getEntryCurrentRowIndex("colsentry");
        // Saved joined by commas, e.g. ["unit","unit.name"] becomes "unit,unit.name", the form
        // that the split helper reads back on the next click.
        this.getModel().setValue("showrefprops", String.join(",", refProps), index);
        this.showRefPropName(index, refProps);
    }

    /**
     * 显示引用属性的名称
     * @param index
     * @param refProps
     */
    private void showRefPropName(int index, List<String> refProps) {
        String name = "";
        // An empty selection clears the display name without building the tree.
        if (!refProps.isEmpty()) {
            TreeNode treeNode = this.getTreeNode(index);
            name = this.buildRefPropName(treeNode, refProps);
        }

        this.getModel().setValue("showrefprops_name", name, index);
    }

    /**
     * 构建引用属性名称
     * @param treeNode
     * @param refProps
     * @return
     */
    private String buildRefPropName(TreeNode treeNode, List<String> refProps) {
        // For every path it looks the node up in the tree (search depth 100) and appends the node
        // text, or a "not found" label, followed by "(path);". Example: path "unit.name" with node
        // text "Name" gives "Name(unit.name);". An empty list or null tree gives "".
        StringBuilder showInfo = new StringBuilder();
        if (!refProps.isEmpty() && treeNode != null) {
            TreeNode node = null;
            for (String prop : refProps) {
                node = treeNode.getTreeNode(prop, 100);
                if (node == null) {
                    showInfo.append(ResManager.loadKDString("属性不存在", "ReportConfEdit_1", "mpscmm-mscommon-report"));
                }
                else {
                    showInfo.append(node.getText());
                }
                showInfo.append("(").append(prop).append(");");
            }
        }
        return showInfo.toString();
    }

    /**
     * 过滤条件Key传过来的Json字符串
     * @param conditionJson 参数为Json字符串
     */
    private void closedFsSet(String conditionJson) {
        // Blank JSON is ignored, so the row keeps its previous condition.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String expression = condition.getExpression();
            // With one argument isNoneBlank behaves as isNotBlank: a condition carrying a
            // free-text expression is rejected with a tip and nothing is stored.
            if (StringUtils.isNoneBlank(expression)) {
                getView()
                    .showTipNotification(ResManager.loadKDString("“高级”过滤条件暂不支持，请关注后续版本。", "ReportConfEdit_2", "mpscmm-mscommon-report"));
                return;
            }
            IDataModel model = this.getModel();
            // The readable description goes to "fsset" and the raw JSON to "datafs_tag"; the JSON
            // is what the next click reopens and what beforeBindData re-renders after reload.
            int row = model.getEntryCurrentRowIndex("srcentry");
            model.setValue("fsset", condition.getExprDesc(), row);
            model.setValue("datafs_tag", conditionJson, row);
        }
    }

    /**
     * 查询过滤条件KEY传过来的Json字符串
     * @param conditionJson 参数为json字符串
     */
    private void closedQueryFsSet(String conditionJson) {
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String expression = condition.getExpression();
            if (StringUtils.isNoneBlank(expression)) {
                getView()
                    .showTipNotification(ResManager.loadKDString("“高级”过滤条件暂不支持，请关注后续版本。", "ReportConfEdit_2", "mpscmm-mscommon-report"));
                return;
            }
            IDataModel model = this.getModel();
            // Same storage as for source rows, but on the current "joinentry" row, using
            // "joinfsset" for the text and "joindatafs_tag" for the JSON.
            int row = model.getEntryCurrentRowIndex("joinentry");
            model.setValue("joinfsset", condition.getExprDesc(), row);
            model.setValue("joindatafs_tag", conditionJson, row);
        }
    }

    /**
     * 构建显示描述
     * @param condition
     * @param entityName
     */
    private String buildDesc(CRCondition condition, String entityName) {
        // Rebuilds the text from the entity's metadata: FilterBuilder renders the stored filter,
        // and element 1 of its scripts is used when at least two come back; otherwise the
        // description saved in the condition is kept.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(mainType, condition.getFilterCondition());
        String[] scripts = filterBuilder.buildFilterScript();
        if (scripts != null && scripts.length >= 2) {
            return scripts[1];
        }

        return condition.getExprDesc();
    }

    /**
     * 过滤条件点击事件
     * @param evt
     */
    private void clickFsSet(EventObject evt) {
        IDataModel model = this.getModel();
        // The condition editor needs an entity, taken here from the row's "srcentity"; without it
        // the tip is shown and no form opens.
        int row = model.getEntryCurrentRowIndex("srcentry");
        DynamicObject srcEntity = (DynamicObject) model.getValue("srcentity", row);
        if (srcEntity == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“实体对象”。", "ReportConfEdit_3", "mpscmm-mscommon-report"));
            return;
        }

        // The existing JSON (null on a new row) is passed so the editor opens prefilled.
        String conditionJson = (String) model.getValue("datafs_tag", row);
        this.showConditionForm(srcEntity.getString("id"), conditionJson, "fsset");
    }

    /**
     * 查询过滤条件点击事件
     * @param evt
     */
    private void clickQueryFsSet(EventObject evt) {
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex("joinentry");
        // Join-row conditions are edited against the header "repo" entity, not the row's join
        // entity, matching beforeBindData, which renders them with the repo type's name.
        DynamicObject repoEntity = (DynamicObject) model.getValue("repo");
        if (repoEntity == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“字段库”。", "ReportConfEdit_4", "mpscmm-mscommon-report"));
            return;
        }

        String conditionJson = (String) model.getValue("joindatafs_tag", row);
        this.showConditionForm(repoEntity.getString("id"), conditionJson, "joinfsset");
    }

    /**
     * 显示过滤条件
     * @param entity
     * @param conditionJson
     */
    private void showConditionForm(String entity, String conditionJson, String fieldKey) {

        // Opens the shared condition editor with the entity number and current JSON; fieldKey
        // decides which entry closedCallBack writes the result to.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("scmc_rpt_colfs");
        showParameter.setCustomParam("entity", entity);
        showParameter.setCustomParam("condition", conditionJson);

        // key 用来区分是表体哪个字段的过滤条件
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

        // Modal display keeps the current entry row fixed until the editor returns.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Dispatches on the changed property's name; names not listed here are ignored.
        String name = e.getProperty().getName();
        switch (name) {

            case "repo":// 字段库
                changedRepo(e);
                break;

            case "report":
                changedReport(e);
                break;

            case "caltype":
                changedCalType(e);
                break;

            case "srcentity":
                changedSrcEntity(e);
                break;

            case "datasegtype":
                changedDataSegType(e);
                break;

            case "datasegorgname":
                changedDataSegOrg(e);

            default:
                break;
        }
    }

	private void changedSrcEntity(PropertyChangedArgs e) {
		// Only the first change-set entry is read, giving the row whose source entity changed; its
		// filter was built for the old entity, so both text and JSON are cleared.
		ChangeData changeData = e.getChangeSet()[0];
		int idx = changeData.getRowIndex();
		IDataModel model = this.getModel();
		model.setValue("fsset", null, idx);
		model.setValue("datafs_tag", null, idx);
	}

    /**
     * 计算方式修改
     * @param e
     */
    private void changedCalType(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int idx = changeData.getRowIndex();
        // Worked cases: "B" keeps both flags, "A" clears only "issummary", and any other value
        // such as "C" or "D" clears "issummary" and "defshow".
        String type = (String) this.getModel().getValue("caltype", idx);
        // 如果不是带出和直接取值，则重置匹配明细
        if (!"B".equals(type)) {
            this.getModel().setValue("issummary", false, idx);

            if (!"A".equals(type)) {// 如果不是直接取值
                this.getModel().setValue("defshow", false, idx);
            }
        }
        // 数据控制：只允许基础资料
        DynamicObject data = this.getModel().getDataEntity();

        // The repo entity's metadata is needed to learn the type of this row's column.
        DynamicObject repo = data.getDynamicObject("repo");
        // 库字段
        String col = (String) this.getModel().getValue("repo_col", idx);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(repo.getString("id"));
        IDataEntityProperty property = dataEntityType.findProperty(col);

        // Segmentation type and control strategy are enabled only for a basedata column that is
        // not flexible and whose calculation type is "A", the same test initDataSegTypeEnable
        // applies when the form loads.
        if (property instanceof BasedataProp && "A".equals(type) && !(property instanceof FlexProp)) {// 基础资料
            this.getView().setEnable(true, idx, new String[] {
                "datasegtype", "datactrlstrategy"});
        }
        else {
            // Values are cleared before disabling so a locked column cannot keep a stale setting.
            this.getModel().setValue("datasegtype", null, idx);
            this.getModel().setValue("datactrlstrategy", null, idx);
            this.getView().setEnable(false, idx, new String[] {
                "datasegtype", "datactrlstrategy"});
        }

        // Both cells are redrawn so the new values and enable state show at once.
        this.getView().updateView("datasegtype", idx);
        this.getView().updateView("datactrlstrategy", idx);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // beforeBindData edits rows while loading; clearing the flag keeps that from counting as a
        // user change.
        this.getModel().setDataChanged(false);
        // Runs after binding, when the row indices match the final column rows.
        initDataSegTypeEnable();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The full data entity is loaded so the entry collections can be edited in place.
        DynamicObject data = this.getModel().getDataEntity(true);
        // 字段库
        DynamicObject repo = data.getDynamicObject("repo");
        if (repo == null) {
            return;
        }
        // 字段库对应的库实体
        MainEntityType type = MetadataServiceHelper.getDataEntityType(repo.getString("id"));
        // 字段库的全部字段
        Map<String, IDataEntityProperty> cols = new HashMap<>(type.getAllFields());
        // 列表行
        DynamicObjectCollection colEntryRows = data.getDynamicObjectCollection("colsentry");
        // The field map is copied into a HashMap because matched keys are removed from it below,
        // and the copy leaves the metadata's own map untouched.
        String repoCol = null;
        String repoColName = null;
        IDataEntityProperty pro = null;
        // 待展示的字段
        List<DynamicObject> showRows = new ArrayList<>(colEntryRows.size());
        // Each row removes its column from the copy, so a row whose column left the repo is
        // dropped, and a second row for the same column also finds nothing and is dropped.
        for (DynamicObject row : colEntryRows) {
            // 是否在字段库中存在
            repoCol = row.getString("repo_col");
            pro = cols.remove(repoCol);

            if (pro == null) {
                // 不存在则移除这一行
                continue;
            }
            // 刷新下字段显示名称
            repoColName = pro.getDisplayName().getLocaleValue();
            // Labels are refreshed from current metadata in case field names changed since saving.
            row.set("repo_col_name", repoColName);

            // 设置引用属性显示
            setRefPropsName(row, type);

            showRows.add(row);
        }

        // 设置过滤条件显示 srcentry源实体，joinentry带出实体
        DynamicObjectCollection entryDatas = data.getDynamicObjectCollection("srcentry");
        // Source-row conditions are rendered against each row's own "srcentity.id".
        for (DynamicObject srcDataRow : entryDatas) {
            showRowFs(srcDataRow);
        }

        entryDatas = data.getDynamicObjectCollection("joinentry");
        for (DynamicObject queryDataRow : entryDatas) {
            showQueryRowFs(queryDataRow, type.getName());
        }

        // Clearing and re-adding keeps only the matched rows, in their original order.
        colEntryRows.clear();
        colEntryRows.addAll(showRows);
        // 字段库中剩下的字段在字段配置中无对应配置，则加载出来
        DynamicObject newColRow = null;
        // Fields with no row are appended as hidden defaults. Example: repo fields a, b, c and
        // saved rows a, x give rows a, b, c with x dropped.
        for (Entry<String, IDataEntityProperty> col : cols.entrySet()) {
            newColRow = colEntryRows.addNew();
            newColRow.set("repo_col", col.getKey());
            newColRow.set("repo_col_name", col.getValue().getDisplayName().getLocaleValue());
            newColRow.set("colname", col.getValue().getDisplayName());

            // 默认计算方式，不展示
            newColRow.set("caltype", "D");
            newColRow.set("defshow", "0");// 默认显示否
            newColRow.set("showprop", "0");
        }

        // 设置数据控制的组织字段显示名称
        if (StringUtils.isNotBlank(data.getString("datasegorg"))) {
            // "datasegorg" stores a field key; its display name is looked up again on each load.
            MainEntityType entityType = ColMapUtil.getMainEntityType(this.getModel(), "report");
            IDataEntityProperty property = entityType.findProperty(data.getString("datasegorg"));
            data.set("datasegorgname", property.getDisplayName().getLocaleValue());
        }
    }

    /**
     * 设置显示引用属性的名称
     * @param row
     * @param repoType
     */
    private void setRefPropsName(DynamicObject row, MainEntityType repoType) {
        // Rows with no saved reference paths are skipped and keep their current display name.
        String refProps = row.getString("showrefprops");
        if (StringUtils.isBlank(refProps)) {
            return;
        }

        String repoCol = row.getString("repo_col");
        String propsName =
            this.buildRefPropName(ReportUtil.buildRefColTree(repoType, repoCol), ReportUtil.splitCombColToList(refProps));

        row.set("showrefprops_name", propsName);
    }

    /**
     * 显示过滤条件描述
     * @param srcDataRow
     */
    private void showRowFs(DynamicObject srcDataRow) {
        // Only rows with stored condition JSON get their "fsset" text rebuilt.
        String dataFs = srcDataRow.getString("datafs_tag");
        if (StringUtils.isNoneBlank(dataFs)) {
            CRCondition condition = SerializationUtils.fromJsonString(dataFs, CRCondition.class);
            srcDataRow.set("fsset", this.buildDesc(condition, srcDataRow.getString("srcentity.id")));
        }
    }

    /**
     * 显示查询过滤条件描述
     * @param queryDataRow
     */
    private void showQueryRowFs(DynamicObject queryDataRow, String entityName) {
        String dataFs = queryDataRow.getString("joindatafs_tag");
        if (StringUtils.isNoneBlank(dataFs)) {
            CRCondition condition = SerializationUtils.fromJsonString(dataFs, CRCondition.class);
            queryDataRow.set("joinfsset", this.buildDesc(condition, entityName));
        }
    }

    /**
     * 报表
     * @param e
     */
    private void changedReport(PropertyChangedArgs e) {
        // 暂不做处理
    }

    /**
     * 字段库变化事件
     * @param e
     */
    private void changedRepo(PropertyChangedArgs e) {
        // All column rows are deleted and, when a repo is set, regenerated from its fields;
        // clearing the repo leaves the entry empty.
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity();
        DynamicObject repo = data.getDynamicObject("repo");

        // 字段配置
        model.deleteEntryData("colsentry");
        // Column mappings, join entities and filters all refer to the old repo, so the resets
        // below run even when the repo was cleared.
        if (repo != null) {
            this.initColsEntry(repo.getString("id"));
        }

        // 来源实体中的匹配字段无效
        this.reSetSrcEntry();

        // 关联实体中的查询映射和过滤条件无效
        this.reSetQueryEntry();

    }

    /**
     * 关联实体
     */
    private void reSetQueryEntry() {
        // Each join row loses its join entity, condition JSON and condition text, while the rows
        // themselves remain.
        int count = this.getModel().getEntryRowCount("joinentry");
        IDataModel model = this.getModel();
        for (int i = 0; i < count; i++) {
            model.setValue("joinentity", null, i);
            model.setValue("joindatafs_tag", null, i);
            model.setValue("joinfsset", null, i);
        }
    }

    /**
     * 来源实体
     */
    private void reSetSrcEntry() {
        // Each source row keeps its entity but loses its column mapping and condition.
        int count = this.getModel().getEntryRowCount("srcentry");
        IDataModel model = this.getModel();
        for (int i = 0; i < count; i++) {
            model.setValue("colmap", null, i);
            model.setValue("datafs_tag", null, i);
            model.setValue("fsset", null, i);
        }
    }

    /**
     * 库实体修改后，重新初始化字段实体
     * @param repoEntity
     */
    private void initColsEntry(String repoEntity) {
        IDataModel model = this.getModel();
        MainEntityType type = null;
        // Metadata lookup failures are rethrown as business exceptions with the same message.
        try {
            type = MetadataServiceHelper.getDataEntityType(repoEntity);
        }
        catch (KDException e) {
            throw new KDBizException(e.getMessage());
        }

        if (type == null) {
            return;
        }

        Map<String, IDataEntityProperty> cols = type.getAllFields();
        if (cols.isEmpty()) {
            return;
        }
        // Rows are created in one batch and i walks the returned indices alongside the map, so row
        // order follows the map's iteration order.
        int[] indexs = model.batchCreateNewEntryRow("colsentry", cols.size());
        int i = 0;
        for (Entry<String, IDataEntityProperty> col : cols.entrySet()) {
            model.setValue("repo_col", col.getKey(), indexs[i]);
            model.setValue("repo_col_name", col.getValue().getDisplayName().getLocaleValue(), indexs[i]);
            model.setValue("colname", col.getValue().getDisplayName(), indexs[i]);
            // New rows start with segmentation columns locked, since their calculation type is not
            // yet "A".
            this.getView().setEnable(false, indexs[i], new String[] {
                "datasegtype", "datactrlstrategy"});
            i++;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Routes by the F7 field's property name; other fields open without extra filters.
        String name = evt.getProperty().getName();

        switch (name) {

            case "colmap":// 选择列映射
                this.selectColMap(evt);
                break;

            case "joinentity":// 选择关联实体
                this.selectJoinEntity(evt);
                break;

            case "datactrlstrategy":// 选择数据控制策略
                this.selectDataCtrlStra(evt);
                break;

            default:
                break;
        }

    }

    /**
     * 查询关联实体值过滤
     * @param evt
     */
    private void selectJoinEntity(BeforeF7SelectEvent evt) {
        // Without a repo the selection is cancelled; otherwise only join entities registered for
        // this repo are listed.
        DynamicObject repoEntity = this.checkAndGetRepoEntity();

        if (repoEntity == null) {
            evt.setCancel(true);
            return;
        }
        QFilter fs = new QFilter("repoentity", "=", repoEntity.getPkValue());
        FormUtil.addF7Filter(evt, fs);
    }

    /**
     * 检查并获取字段库，未选择时提示
     * @return
     */
    private DynamicObject checkAndGetRepoEntity() {
        // 字段库实体
        DynamicObject repoEntity = (DynamicObject) this.getModel().getValue("repo");
        if (repoEntity == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“字段库”。", "ReportConfEdit_4", "mpscmm-mscommon-report"));
        }

        return repoEntity;
    }

    /**
     * 选择列映射
     * @param evt
     */
    private void selectColMap(BeforeF7SelectEvent evt) {
        // Both the row's source entity and the header repo are required; each missing one shows
        // its own tip and cancels.
        IDataModel model = this.getModel();
        int row = evt.getRow();
        DynamicObject blockSrc = (DynamicObject) model.getValue("srcentity", row);
        if (blockSrc == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“实体对象”。", "ReportConfEdit_3", "mpscmm-mscommon-report"));
            evt.setCancel(true);
            return;
        }

        DynamicObject repoEntity = this.checkAndGetRepoEntity();
        if (repoEntity == null) {
            evt.setCancel(true);
            return;
        }

        // Offered column mappings must match this repo and this row's source entity.
        QFilter fs = new QFilter("repoentity", "=", repoEntity.getPkValue());
        // 然后添加来源实体的过滤
        fs.and("srcentity", "=", blockSrc.getPkValue());

        // 添加过滤
        FormUtil.addF7Filter(evt, fs);

        return;
    }

    /**
     * 数据控制策略
     * @param evt
     */
    private void selectDataCtrlStra(BeforeF7SelectEvent evt) {
        DynamicObject repoEntity = this.checkAndGetRepoEntity();
        if (repoEntity == null) {
            evt.setCancel(true);
            return;
        }

        // The row is taken from the event, and strategies are filtered by the repo as business
        // bill and the row's column as control field.
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection colEntryRows = data.getDynamicObjectCollection("colsentry");
        DynamicObject dynamicObject = colEntryRows.get(evt.getRow());

        QFilter fs = new QFilter("bizbill", "=", repoEntity.getPkValue());
        fs.and("ctrlfield", "=", dynamicObject.getString("repo_col"));
        // 添加过滤
        FormUtil.addF7Filter(evt, fs);

        return;
    }

    /**
     * 点击数据切割组织字段选择
     */
    private void clickDataSegOrg() {
        IDataModel model = this.getModel();
        // The org field is chosen from the "report" entity, so that must be set first.
        DynamicObject report = (DynamicObject) model.getValue("report");
        if (report == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“报表实体”。", "ReportConfEdit_7", "mpscmm-mscommon-report"));
            return;
        }

        // 报表实体
        MainEntityType entityType = ColMapUtil.getMainEntityType(model, "report");
        // Only org-type fields of the report entity are offered.
        TreeNode srcBillNode = this.buildColTree(entityType);
        this.showSelectFieldForm(srcBillNode);
    }

    /**
     * 显示字段选择界面
     * @param srcBillNode
     */
    private void showSelectFieldForm(TreeNode srcBillNode) {
        FormShowParameter showParameter = new FormShowParameter();
        // The field-selection form gets the tree as JSON; its result returns under action id
        // "datasegorgname".
        showParameter.setFormId("botp_selectfield");

        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, "datasegorgname"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 选择字段返回后
     * @param returnData
     */
    private void handleDataSegOrg(String returnData) {
        // The result is the selected field key; the key is stored first, then its full name.
        if (StringUtils.isNotBlank(returnData)) {
            IDataModel model = this.getModel();
            MainEntityType srcEntity = ColMapUtil.getMainEntityType(model, "report");
            model.setValue("datasegorg", returnData);
            model.setValue("datasegorgname", ColMapUtil.getColFullName(srcEntity, returnData));
        }
    }

    /**
     * 根据配置控制数据切割类型的enable
     */
    private void initDataSegTypeEnable() {
        // Only disables; rows that pass the test keep their default enabled state.
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObject repo = data.getDynamicObject("repo");
        if (repo == null) {
            return;
        }
        DynamicObjectCollection colEntryRows = data.getDynamicObjectCollection("colsentry");
        for (int i = 0; i < colEntryRows.size(); i++) {
            DynamicObject row = colEntryRows.get(i);
            String type = row.getString("caltype");
            String repoCol = row.getString("repo_col");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(repo.getString("id"));
            IDataEntityProperty property = dataEntityType.findProperty(repoCol);
            // This is the exact opposite of the enable test in changedCalType.
            if (property instanceof FlexProp || !(property instanceof BasedataProp) || !"A".equals(type)) {// 非基础资料或非直接取值则禁用
                this.getView().setEnable(false, i, new String[] {
                    "datasegtype", "datactrlstrategy"});
            }
        }
    }

    /**
     * 切割类型变化
     * @param e
     */
    private void changedDataSegType(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int idx = changeData.getRowIndex();

        String type = (String) this.getModel().getValue("datasegtype", idx);
        // An empty type or "A" means no segmentation limit, so any selected control strategy is
        // dropped.
        if (StringUtils.isEmpty(type) || "A".equals(type)) {
            // 1 情况1：由"限制数据切割"变更为"直接取值"
            // 2 情况2：清空"限制数据切割"条件
            this.getModel().setValue("datactrlstrategy", null, idx);
        }
    }

    /**
     * 构建组织字段树形结构
     * @param entityType
     * @return
     */
    private TreeNode buildColTree(MainEntityType entityType) {
        // Builds a root named after the entity, with id "selectcols", and one child per org field.
        TreeNode root = new TreeNode("", "selectcols", entityType.getDisplayName().getLocaleValue());
        // 存储组织字段的节点
        List<TreeNode> colNodes = new ArrayList<>(16);
        // 普通字段
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        for (IDataEntityProperty pro : fields.values()) {

            // Single org fields qualify directly, and multi-value basedata fields qualify when
            // they reference "bos_org". Example: field "org" shown as "Organization" becomes node
            // text "Organization(org)".
            if (pro instanceof OrgProp) {
                // 组织
                String id = pro.getName();
                String text = pro.getDisplayName() + "(" + id + ")";
                colNodes.add(new TreeNode("", id, text));
            }
            else if (pro instanceof MulBasedataProp) {

                String refBaseDataType = ((MulBasedataProp) pro).getComplexType().getName();
                if ("bos_org".equals(refBaseDataType)) {// 组织
                    String id = pro.getName();
                    String text = pro.getDisplayName() + "(" + id + ")";
                    colNodes.add(new TreeNode("", id, text));
                }
            }
        }

        // Children are collected first, then linked under the root id.
        for (TreeNode node : colNodes) {
            node.setParentid(root.getId());
            root.addChild(node);
        }
        // 只能选择叶子节点
        root.setIsOpened(true);
        // The root is shown expanded so its children are visible without a click.
        root.setDisabled(true);

        return root;
    }

    /**
     * 数据切割组织字段名称变化，清空时同时清空组织字段
     * @param e
     */
    private void changedDataSegOrg(PropertyChangedArgs e) {
        // Clearing the displayed name also clears the stored key; handleDataSegOrg sets the key
        // before the name, so a non-blank name leaves the key intact.
        String orgName = (String) this.getModel().getValue("datasegorgname");
        if (StringUtils.isBlank(orgName)) {
            this.getModel().setValue("datasegorg", null);
        }
    }

}
