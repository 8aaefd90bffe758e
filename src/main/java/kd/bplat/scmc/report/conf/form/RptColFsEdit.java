/*
 * Filter-condition dialog that reads an entity number and an optional serialized CRCondition from
 * its custom parameters. On bind, it loads the condition and the entity's filterable fields into
 * the "fsset" filter grid. "sure" wraps the edited condition, plus the expression that
 * FilterBuilder derives from it when an entity is given, into a CRCondition and returns it to the
 * parent as JSON. "cancel" closes without returning data.
 */
package kd.bplat.scmc.report.conf.form;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RptColFsEdit extends AbstractFormPlugin {


    private static final String GRID_AP = "fsset";

    /**
     * Custom parameter keys the opening form must supply: the entity number, and optionally the
     * CRCondition JSON to edit.
     */
    private static final String P_ENTITY = "entity";
    private static final String P_CONDITION = "condition";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { "cancel","sure" });

    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        String entityName = param.getCustomParam(P_ENTITY);
        initGrid(entityName, GRID_AP, getCondition(param));
    }

    private FilterCondition getCondition(FormShowParameter param) {
        String conditionStr = param.getCustomParam(P_CONDITION);
        // A blank or absent parameter yields null, which initGrid replaces with an empty
        // FilterCondition.
        if (StringUtils.isNotBlank(conditionStr)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionStr,CRCondition.class);
            return condition.getFilterCondition();
        }
        return null;
    }

    private void initGrid(String entityName,String gridName,FilterCondition condition) {
        condition= condition==null ?new FilterCondition():condition;
        FilterGrid filterGrid = getView().getControl(gridName);
        filterGrid.SetValue(condition);
        // Without an entity, the grid still shows the condition but offers no fields to filter on.
        if(StringUtils.isBlank(entityName)){
            filterGrid.setFilterColumns(Collections.emptyList());
        }
        else {
            MainEntityType entityType= MetadataServiceHelper.getDataEntityType(entityName);
            GetFilterFieldsParameter param=new GetFilterFieldsParameter(entityType);
            param.setNeedFieldCompareType(false);
            param.setNeedAliasEmptyFieldProp(false);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(EntityTypeUtil.createFilterColumns(param));
        }

        // The view is refreshed so that the grid's value and columns, set on the server side,
        // reach the client.
        getView().updateView(gridName);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control button = (Control) evt.getSource();
        switch (button.getKey()){
            case "cancel":
                cancel();
                break;
            case "sure":
                sure();
                break;
        }


    }

    private void cancel() {
        this.getView().close();
    }

    private void sure() {
        FilterGrid filterGrid = this.getView().getControl(GRID_AP);
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        CRCondition crCondition=new CRCondition();
        crCondition.setFilterCondition(condition);
        FormShowParameter param = getView().getFormShowParameter();
        String entityName = param.getCustomParam(P_ENTITY);
        if(StringUtils.isNotBlank(entityName)){
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityName);
            FilterBuilder filterBuilder=new FilterBuilder(mainType,condition);
            String[] scripts=  filterBuilder.buildFilterScript();
            // The second element of the built scripts is stored as the expression only when it is
            // present; otherwise exprTran stays unset and only the raw condition is returned.
            if (scripts!=null &&scripts.length>=2 && scripts[1]!=null){
                crCondition.setExprTran(scripts[1]);
            }
        }
        // Data is returned before closing so the parent's close callback receives the JSON string.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(crCondition));
        this.getView().close();

    }
}
