/*
 * Form plugin that maps each column of a report entity ("repoentity") to a column of a source
 * entity ("srcentity") in the "mapentry" rows. The mapping is stored as JSON in "mapinfo_tag":
 * parseMapInfo writes it before save, and bindMapInfo rebuilds the rows from it before binding and
 * after save, reconciling them against the report entity's current fields. Clicking "srccol" opens
 * a modal field picker over the source entity, and its close callback fills in the source path,
 * its entry-qualified form and its display name. Changing the report entity rebuilds the rows from
 * its fields, and changing the source entity clears every row's source values.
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
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.util.FormUtil;

import org.apache.commons.lang3.StringUtils;

public class ReportColMapEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners("srccol");
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control button = (Control)evt.getSource();
        final String key = button.getKey();
        switch (key) {
            case "srccol": {
                this.clickSrcCol();
                break;
            }
        }
    }

    /**
     * Both entities must be selected, since getMainEntityType throws otherwise. The tree on offer
     * is built from the source entity, with options derived from the current row's report column.
     */
    private void clickSrcCol() {
        final IDataModel model = this.getModel();
        final MainEntityType srcEntityType = ColMapUtil.getMainEntityType(model, "srcentity");
        final MainEntityType repoEntityType = ColMapUtil.getMainEntityType(model, "repoentity");
        final int rowIndex = model.getEntryCurrentRowIndex("mapentry");
        final String repoCol = (String)this.getModel().getValue("repocol", rowIndex);
        final PropTreeBuildOption ops = this.getColMatchTreeOp(repoEntityType, repoCol);
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        this.showSelectFieldForm(srcBillNode, "srccol");
    }

    private void showSelectFieldForm(final TreeNode srcBillNode, final String sourceCtrlKey) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The tree reaches the picker as serialized JSON under "treenodes". The callback's action
        // id is the control key, which is how closedCallBack routes the selection back to
        // "srccol".
        final String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    public void closedCallBack(final ClosedCallBackEvent e) {
        final Object returnData = e.getReturnData();
        // A null result means the picker was closed without a choice, so the row is left
        // unchanged.
        if (returnData == null) {
            return;
        }
        final String actionId = e.getActionId();
        switch (actionId) {
            case "srccol": {
                this.callBack4SrcCol(actionId, (String)returnData);
                break;
            }
        }
    }

    /**
     * The row is the entry's current row at callback time. The raw path, its entry-prefixed form
     * from getFullCol and its label path from getColFullName are stored together so that the three
     * stay consistent.
     */
    private void callBack4SrcCol(final String colFlag, final String returnCol) {
        if (StringUtils.isBlank(returnCol)) {
            return;
        }
        final IDataModel model = this.getModel();
        final MainEntityType srcEntity = ColMapUtil.getMainEntityType(model, "srcentity");
        final int row = model.getEntryCurrentRowIndex("mapentry");
        model.setValue("srccol", returnCol, row);
        model.setValue("fullsrccol", ColMapUtil.getFullCol(srcEntity, returnCol), row);
        model.setValue("srccol_name", ColMapUtil.getColFullName(srcEntity, returnCol), row);
    }

    /**
     * A report column missing from its entity fails with a message naming the entity alias.
     * Otherwise the report property is passed as the one to match unless it is a combo, and the
     * primary key is included so that "id" can be picked.
     */
    private PropTreeBuildOption getColMatchTreeOp(final MainEntityType entity, final String targetCol) {
        final IDataEntityProperty pro = entity.findProperty(targetCol);
        if (pro == null) {
            final String entityName = entity.getAlias();
            throw new KDBizException(ResManager.loadKDString(
                    "实体对象“{0}”中不存在属性“{1}”,请检查元数据是否设计正确。", "ReportColMapEdit_0",
                    "mpscmm-mscommon-report", new Object[]{entityName, targetCol}));
        }
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        if (!(pro instanceof ComboProp)) {
            ops.setMatchedProperty(pro);
        }
        ops.setIncludePKField(true);
        return ops;
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        this.bindMapInfo();
        // Reset after rebuilding the rows so that opening the form does not count as an unsaved
        // change.
        this.getModel().setDataChanged(false);
    }

    /**
     * Rows are rebuilt only when both entities and the saved JSON are present; otherwise the bound
     * rows stay as loaded.
     */
    private void bindMapInfo() {
        final IDataModel model = this.getModel();
        final DynamicObject data = model.getDataEntity(true);
        final String info = data.getString("mapinfo_tag");
        final DynamicObject repoEntity = data.getDynamicObject("repoentity");
        final DynamicObject srcEntity = data.getDynamicObject("srcentity");
        if (repoEntity == null || srcEntity == null) {
            return;
        }
        if (StringUtils.isBlank(info)) {
            return;
        }
        // 本地单据已有的列移除后，可能会有添加新的列
        // 根据本地单据的列信息，放置到结果集合列表中
        final JSONObject mapInfo = JSONObject.parseObject(info);
        final MainEntityType repoEntitytype = MetadataServiceHelper.getDataEntityType(repoEntity.getString("id"));
        final MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntity.getString("id"));
        // A copy of the report entity's fields, so removing matched keys below leaves the metadata
        // map intact. Whatever remains afterwards is a field with no saved row.
        final Map<String, IDataEntityProperty> cols = new HashMap<String, IDataEntityProperty>(
                repoEntitytype.getAllFields());
        final DynamicObjectCollection rows = data.getDynamicObjectCollection("mapentry");
        rows.clear();
        String repoCol = null;
        String repoColName = null;
        IDataEntityProperty pro = null;
        String srcCol = null;
        DynamicObject row = null;
        JSONArray vals = null;
        JSONArray colInfos = mapInfo.getJSONArray("repocol");
        List<DynamicObject> createRows = new ArrayList<DynamicObject>(colInfos.size());
        // The saved "repocol" array sets the row count, and every other key in PAESE_COLS that is
        // present in the JSON supplies the value at the same index.
        for (int i = 0, len = colInfos.size(); i < len; ++i) {
            row = rows.addNew();
            for (String colName : PAESE_COLS) {
                vals = mapInfo.getJSONArray(colName);
                if (vals != null) {
                    row.set(colName, vals.getString(i));
                }
            }
            repoCol = row.getString("repocol");
            // Removing the key instead of reading it also drops a later row that repeats the same
            // report column, because the key is gone by then.
            pro = cols.remove(repoCol);
            if (pro == null) {
                // 后来该列被删除了
                continue;
            }
            repoColName = pro.getDisplayName().getLocaleValue();
            row.set("repocol_name", repoColName);
            srcCol = row.getString("srccol");
            if (StringUtils.isNotBlank(srcCol)) {
                row.set("srccol_name", ColMapUtil.getColFullName(srcEntityType, srcCol));
            }
            createRows.add(row);
        }
        // Rows created by addNew for dropped columns are still in the collection, so it is cleared
        // again and refilled with only the kept rows, in saved order.
        rows.clear();
        rows.addAll(createRows);
        // 新增加的列，需要放置到列表最后
        for (Map.Entry<String, IDataEntityProperty> col : cols.entrySet()) {
            // Example: saved columns a, b, c checked against current fields a, c, d keep a and c
            // with their saved values, drop b, and add d here with only its key and label.
            row = rows.addNew();
            row.set("repocol", col.getKey());
            row.set("repocol_name", col.getValue().getDisplayName().getLocaleValue());
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        switch (name) {
            case "repoentity": {
                this.changedRepoEntity(e);
                break;
            }
            case "srcentity": {
                this.changedSrcEntity(e);
                break;
            }
            case "srccol": {
                this.changedSrcCol(e);
                break;
            }
        }
    }

    private void changedSrcCol(final PropertyChangedArgs e) {
        // Only the first changed row is handled. When its source column is cleared, the derived
        // full path and label are cleared with it, while a non-blank value leaves them to
        // callBack4SrcCol.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final IDataModel model = this.getModel();
        final String val = (String)model.getValue("srccol", rowIndex);
        if (StringUtils.isBlank(val)) {
            model.setValue("srccol_name", null, rowIndex);
            model.setValue("fullsrccol", null, rowIndex);
        }
    }

    private void changedSrcEntity(final PropertyChangedArgs e) {
        // Previously chosen source paths refer to the old entity, so they are wiped on every row.
        // The values are set on the row objects themselves, and the grid is refreshed with
        // updateView afterwards.
        final DynamicObject data = this.getModel().getDataEntity(true);
        final DynamicObjectCollection mapRows = data.getDynamicObjectCollection("mapentry");
        for (DynamicObject row : mapRows) {
            row.set("srccol", null);
            row.set("fullsrccol", null);
            row.set("srccol_name", null);
        }
        this.getView().updateView("mapentry");
    }

    private void initColsEntry(final String repoEntity) {
        final IDataModel model = this.getModel();
        MainEntityType type = null;
        // A metadata lookup failure is rethrown as a business exception carrying the same message.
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
        // Creates one row per field in a single call, then fills the rows in the map's iteration
        // order, with i advancing in step with the returned indexes.
        int[] indexs = model.batchCreateNewEntryRow("mapentry", cols.size());
        int i = 0;
        for (Map.Entry<String, IDataEntityProperty> col : cols.entrySet()) {
            model.setValue("repocol", col.getKey(), indexs[i]);
            model.setValue("repocol_name", col.getValue().getDisplayName().getLocaleValue(), indexs[i]);
            ++i;
        }
    }

    private void changedRepoEntity(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        final DynamicObject data = model.getDataEntity();
        final DynamicObject repoEntity = data.getDynamicObject("repoentity");
        // Existing rows are deleted first. Clearing the report entity therefore leaves the entry
        // empty, and choosing a new one replaces the rows instead of appending to them.
        model.deleteEntryData("mapentry");
        if (repoEntity != null) {
            this.initColsEntry(repoEntity.getString("id"));
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        final String opKey = FormUtil.getOpKey(e);
        switch (opKey) {
            case "save": {
                // The JSON must be written before save runs so that the current rows are persisted
                // in "mapinfo_tag".
                this.parseMapInfo();
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String opKey = e.getOperateKey();
        switch (opKey) {
            case "save": {
                this.afterSave();
                break;
            }
        }
    }

    /**
     * Rebuilds the rows from the JSON just saved, so dropped and new report columns are reconciled
     * and the display names recomputed, then marks the form clean.
     */
    private void afterSave() {
        this.bindMapInfo();
        this.getView().updateView("mapentry");
        this.getModel().setDataChanged(false);
    }

    /**
     * Entry fields that are persisted, in the order their keys are written to the JSON. The
     * display-name fields are not stored because bindMapInfo recomputes them.
     */
    private final static String[]             PAESE_COLS = new String[]{"repocol", "srccol", "fullsrccol"
            , "defval", "remark"};

    /**
     * Stores the rows column-wise: each key maps to an array with one value per row, in row order.
     * For example, two rows give {"repocol":[r1,r2],"srccol":[s1,s2],...}, and bindMapInfo reads
     * them back by index.
     */
    private void parseMapInfo() {
        final DynamicObject data = this.getModel().getDataEntity(true);
        final DynamicObjectCollection colSettings = data.getDynamicObjectCollection("mapentry");
        final JSONObject colInfo = new JSONObject();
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
