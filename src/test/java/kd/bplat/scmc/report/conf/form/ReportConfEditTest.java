/*
 * Tests the report configuration form. A repository entity fills the columns entry, and the source
 * and join entries open a filter dialog and store its condition. The reference-property and
 * organisation pickers fill text fields, and the calculation type controls data segmentation on
 * each column row. Each test starts from confForm, and save and entity create or load the records
 * the form points to; condition is also used by RptColFsEditTest.
 */
package kd.bplat.scmc.report.conf.form;

import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.answer;
import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.open;
import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReportConfEditTest {

	/**
	 * Serialises a CRCondition with a single simple filter row, in the shape the filter dialog
	 * returns; the expression translation is filled with arbitrary text.
	 */
	static String condition(String field, String cp, Object value) {
		CRCondition cond = new CRCondition();
		cond.setFilterCondition(new FilterCondition());
		cond.getFilterCondition().getFilterRow().add(new SimpleFilterRow(field, cp, value));
		cond.setExprTran("stale");
		return SerializationUtils.toJsonString(cond);
	}

	/**
	 * Adds one row each to srcentry and joinentry so that row 0 exists for the cell-level setValue
	 * and click calls.
	 */
	private static FormView confForm() {
		FormView view = open("scmc_report_conf", null);
		IDataModel model = view.getModel();
		model.batchCreateNewEntryRow("srcentry", 1);
		model.batchCreateNewEntryRow("joinentry", 1);
		return view;
	}

	/**
	 * keyVals alternate property name and value, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last value; the new record's primary key is returned.
	 */
	private static Object save(String entity, Object... keyVals) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyVals.length; i += 2) {
			obj.set((String) keyVals[i], keyVals[i + 1]);
		}
		return SaveServiceHelper.save(new DynamicObject[] { obj })[0].getPkValue();
	}

	/**
	 * Loads the bos_entityobject record keyed by the given number, as needed for base-data fields
	 * such as repo.
	 */
	private static DynamicObject entity(String number) {
		return BusinessDataServiceHelper.loadSingle(number, "bos_entityobject");
	}

	/**
	 * Asserts the F7 event was not cancelled, then loads the records that pass the handler's
	 * custom filters, keyed by primary key.
	 */
	private static Map<Object, DynamicObject> f7List(String entity, BeforeF7SelectEvent evt) {
		assertFalse(evt.isCancel());
		return BusinessDataReader.loadFromCache(entity, evt.getCustomQFilters().toArray(new QFilter[0]));
	}

	@Test
	public void repositoryFillsColumnsAndFilterDialogsSetTheBlockFilters() {
		FormView view = confForm();
		IDataModel model = view.getModel();
		model.setValue("srcentity", "demo_bill", 0);
		// These values are set before the repository is chosen so the test can show that choosing
		// it clears them.
		model.setValue("fsset", "old", 0);
		model.setValue("joinentity", save("scmc_rpt_joinentity", "repoentity", entity("demo_stock")), 0);
		model.setValue("joinfsset", "old", 0);
		model.setValue("repo", "demo_repo");
		// demo_repo has five columns; row 0 is material with its name filled in, and datasegtype
		// starts disabled on a fresh row.
		assertEquals(5, model.getEntryRowCount("colsentry"));
		assertEquals("material", model.getValue("repo_col", 0));
		assertEquals("物料", model.getValue("repo_col_name", 0));
		assertFalse(view.isEnable("datasegtype", 0));
		// Changing repo clears the filter text on the source row and both the join entity and its
		// filter on the join row.
		assertNull(model.getValue("fsset", 0));
		assertNull(model.getValue("joinentity", 0));
		assertNull(model.getValue("joinfsset", 0));

		view.focusRow("srcentry", 0);
		view.click("fsset");
		FormView dialog = view.getChildView();
		assertEquals("scmc_rpt_colfs", dialog.getFormShowParameter().getFormId());
		// The dialog's filter grid is bound to the source entity of the focused row.
		FilterGrid grid = dialog.getControl("fsset");
		assertEquals("demo_bill", grid.getEntityNumber());
		grid.getFilterGridState().getFilterCondition().getFilterRow()
				.add(new SimpleFilterRow("billentry.warehouse", "=", "W1"));
		// Confirming closes the dialog, puts the readable description into fsset and the
		// serialised condition into datafs_tag.
		dialog.click("sure");
		assertTrue(dialog.isClosed());
		assertEquals("物料明细.仓库 = W1", model.getValue("fsset", 0));
		CRCondition stored = SerializationUtils.fromJsonString((String) model.getValue("datafs_tag", 0), CRCondition.class);
		assertEquals("billentry.warehouse", stored.getFilterCondition().getFilterRow().get(0).getFieldName());

		// Opening the dialog again shows the stored condition with its one row.
		view.click("fsset");
		assertEquals(1, view.getChildView().<FilterGrid>getControl("fsset").getFilterGridState().getFilterCondition()
				.getFilterRow().size());

		view.focusRow("joinentry", 0);
		// For a join row the grid is bound to the repository entity.
		view.click("joinfsset");
		dialog = view.getChildView();
		assertEquals("demo_repo", dialog.<FilterGrid>getControl("fsset").getEntityNumber());
		dialog.<FilterGrid>getControl("fsset").getFilterGridState().getFilterCondition().getFilterRow()
				.add(new SimpleFilterRow("qty", ">", "5"));
		dialog.click("sure");
		assertEquals("数量 > 5", model.getValue("joinfsset", 0));
		assertNotNull(model.getValue("joindatafs_tag", 0));
	}

	@Test
	public void filterDialogsNeedTheirEntityAndRefuseAdvancedExpressions() {
		FormView view = confForm();
		IDataModel model = view.getModel();
		// Without a source entity or a repository the click only shows a notification and opens no
		// dialog.
		view.click("fsset");
		assertEquals("请选择“实体对象”。", view.getNotification());
		view.click("joinfsset");
		assertEquals("请选择“字段库”。", view.getNotification());
		assertNull(view.getChildView());

		model.setValue("srcentity", "demo_stock", 0);
		view.click("fsset");
		CRCondition cond = SerializationUtils.fromJsonString(condition("qty", ">", 1), CRCondition.class);
		// A condition that carries a free expression is refused: a notification is shown and
		// datafs_tag stays null.
		cond.setExpression("qty > 1 or 1 = 1");
		answer(view.getChildView(), SerializationUtils.toJsonString(cond));
		assertEquals("“高级”过滤条件暂不支持，请关注后续版本。", view.getNotification());
		assertNull(model.getValue("datafs_tag", 0));

		model.setValue("repo", "demo_repo");
		view.click("joinfsset");
		// The join filter refuses it the same way.
		answer(view.getChildView(), SerializationUtils.toJsonString(cond));
		assertNull(model.getValue("joindatafs_tag", 0));

		view.click("fsset");
		answer(view.getChildView(), condition("qty", ">", 1));
		// Changing the source entity drops the stored filter and its description.
		model.setValue("srcentity", "demo_bill", 0);
		assertNull("a new source entity drops its filter", model.getValue("datafs_tag", 0));
		assertNull(model.getValue("fsset", 0));
	}

	@Test
	public void refPropAndOrgPickersSetTheirFields() {
		FormView view = confForm();
		IDataModel model = view.getModel();
		// Before a repository is set the click only shows a notification.
		view.click("showrefprops_name");
		assertEquals("没有引用属性可配置。", view.getNotification());
		model.setValue("repo", "demo_repo");
		view.focusRow("colsentry", 2);
		// Row 2 is a text column with no reference properties, so nothing opens.
		view.click("showrefprops_name");
		assertNull("text column", view.getChildView());

		view.focusRow("colsentry", 0);
		view.click("showrefprops_name");
		FormView picker = view.getChildView();
		assertEquals("scmc_ref_col", picker.getFormShowParameter().getFormId());
		assertNotNull(tree(picker, "treeData").getTreeNode("number"));
		// The picker gets the current selection as a JSON array in refProps, empty at first.
		assertEquals("[]", picker.getFormShowParameter().getCustomParam("refProps"));
		// The answer is a JSON object whose refProps value is itself a JSON array string. The keys
		// are stored comma-joined, and each one is shown as name(key); with a not-found label for
		// keys the referenced entity lacks.
		answer(picker, "{\"refProps\":\"[\\\"number\\\",\\\"nosuch\\\"]\"}");
		assertEquals("number,nosuch", model.getValue("showrefprops", 0));
		assertEquals("编码(number);属性不存在(nosuch);", model.getValue("showrefprops_name", 0));
		view.click("showrefprops_name");
		// Opening the picker again passes the stored keys back as a JSON array.
		assertEquals("[\"number\",\"nosuch\"]", view.getChildView().getFormShowParameter().getCustomParam("refProps"));
		// An empty array sets both fields to empty text, not to null.
		answer(view.getChildView(), "{\"refProps\":\"[]\"}");
		assertEquals("", model.getValue("showrefprops", 0));
		assertEquals("", model.getValue("showrefprops_name", 0));

		// The organisation picker needs the report entity first.
		view.click("datasegorgname");
		assertEquals("请选择“报表实体”。", view.getNotification());
		model.setValue("report", "demo_report");
		view.click("datasegorgname");
		picker = view.getChildView();
		assertEquals("botp_selectfield", picker.getFormShowParameter().getFormId());
		// The tree built for demo_report has a single top-level node.
		assertEquals(1, tree(picker, "treenodes").getChildren().size());
		answer(picker, "org");
		assertEquals("org", model.getValue("datasegorg"));
		assertEquals("库存组织", model.getValue("datasegorgname"));
		// Blanking the display name clears the stored key as well.
		model.setValue("datasegorgname", " ");
		assertNull(model.getValue("datasegorg"));
	}

	@Test
	public void calculationTypeDecidesDataSegmentation() {
		FormView view = confForm();
		IDataModel model = view.getModel();
		model.setValue("repo", "demo_repo");
		// A saved data-control strategy record, used as the value of datactrlstrategy.
		Object strategy = save("bos_datactrlstrategy", "number", "S1");
		// With caltype A, row 0 (material) has the strategy field enabled.
		model.setValue("caltype", "A", 0);
		assertTrue(view.isEnable("datactrlstrategy", 0));
		model.setValue("datasegtype", "B", 0);
		model.setValue("datactrlstrategy", strategy, 0);
		// Switching datasegtype from B to A clears the strategy.
		model.setValue("datasegtype", "A", 0);
		assertNull(model.getValue("datactrlstrategy", 0));

		model.setValue("datasegtype", "B", 0);
		model.setValue("datactrlstrategy", strategy, 0);
		model.setValue("issummary", true, 0);
		model.setValue("defshow", true, 0);
		// caltype B disables and clears the segmentation type and the strategy but keeps
		// issummary. Going back to A clears issummary, and C then clears defshow, which A kept.
		model.setValue("caltype", "B", 0);
		assertFalse(view.isEnable("datasegtype", 0));
		assertNull(model.getValue("datasegtype", 0));
		assertNull(model.getValue("datactrlstrategy", 0));
		assertEquals(true, model.getValue("issummary", 0));
		model.setValue("caltype", "A", 0);
		assertEquals(false, model.getValue("issummary", 0));
		assertEquals(true, model.getValue("defshow", 0));
		model.setValue("caltype", "C", 0);
		assertEquals(false, model.getValue("defshow", 0));

		// Row 2 is not base data, so caltype A leaves datasegtype disabled.
		model.setValue("caltype", "A", 2);
		assertFalse("not base data", view.isEnable("datasegtype", 2));
	}

	@Test
	public void f7ListsAreNarrowedToTheRepositoryAndSource() {
		DynamicObject repo = entity("demo_repo");
		// The two maps share the repository but differ in source, the two join entities differ in
		// repository, and the two strategies differ in control field; each F7 list should keep
		// only the first of each pair.
		Object billMap = save("scmc_report_colmap", "repoentity", repo, "srcentity", entity("demo_bill"));
		Object stockMap = save("scmc_report_colmap", "repoentity", repo, "srcentity", entity("demo_stock"));
		Object join = save("scmc_rpt_joinentity", "repoentity", repo);
		Object otherJoin = save("scmc_rpt_joinentity", "repoentity", entity("demo_stock"));
		Object strategy = save("bos_datactrlstrategy", "bizbill", repo, "ctrlfield", "material");
		Object otherStrategy = save("bos_datactrlstrategy", "bizbill", repo, "ctrlfield", "qty");

		FormView view = confForm();
		IDataModel model = view.getModel();
		// view.f7 raises the before-F7 event for a row. It is cancelled with a notification until
		// both the row's source entity and the repository are set, and joinentity stays cancelled
		// without a repository.
		assertTrue(view.f7("colmap", 0).isCancel());
		assertEquals("请选择“实体对象”。", view.getNotification());
		model.setValue("srcentity", "demo_bill", 0);
		assertTrue(view.f7("colmap", 0).isCancel());
		assertEquals("请选择“字段库”。", view.getNotification());
		assertTrue(view.f7("joinentity", 0).isCancel());

		model.setValue("repo", "demo_repo");
		// The colmap list is narrowed to the repository together with this row's source entity.
		Map<Object, DynamicObject> list = f7List("scmc_report_colmap", view.f7("colmap", 0));
		assertTrue(list.containsKey(billMap));
		assertFalse(list.containsKey(stockMap));
		list = f7List("scmc_rpt_joinentity", view.f7("joinentity", 0));
		assertTrue(list.containsKey(join));
		assertFalse(list.containsKey(otherJoin));
		// Strategies are also narrowed by control field, so for row 0 only the one on material
		// passes.
		list = f7List("bos_datactrlstrategy", view.f7("datactrlstrategy", 0));
		assertTrue(list.containsKey(strategy));
		assertFalse(list.containsKey(otherStrategy));
	}

	@Test
	public void reopeningRefreshesNamesAndDescriptionsAndFollowsTheRepository() {
		DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("scmc_report_conf");
		conf.set("report", entity("demo_report"));
		conf.set("repo", entity("demo_repo"));
		conf.set("datasegorg", "org");
		// The saved columns are one the repository no longer has, material twice and qty, each
		// with an outdated name and the same reference property.
		String[][] cols = { { "gone", "D" }, { "material", "A" }, { "qty", "A" }, { "material", "B" } };
		for (String[] col : cols) {
			DynamicObject row = conf.getDynamicObjectCollection("colsentry").addNew();
			row.set("repo_col", col[0]);
			row.set("repo_col_name", "old");
			row.set("caltype", col[1]);
			row.set("showrefprops", "name");
		}
		DynamicObject src = conf.getDynamicObjectCollection("srcentry").addNew();
		src.set("srcentity", entity("demo_bill"));
		src.set("datafs_tag", condition("billentry.material.number", "=", "M1"));
		DynamicObject join = conf.getDynamicObjectCollection("joinentry").addNew();
		join.set("joindatafs_tag", condition("warehouse", "=", "W2"));
		Object pk = SaveServiceHelper.save(new DynamicObject[] { conf })[0].getPkValue();

		// Loading must leave the model unchanged even though names and descriptions are
		// recomputed.
		FormView view = open("scmc_report_conf", pk);
		IDataModel model = view.getModel();
		assertFalse(model.isDataChanged());
		// gone and the second material are dropped, material and qty keep their order, and the
		// three other repository columns are added with calculation type D, which makes five rows.
		assertEquals(5, model.getEntryRowCount("colsentry"));
		assertEquals("material", model.getValue("repo_col", 0));
		assertEquals("物料", model.getValue("repo_col_name", 0));
		// Row 0's name is refreshed from the repository and name resolves on material; qty has no
		// reference, so its description is empty.
		assertEquals("名称(name);", model.getValue("showrefprops_name", 0));
		assertEquals("qty", model.getValue("repo_col", 1));
		assertEquals("", model.getValue("showrefprops_name", 1));
		assertTrue(view.isEnable("datasegtype", 0));
		assertFalse(view.isEnable("datasegtype", 1));
		for (int row = 2; row < 5; row++) {
			assertEquals("D", model.getValue("caltype", row));
			assertFalse(view.isEnable("datasegtype", row));
		}
		// Filter descriptions are rebuilt from the stored conditions, and the organisation name
		// from datasegorg.
		assertEquals("物料明细.物料.编码 = M1", model.getValue("fsset", 0));
		assertEquals("仓库 = W2", model.getValue("joinfsset", 0));
		assertEquals("库存组织", model.getValue("datasegorgname"));
	}
}
