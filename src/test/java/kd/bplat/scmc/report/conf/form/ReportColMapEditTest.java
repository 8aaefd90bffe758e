/*
 * Drives the column-map form end to end. Choosing a repository entity fills one map row per
 * repository column, and once a source entity is also chosen, a click on srccol opens a field
 * picker child view. The picked key is expanded into a full path and a display name on the row.
 * Saving serialises the mapping into mapinfo_tag, and reopening rebuilds the rows from it. The
 * open, tree and answer helpers are shared with the sibling tests for opening a form, reading a
 * picker's tree and returning the picker's answer.
 */
package kd.bplat.scmc.report.conf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReportColMapEditTest {

	/**
	 * These tests pass a null pk to open a new record and a saved pk to reopen that record.
	 */
	static FormView open(String formId, Object pk) {
		BaseShowParameter param = new BaseShowParameter();
		param.setFormId(formId);
		param.setPkId(pk);
		return FormView.open(param);
	}

	/**
	 * The picker gets its tree as a JSON string in the named custom parameter; it is turned back
	 * into a TreeNode so nodes can be looked up by key.
	 */
	static TreeNode tree(FormView picker, String param) {
		return SerializationUtils.fromJsonString((String) picker.getFormShowParameter().getCustomParam(param), TreeNode.class);
	}

	/**
	 * Data is returned before the child closes, as when a user confirms the picker; null data
	 * stands for closing without a choice.
	 */
	static void answer(FormView child, Object data) {
		child.returnDataToParent(data);
		child.close();
	}

	@Test
	public void mapsColumnsThroughThePickerAndRestoresThemOnReopen() {
		FormView view = open("scmc_report_colmap", null);
		IDataModel model = view.getModel();
		model.setValue("repoentity", "demo_repo");
		// demo_repo has five columns, so there are five map rows, and row 4 holds qty.
		assertEquals(5, model.getEntryRowCount("mapentry"));
		assertEquals("qty", model.getValue("repocol", 4));
		assertEquals("数量", model.getValue("repocol_name", 4));
		model.setValue("srcentity", "demo_bill");

		// The picker works on the focused row, so focus is set before the click.
		view.focusRow("mapentry", 4);
		view.click("srccol");
		FormView picker = view.getChildView();
		assertEquals("botp_selectfield", picker.getFormShowParameter().getFormId());
		TreeNode tree = tree(picker, "treenodes");
		assertNotNull(tree.getTreeNode("qty"));
		// The tree is limited by the repository column's type: qty is a decimal, so fields of
		// other types, such as warehouse, are left out.
		assertNull("only decimal fields", tree.getTreeNode("warehouse"));
		answer(picker, "qty");
		assertEquals("qty", model.getValue("srccol", 4));
		// Picking qty stores the short key, the full path with its entry prefix, and the display
		// path.
		assertEquals("billentry.qty", model.getValue("fullsrccol", 4));
		assertEquals("物料明细.数量", model.getValue("srccol_name", 4));

		view.focusRow("mapentry", 1);
		view.click("srccol");
		assertNotNull(tree(view.getChildView(), "treenodes").getTreeNode("material.number"));
		answer(view.getChildView(), "material.number");
		assertEquals("billentry.material.number", model.getValue("fullsrccol", 1));

		assertTrue(view.invokeOperation("save"));
		// The mapping serialised into mapinfo_tag carries the full source path.
		assertTrue(model.getDataEntity().getString("mapinfo_tag").contains("\"billentry.qty\""));

		IDataModel again = open("scmc_report_colmap", model.getDataEntity().getPkValue()).getModel();
		assertEquals(5, again.getEntryRowCount("mapentry"));
		assertEquals("material.number", again.getValue("srccol", 1));
		assertEquals("物料明细.物料.编码", again.getValue("srccol_name", 1));
		assertEquals("billentry.qty", again.getValue("fullsrccol", 4));
		// Rebuilding the rows and their names from the tag on reopen must not mark the record as
		// changed.
		assertFalse(again.isDataChanged());
	}

	@Test
	public void pickerNeedsBothEntitiesAndAKnownColumn() {
		FormView view = open("scmc_report_colmap", null);
		view.getModel().setValue("repoentity", "demo_repo");
		try {
			// Without a source entity the click throws instead of opening the picker.
			view.click("srccol");
			fail();
		} catch (KDBizException e) {
			assertEquals("先选择“来源实体”。", e.getMessage());
		}
		view.getModel().setValue("srcentity", "demo_bill");
		// An unknown repository column on row 0 also stops the picker, and no child view is left
		// open.
		view.getModel().setValue("repocol", "nosuch", 0);
		try {
			view.click("srccol");
			fail();
		} catch (KDBizException e) {
			assertEquals("实体对象“demo_repo”中不存在属性“nosuch”,请检查元数据是否设计正确。", e.getMessage());
		}
		assertNull(view.getChildView());
	}

	@Test
	public void changingTheSourceOrBlankingAColumnClearsWhatWasDerived() {
		FormView view = open("scmc_report_colmap", null);
		IDataModel model = view.getModel();
		model.setValue("repoentity", "demo_repo");
		model.setValue("srcentity", "demo_bill");
		// Row 2 gets warehouse and row 4 gets qty.
		for (int row = 2; row <= 4; row += 2) {
			view.focusRow("mapentry", row);
			view.click("srccol");
			answer(view.getChildView(), row == 2 ? "warehouse" : "qty");
		}
		// Focus is still on row 4; closing the picker with null keeps that row's choice.
		view.click("srccol");
		answer(view.getChildView(), null);
		assertEquals("picker closed without a choice", "qty", model.getValue("srccol", 4));
		// Blanking a column, even with whitespace only, clears its derived name and full path but
		// leaves other rows alone.
		model.setValue("srccol", " ", 2);
		assertNull(model.getValue("srccol_name", 2));
		assertNull(model.getValue("fullsrccol", 2));
		assertEquals("billentry.qty", model.getValue("fullsrccol", 4));

		// A new source entity clears the mapping and derived values on row 4.
		model.setValue("srcentity", "demo_stock");
		assertNull(model.getValue("srccol", 4));
		assertNull(model.getValue("fullsrccol", 4));
		assertNull(model.getValue("srccol_name", 4));

		// demo_stock has three columns, so the rows are rebuilt to three.
		model.setValue("repoentity", "demo_stock");
		assertEquals(3, model.getEntryRowCount("mapentry"));
	}

	@Test
	public void reopeningDropsRemovedAndRepeatedFieldsAndAppendsNewOnes() {
		// The tag is written by hand as parallel arrays: a repository column that no longer
		// exists, and then qty twice.
		DynamicObject map = BusinessDataServiceHelper.newDynamicObject("scmc_report_colmap");
		map.set("repoentity", BusinessDataServiceHelper.loadSingle("demo_repo", "bos_entityobject"));
		map.set("srcentity", BusinessDataServiceHelper.loadSingle("demo_stock", "bos_entityobject"));
		map.set("mapinfo_tag", "{\"repocol\":[\"gone\",\"qty\",\"qty\"],\"srccol\":[\"x\",\"qty\",\"warehouse\"],"
				+ "\"defval\":[null,\"0\",null]}");
		Object pk = SaveServiceHelper.save(new DynamicObject[] { map })[0].getPkValue();

		// On reopen, gone and the second qty are dropped, and qty keeps its source and default
		// value; fullsrccol stays null because the tag has none. The four repository columns
		// missing from the tag are added with no source, which makes five rows.
		IDataModel model = open("scmc_report_colmap", pk).getModel();
		assertEquals(5, model.getEntryRowCount("mapentry"));
		assertEquals("qty", model.getValue("repocol", 0));
		assertEquals("qty", model.getValue("srccol", 0));
		assertEquals("数量", model.getValue("srccol_name", 0));
		assertEquals("0", model.getValue("defval", 0));
		assertNull(model.getValue("fullsrccol", 0));
		Set<Object> added = new HashSet<>();
		for (int row = 1; row < 5; row++) {
			added.add(model.getValue("repocol", row));
			assertNull(model.getValue("srccol", row));
		}
		assertEquals(new HashSet<>(Arrays.asList("material", "matnumber", "warehouse", "gift")), added);
	}
}
