package kd.bplat.scmc.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/** Querying source and join blocks into one grouped, summed result, with its query log. */
public class ReportQueryTest {

	@Before
	public void setUp() {
		Fixture.reset();
	}

	@Test
	public void queriesBlocksOfBothLoadTypes() {
		for(String loadType : new String[] {JoinBlockConf.LOAD_NO_FS, JoinBlockConf.LOAD_SUP_QUERY}) {
			Fixture.reset();
			Fixture.save(Fixture.newConf(loadType));
			ReportDataCtx ctx = Fixture.ctx(QueryType.RPT_QUERY);
			ctx.setSumKeyCols4Count(Fixture.cols("matnumber"));
			ctx.setShowTotalQty(true);
			ctx.setShowBlockEntity(true);
			ctx.setCommonFs(new QFilter("warehouse", "in", Arrays.asList("W1", "W2")));
			assertEquals(loadType, Arrays.asList("M001|W1|否|demo_bill|17", "M002|W1|是|demo_bill|5", "M001|W2|否|demo_bill|3",
					"M002|W2|期初|demo_stock|20", "M001|W1|期初|demo_stock|4", "M001|null|null|null|24", "M002|null|null|null|25",
					"null|null|null|null|49"), Fixture.query(ctx));
			assertEquals(Arrays.asList("1|8|demo_report"), logs());
		}
	}

	@Test
	public void leftJoinsOnSeveralColumns() {
		String sql = "select m.number matnumber, b.billentry.warehouse warehouse, s.qty qty from demo_bill b "
				+ "inner join demo_material m on m.id = b.billentry.material "
				+ "left join demo_stock s on s.material = b.billentry.material and s.warehouse = b.billentry.warehouse";
		for(String loadType : new String[] {JoinBlockConf.LOAD_NO_FS, JoinBlockConf.LOAD_SUP_QUERY}) {
			Fixture.reset();
			DynamicObject conf = Fixture.newConf(loadType);
			conf.getDynamicObjectCollection("srcentry").clear();
			conf.getDynamicObjectCollection("joinentry").get(0).set("joinentity",
					Fixture.joinEntity(sql, "matnumber|matnumber,warehouse|warehouse,qty|qty", loadType));
			Fixture.save(conf);
			assertEquals(loadType, Arrays.asList("M001|W1||8", "M002|W1||0", "M001|W2||0", "M002|W3||0"),
					Fixture.query(Fixture.ctx(QueryType.CODE_API)));
		}
	}

	@Test
	public void skipsDefaultsOfUnlistedColumns() {
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_NO_FS);
		// the join block's default on gift names a column the report does not list
		conf.getDynamicObjectCollection("colsentry").remove(3);
		Fixture.save(conf);
		ReportDataCtx ctx = Fixture.ctx(QueryType.CODE_API);
		ctx.setShowKeyCols(Fixture.cols("matnumber", "warehouse"));
		ctx.setCommonFs(new QFilter("warehouse", "=", "W1"));
		assertEquals(Arrays.asList("M001|W1|21", "M002|W1|5"), Fixture.query(ctx));
	}

	@Test
	public void groupsTheShownQuantities() {
		Fixture.save(Fixture.newConf(JoinBlockConf.LOAD_NO_FS));
		ReportDataCtx ctx = Fixture.ctx(QueryType.CODE_API);
		// no subtotal or total columns: the shown qty is still summed
		ctx.setSumQtyCols4Count(null);
		ctx.setCommonFs(new QFilter("warehouse", "=", "W2"));
		assertEquals(Arrays.asList("M001|W2|否|3", "M002|W2|期初|20"), Fixture.query(ctx));
	}

	@Test
	public void translatesUserFiltersPerBlock() {
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_NO_FS);
		conf.getDynamicObjectCollection("joinentry").clear();
		Fixture.addSrc(conf, "demo_stock", "material|material|material,qty|qty|qty,warehouse|||W9");
		Fixture.save(conf);
		// the stock block has a default warehouse: true or false for every row
		assertEquals(Arrays.asList("|W9||24"), query(new QFilter("warehouse", "=", "W9")));
		assertEquals(Arrays.asList("M001|W1|否|17", "M002|W1|是|5"), query(new QFilter("warehouse", "=", "W1")));
		// the stock block does not map matnumber and is left out
		assertEquals(Arrays.asList("M002|W1|是|5", "M002|W3|否|8"), query(new QFilter("matnumber", "=", "M002")));
		// a base data filter value keeps its values under the source column
		assertEquals(Arrays.asList("M002|W1|是|5", "M002|W3|否|8", "|W9||20"),
				query(new QFilter("material", "=", new MultiBaseDataFilterValue("demo_material", "material", Fixture.m2.getPkValue()))));
		// a column named by an expression value must be mapped too, and the value must name a column
		try {
			query(new QFilter("qty", ">", "matnumber", true));
			fail();
		}catch(KDBizException e) {
			assertEquals("表达式条件“qty > matnumber”无法转译为数据源条件，字段“matnumber”没有映射。", e.getMessage());
		}
		try {
			query(new QFilter("qty", ">", 5, true));
			fail();
		}catch(KDBizException e) {
			assertEquals("表达式条件“qty > 5”无法转译为数据源条件，请尝试输入其他条件。", e.getMessage());
		}
		// a block that allows unmatched columns keeps its rows
		Fixture.addPlugin(conf, AllowNotMatch.class, true);
		Fixture.save(conf);
		assertEquals(Arrays.asList("M002|W1|是|5", "M002|W3|否|8", "|W9||24"), query(new QFilter("matnumber", "=", "M002")));
	}

	public static class AllowNotMatch implements IReportDataHandle {
		@Override
		public void modifyBlocks(List<SrcBlockConf> blocks, ReportDataCtx ctx) {
			for(SrcBlockConf block : blocks) {
				block.setAllowNotMatch(true);
			}
		}
	}

	private static List<String> query(QFilter fs) {
		ReportDataCtx ctx = Fixture.ctx(QueryType.CODE_API);
		ctx.setCommonFs(fs);
		return Fixture.query(ctx);
	}

	@Test
	public void logsFailedQueryAndRefusesNullOutput() {
		Fixture.save(Fixture.newConf(JoinBlockConf.LOAD_SUP_QUERY));
		ReportDataCtx ctx = Fixture.ctx(QueryType.RPT_QUERY);
		// warehouse is read from t1 and matnumber from t2 of the join block
		QFilter fs = new QFilter("warehouse", "=", "W1").or(new QFilter("matnumber", "=", "M001"));
		ctx.setCommonFs(fs);
		try {
			ReportDataHandle.queryDataSet(ctx);
			fail();
		}catch(KDBizException e) {
			assertEquals("查询条件不能跨实体，请核对过滤条件正确性fs=" + fs, e.getMessage());
		}
		assertEquals(Arrays.asList("0|0|demo_report"), logs());
		try {
			ReportDataHandle.doAlgoXJob(Fixture.ctx(QueryType.RPT_QUERY), null);
			fail();
		}catch(KDBizException e) {
			assertEquals("ReportDataHandle.doAlgoXJob : IOutputHandle can not be null", e.getMessage());
		}
	}

	/** result|rowcount|rpt of each saved query log */
	static List<String> logs() {
		try(DataSet data = QueryServiceHelper.queryDataSet("test", "scmc_rpt_query_log", "result,rowcount,rpt", null, null)) {
			return Fixture.rows(data);
		}
	}
}
