/*
 * Tests the global report parameter form, which edits the record with id 1, whose saved values
 * ReportGlobalParam.getParam then returns. removeParam deletes that record after each test so the
 * next run starts from the defaults.
 */
package kd.bplat.scmc.report.conf.form;

import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bplat.scmc.report.common.ReportGlobalParam;

public class ReportParamEditTest {

	@After
	public void removeParam() {
		DeleteServiceHelper.delete("scmc_rpt_param", new QFilter[] { new QFilter("id", "=", 1L) });
	}

	@Test
	public void theFormEditsRecordOneWhichTheEngineReads() {
		// Read before saving so fields left unset can be compared with the defaults.
		ReportGlobalParam defaults = ReportGlobalParam.getParam();
		FormView view = open("scmc_rpt_param", null);
		IDataModel model = view.getModel();
		assertEquals(1L, model.getDataEntity().getPkValue());
		model.setValue("enablelog", true);
		model.setValue("querylimit", 20);
		model.setValue("exportlimit", 30);
		assertTrue(view.invokeOperation("save"));

		ReportGlobalParam param = ReportGlobalParam.getParam();
		assertTrue(param.isEnableLog());
		assertEquals(20, param.getQueryLimit());
		assertEquals(30, param.getExportLimit());
		assertEquals("unset keeps the default", defaults.getRequestLimit(), param.getRequestLimit());

		// Opening with another pk still loads record 1 with the saved values.
		model = open("scmc_rpt_param", 99L).getModel();
		assertEquals(1L, model.getDataEntity().getPkValue());
		assertEquals(20, model.getValue("querylimit"));
		assertEquals(true, model.getValue("enablelog"));
	}
}
