/*
 * Tests the join-entity form, where a SQL statement over platform entities defines the source
 * columns. checksql rewrites the editor text and copies it into sqlinfo_tag only when the check
 * succeeds. Saving and the column picker both require sqlinfo_tag to equal the editor text, and
 * the picker tree is built from the SQL's column aliases. testedForm returns a form whose SQL has
 * already passed the check.
 */
package kd.bplat.scmc.report.conf.form;

import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.answer;
import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.open;
import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.CodeEdit;

public class ReportJoinEntityEditTest {

	/**
	 * Selects material, matnumber and qty, joining the material entity to get its number.
	 */
	private static final String SQL = "select t1.material material, t2.number matnumber, t1.qty as qty\n"
			+ "from demo_stock t1 inner join demo_material t2 on t2.id = t1.material";

	private static FormView testedForm() {
		FormView view = open("scmc_rpt_joinentity", null);
		view.getModel().setValue("repoentity", "demo_repo");
		view.<CodeEdit>getControl("selectsql").setText(SQL);
		view.itemClick("checksql");
		return view;
	}

	@Test
	public void testsTheSqlMapsColumnsFromItsTreeAndRestoresThemOnReopen() {
		FormView view = open("scmc_rpt_joinentity", null);
		IDataModel model = view.getModel();
		// A new form shows a sample SQL, and filling it in does not mark the data as changed.
		assertTrue(((String) model.getValue("demosql")).startsWith("select t1.org,t1.billno"));
		assertFalse(model.isDataChanged());
		model.setValue("repoentity", "demo_repo");
		assertEquals(5, model.getEntryRowCount("mapentry"));

		CodeEdit editor = view.getControl("selectsql");
		editor.setText(SQL);
		view.itemClick("checksql");
		assertEquals("测试成功", view.getNotification());
		// The check rewrites the select list, reordering the columns and dropping as, and this
		// rewritten text is what gets stored.
		assertTrue(editor.getText().startsWith("select t1.material material,t1.qty qty,t2.number matnumber"));
		assertEquals(editor.getText(), model.getValue("sqlinfo_tag"));

		view.focusRow("mapentry", 1);
		view.click("srccol");
		FormView picker = view.getChildView();
		// Tree nodes are keyed by alias and labelled with the resolved field path followed by the
		// alias in brackets.
		assertEquals("物料.编码(matnumber)", tree(picker, "treenodes").getTreeNode("matnumber").getText());
		answer(picker, "matnumber");
		assertEquals("matnumber", model.getValue("srccol", 1));
		assertEquals("物料.编码", model.getValue("srccol_name", 1));
		// Row 3 gets a text default value, stored with the mapping.
		model.setValue("defval", "期初", 3);

		assertTrue(view.invokeOperation("save"));
		assertTrue(model.getDataEntity().getString("mapinfo_tag").contains("\"matnumber\""));

		FormView again = open("scmc_rpt_joinentity", model.getDataEntity().getPkValue());
		assertEquals(editor.getText(), again.<CodeEdit>getControl("selectsql").getText());
		assertEquals("物料.编码", again.getModel().getValue("srccol_name", 1));
		assertEquals("期初", again.getModel().getValue("defval", 3));
		// After reopening, the stored SQL equals the editor text, so save passes without running
		// the check again.
		assertTrue("a stored SQL counts as tested", again.invokeOperation("save"));
	}

	@Test
	public void sqlTestReportsEmptyAndBadSql() {
		FormView view = open("scmc_rpt_joinentity", null);
		// An empty SQL, a SQL without from, and an unknown field each give a notification, and a
		// failed check stores nothing.
		view.itemClick("checksql");
		assertEquals("请先输入实体查询的SQL。", view.getNotification());
		view.<CodeEdit>getControl("selectsql").setText("select t1.qty qty demo_stock t1");
		view.itemClick("checksql");
		assertEquals("缺少from关键字。", view.getNotification());
		view.<CodeEdit>getControl("selectsql").setText("select t1.nosuch qty from demo_stock t1");
		view.itemClick("checksql");
		assertEquals("实体对象“demo_stock”，找不到字段“nosuch”，请检查字段是否存在或引用属性是否正确。", view.getNotification());
		assertNull(view.getModel().getValue("sqlinfo_tag"));
	}

	@Test
	public void saveAndPickerWaitForATestedUnchangedSql() {
		FormView view = open("scmc_rpt_joinentity", null);
		assertFalse(view.invokeOperation("save"));
		assertEquals("请先输入实体查询的SQL。", view.getNotification());

		view = testedForm();
		CodeEdit editor = view.getControl("selectsql");
		// Even a trailing space counts as a change, which blocks both save and the picker.
		editor.setText(editor.getText() + " ");
		assertFalse(view.invokeOperation("save"));
		assertEquals("SQL有变化，请先执行“测试SQL”。", view.getNotification());
		view.click("srccol");
		assertNull(view.getChildView());

		// a failing test leaves the rebuilt text in the editor but not in sqlinfo_tag
		view = testedForm();
		editor = view.getControl("selectsql");
		editor.setText(SQL.replace("t2.number", "t2.nosuch"));
		view.itemClick("checksql");
		assertFalse(view.invokeOperation("save"));
		assertEquals("SQL有变化，请先执行“测试SQL”。", view.getNotification());
	}

	@Test
	public void blankingAColumnOrChangingTheRepositoryClearsTheMapping() {
		FormView view = testedForm();
		IDataModel model = view.getModel();
		view.focusRow("mapentry", 4);
		view.click("srccol");
		answer(view.getChildView(), "qty");
		view.click("srccol");
		// An alias that is not in the SQL is still stored, with an unresolved label as its name.
		answer(view.getChildView(), "nosuch");
		assertEquals("未解析到", model.getValue("srccol_name", 4));
		model.setValue("srccol", "", 4);
		assertNull(model.getValue("srccol_name", 4));

		// A new repository rebuilds the rows to its three columns with no mapping, and clearing
		// the repository removes every row.
		model.setValue("repoentity", "demo_stock");
		assertEquals(3, model.getEntryRowCount("mapentry"));
		assertNull(model.getValue("srccol", 2));
		model.setValue("repoentity", null);
		assertEquals(0, model.getEntryRowCount("mapentry"));
	}
}
