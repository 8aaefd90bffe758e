/*
 * Tests the column-path helpers against the demo_bill entity, read once from metadata per test
 * instance. Dotted column keys become display-name paths and fully qualified paths. For unknown
 * columns the name and path lookups return a message text, while checkExist throws. The
 * model-based entity lookup reads a base-data field on a colmap form opened through the shared
 * open helper.
 */
package kd.bplat.scmc.report.conf.form;

import static kd.bplat.scmc.report.conf.form.ReportColMapEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ColMapUtilTest {

	private final MainEntityType bill = MetadataServiceHelper.getDataEntityType("demo_bill");

	@Test
	public void namesAndPathsOfDottedColumns() {
		assertEquals("物料明细.物料.编码", ColMapUtil.getColFullName(bill, "material.number"));
		assertEquals("物料明细.数量", ColMapUtil.getColFullName(bill, "billentry.qty"));
		assertEquals("库存组织.名称", ColMapUtil.getColFullName(bill, "org.name"));
		assertEquals("ID", ColMapUtil.getColFullName(bill, "id"));
		// A column given without its entry prefix gets one: material belongs to billentry, so
		// billentry is put in front, while header fields such as org stay as given.
		assertEquals("billentry.material.number", ColMapUtil.getFullCol(bill, "material.number"));
		assertEquals("org.number", ColMapUtil.getFullCol(bill, "org.number"));
		assertEquals("billentry.qty", ColMapUtil.getFullCol(bill, "billentry.qty"));
		ColMapUtil.checkExist(bill, "billentry.material.number");
		// No exception here even though the part after billno is not a field.
		ColMapUtil.checkExist(bill, "billno.notchecked");

		IDataModel model = open("scmc_report_colmap", null).getModel();
		model.setValue("srcentity", "demo_bill");
		assertEquals("demo_bill", ColMapUtil.getMainEntityType(model, "srcentity").getName());
	}

	@Test
	public void unknownOrEmptyColumnsAndEntities() {
		// Blank input gives null, whereas unknown fields give a message text rather than an
		// exception.
		assertNull(ColMapUtil.getColFullName(bill, " "));
		assertEquals("字段“material.nosuch”不存在，请删除。", ColMapUtil.getColFullName(bill, "material.nosuch"));
		assertEquals("字段“billentry.nosuch”不存在，请删除。", ColMapUtil.getColFullName(bill, "billentry.nosuch"));
		assertEquals("字段“nosuch.number”不存在，请删除。", ColMapUtil.getFullCol(bill, "nosuch.number"));
		// checkExist throws for unknown header, reference and entry fields alike, and the message
		// quotes the column as passed.
		for (String col : new String[] { "nosuch", "material.nosuch", "billentry.nosuch" }) {
			try {
				ColMapUtil.checkExist(bill, col);
				fail(col);
			} catch (KDBizException e) {
				assertEquals("实体对象“demo_bill”，找不到字段“" + col + "”，请检查字段是否存在或引用属性是否正确。", e.getMessage());
			}
		}
		IDataModel model = open("scmc_report_colmap", null).getModel();
		// An unknown entity number makes the lookup throw rather than return null.
		model.setValue("repoentity", "nosuch");
		try {
			ColMapUtil.getMainEntityType(model, "repoentity");
			fail();
		} catch (KDBizException e) {
			assertEquals("先选择“字段库”。", e.getMessage());
		}
	}
}
