/*
 * Checks how `loadReportConf` turns a saved configuration into a `ReportConf`, and which errors it
 * raises. The first test builds a configuration with extra columns, a second source block with
 * defaults and a data filter, a disabled block, repeated plug-ins and a second join block. It then
 * checks column types and reference names, the plug-in order, the block maps, defaults and
 * filters, the rewritten join SQL with each column's table alias, and the join defaults. The
 * second test checks the messages for a disabled configuration and for a plug-in class that is
 * missing or does not implement `IReportDataHandle`.
 */
package kd.bplat.scmc.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/** Loading an enabled report configuration. */
public class ReportConfLoadTest {

	/**
	 * Empty plug-ins: only which classes are instantiated, and their order, is checked.
	 */
	public static class PluginA implements IReportDataHandle {
	}

	public static class PluginB implements IReportDataHandle {
	}

	@Before
	public void setUp() {
		Fixture.reset();
	}

	@Test
	public void loadsColumnsPluginsAndBlocks() {
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_NO_FS);
		// Only number and name appear in the loaded reference names, so "nosuch" is dropped.
		conf.getDynamicObjectCollection("colsentry").get(0).set("showrefprops", "number,name,nosuch");
		// This makes six column rows, but only five are loaded, so removedcol is left out.
		conf.getDynamicObjectCollection("colsentry").addNew().set("repo_col", "removedcol");
		// The defaults are typed by column: "W9" stays a string, "NULL" becomes null and "2.5"
		// becomes a `BigDecimal`.
		DynamicObject stock = Fixture.addSrc(conf, "demo_stock", "material|material|material,warehouse|||W9,gift|||NULL,qty|||2.5");
		FilterCondition fc = new FilterCondition();
		fc.setFilterRow(Arrays.asList(new SimpleFilterRow("warehouse", "=", "W2")));
		CRCondition cr = new CRCondition();
		cr.setFilterCondition(fc);
		// The serialized `CRCondition` is loaded as the block's data filter, warehouse = W2.
		stock.set("datafs_tag", SerializationUtils.toJsonString(cr));
		// A disabled block, so only two source blocks are loaded.
		Fixture.addSrc(conf, "demo_stock", "qty|qty|qty").set("blockstatus", false);
		Fixture.addPlugin(conf, PluginB.class, true);
		Fixture.addPlugin(conf, PluginA.class, false);
		// PluginA is listed twice, the first time disabled, so the loaded order is PluginB then
		// PluginA.
		Fixture.addPlugin(conf, PluginA.class, true);
		DynamicObject join2 = conf.getDynamicObjectCollection("joinentry").addNew();
		// The load type is left null; the defaults "5" and "null" become 5L for the long column
		// material and null for gift.
		join2.set("joinentity", Fixture.joinEntity("select warehouse warehouse from demo_stock", "warehouse|warehouse,material|||5,gift|||null", null));
		join2.set("joinblockstatus", true);
		Fixture.save(conf);

		ReportConf rc = ReportDataHandle.loadReportConf("demo_report");
		assertEquals("demo_repo", rc.getRepoEntity());
		// Six column rows are saved; removedcol is left out.
		assertEquals(5, rc.getBigTableColConf().size());
		Map<String, DataType> types = rc.getDataTypeMap();
		assertSame(DataType.LongType, types.get("material"));
		assertSame(DataType.StringType, types.get("gift"));
		assertSame(DataType.BigDecimalType, types.get("qty"));
		Map<String, String> refNames = new HashMap<>();
		refNames.put("number", "编码");
		refNames.put("name", "名称");
		// Reference names are keyed by property; the values come from the referenced entity.
		assertEquals(refNames, rc.getBigTableColConf().get(0).getRefPropNames());
		assertEquals(2, rc.getPlugins().size());
		assertSame(PluginB.class, rc.getPlugins().get(0).getClass());
		assertSame(PluginA.class, rc.getPlugins().get(1).getClass());

		assertEquals(2, rc.getSrcBlockConf().size());
		SrcBlockConf bill = rc.getSrcBlockConf().get(0);
		assertEquals("demo_bill", bill.getSrcEntity());
		assertEquals("billentry.material.number", bill.getRepoColFullSrcColMap().get("matnumber"));
		// A block without datafs_tag has a null data filter.
		assertNull(bill.getDataFs());
		SrcBlockConf stockBlock = rc.getSrcBlockConf().get(1);
		Map<String, Object> defVals = new HashMap<>();
		defVals.put("warehouse", "W9");
		defVals.put("gift", null);
		defVals.put("qty", new BigDecimal("2.5"));
		assertEquals(defVals, stockBlock.getDefVals());
		assertEquals("warehouse", stockBlock.getDataFs().getProperty());
		assertEquals("W2", stockBlock.getDataFs().getValue());

		JoinBlockConf join = rc.getJoinBlockConf().get(0);
		// The loaded SQL lists t1's columns before t2's, puts each clause on its own line and ends
		// every line with \r\n.
		assertEquals("select t1.material material,t1.warehouse warehouse,t1.qty qty,t2.number matnumber\r\n"
				+ "from demo_stock t1\r\ninner join demo_material t2 on t2.id = t1.material\r\n", join.getEntitySql());
		Map<String, String> colEntity = new HashMap<>();
		colEntity.put("material", "t1");
		colEntity.put("matnumber", "t2");
		colEntity.put("warehouse", "t1");
		colEntity.put("qty", "t1");
		// Each report column is tied to the alias of the table that supplies it.
		assertEquals(colEntity, join.getColEntityMap());
		assertEquals("期初", join.getDefVals().get("gift"));
		assertEquals(JoinBlockConf.LOAD_NO_FS, join.getLoadType());
		assertEquals("select t1.warehouse warehouse\r\nfrom demo_stock t1\r\n", rc.getJoinBlockConf().get(1).getEntitySql());
		// join block defaults are typed like source block ones
		defVals.clear();
		defVals.put("material", 5L);
		defVals.put("gift", null);
		assertEquals(defVals, rc.getJoinBlockConf().get(1).getDefVals());
	}

	@Test
	public void refusesMissingConfAndUnknownPlugin() {
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_NO_FS);
		// A disabled configuration counts as missing.
		conf.set("status", "0");
		Fixture.save(conf);
		assertMessage("未读取到启用的报表配置。", "demo_report");

		conf = Fixture.newConf(JoinBlockConf.LOAD_NO_FS);
		// A class name that does not exist gives the same message as one that exists but is not a
		// plug-in.
		conf.getDynamicObjectCollection("pluginentry").addNew().set("pluginclass", "demo.NoSuchPlugin");
		conf.getDynamicObjectCollection("pluginentry").get(0).set("pluginstatus", true);
		Fixture.save(conf);
		assertMessage("插件“demo.NoSuchPlugin”不存在或者该插件没有实现接口“" + IReportDataHandle.class.getName() + "”，请检查报表配置。",
				"demo_report");

		// `String` exists but does not implement the interface.
		conf.getDynamicObjectCollection("pluginentry").get(0).set("pluginclass", "java.lang.String");
		Fixture.save(conf);
		assertMessage("插件“java.lang.String”不存在或者该插件没有实现接口“" + IReportDataHandle.class.getName() + "”，请检查报表配置。",
				"demo_report");
	}

	/**
	 * `fail()` throws `AssertionError`, which the catch does not take, so a load that does not
	 * throw fails the test.
	 */
	private static void assertMessage(String msg, String report) {
		try {
			ReportDataHandle.loadReportConf(report);
			fail();
		}catch(KDBizException e) {
			assertEquals(msg, e.getMessage());
		}
	}
}
