/*
 * Tests the filter dialog on its own. It is opened with an entity number and an optional
 * serialised condition as custom parameters, and a close callback records each answer in answers.
 * lastAnswer checks the callback's action id and deserialises the newest answer, giving null when
 * the dialog closed without data. Confirming returns the grid's condition with a readable
 * description, while cancelling returns nothing.
 */
package kd.bplat.scmc.report.conf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RptColFsEditTest {

	/**
	 * Filled by the close callback in order, so the last element is the latest dialog's answer.
	 */
	private final List<ClosedCallBackEvent> answers = new ArrayList<>();

	private FormView openDialog(String entity, String condition) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("scmc_rpt_colfs");
		param.setCustomParam("entity", entity);
		param.setCustomParam("condition", condition);
		param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
			@Override
			public void closedCallBack(ClosedCallBackEvent e) {
				answers.add(e);
			}
		}, "fs"));
		return FormView.open(param);
	}

	private CRCondition lastAnswer() {
		ClosedCallBackEvent e = answers.get(answers.size() - 1);
		assertEquals("fs", e.getActionId());
		// A null return, as after cancel, gives null instead of being parsed.
		return e.getReturnData() == null ? null : SerializationUtils.fromJsonString((String) e.getReturnData(), CRCondition.class);
	}

	@Test
	public void showsTheEntityFilterColumnsAndReturnsTheConditionWithItsDescription() {
		FormView dialog = openDialog("demo_bill", null);
		FilterGrid grid = dialog.getControl("fsset");
		assertEquals("demo_bill", grid.getEntityNumber());
		List<String> names = new ArrayList<>();
		// The filter columns include header fields, entry fields and reference sub-fields as
		// dotted paths.
		for (Map<String, Object> col : grid.getFilterColumns()) {
			names.add((String) col.get("fieldName"));
		}
		assertTrue(names.contains("billno"));
		assertTrue(names.contains("billentry.qty"));
		assertTrue(names.contains("billentry.material.number"));
		assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());

		grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("billentry.qty", ">=", "2"));
		grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("billno", "=", "RK1"));
		dialog.click("sure");
		assertTrue(dialog.isClosed());
		CRCondition answer = lastAnswer();
		// Both rows are joined into one description with the localized and, and no free expression
		// is set.
		assertEquals("物料明细.数量 >= 2 并且 单据编号 = RK1", answer.getExprDesc());
		assertEquals(2, answer.getFilterCondition().getFilterRow().size());
		assertNull(answer.getExpression());
	}

	@Test
	public void showsThePassedConditionAndCancelReturnsNothing() {
		String passed = ReportConfEditTest.condition("qty", "<", 9);
		FormView dialog = openDialog("demo_stock", passed);
		// The passed condition is loaded into the grid.
		SimpleFilterRow row = dialog.<FilterGrid>getControl("fsset").getFilterGridState().getFilterCondition().getFilterRow().get(0);
		assertEquals("qty", row.getFieldName());
		assertEquals("<", row.getCompareType());
		dialog.click("cancel");
		assertTrue(dialog.isClosed());
		assertNull(lastAnswer());

		// without an entity: no columns, and the answer has the rows but no description
		dialog = openDialog(" ", passed);
		assertTrue(dialog.<FilterGrid>getControl("fsset").getFilterColumns().isEmpty());
		dialog.click("sure");
		assertNull(lastAnswer().getExprDesc());
		assertEquals("qty", lastAnswer().getFilterCondition().getFilterRow().get(0).getFieldName());
	}
}
