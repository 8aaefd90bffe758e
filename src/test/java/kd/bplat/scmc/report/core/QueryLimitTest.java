/*
 * Tests the concurrency limits that a query's request row enforces and the row limits that the
 * global parameters apply per query type. A query holds a scmc_rpt_request row while it runs,
 * which `Probe` captures at `setupCtx`. `running` saves request rows for other users or reports,
 * live or already expired. `saveParam` writes the single global parameter record. `assertRefused`
 * checks the refusal message and that a refused query leaves the request rows unchanged. `setUp`
 * saves a configuration with a report request limit of 2 and `Probe` enabled.
 */
package kd.bplat.scmc.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/** Request limits while a query runs, and data limits from the global parameters. */
public class QueryLimitTest {

	/** Reads the request rows while the query runs. */
	public static class Probe implements IReportDataHandle {
		/**
		 * Static because the loader creates the instance; it is set during `setupCtx`, so it shows
		 * the rows present while the query runs.
		 */
		static List<String> seen;

		@Override
		public void setupCtx(ReportDataCtx ctx) {
			seen = requests();
		}
	}

	/**
	 * The saved configuration's key; `running` uses it as repconf so those rows count toward this
	 * report.
	 */
	private Object confId;

	@Before
	public void setUp() {
		Fixture.reset();
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_SUP_QUERY);
		conf.set("reqlimit", 2);
		Fixture.addPlugin(conf, Probe.class, true);
		confId = Fixture.save(conf).getPkValue();
	}

	private static List<String> requests() {
		// Each row reads "creater|type".
		return Fixture.rows(QueryServiceHelper.queryDataSet("test", "scmc_rpt_request", "creater,type", null, null));
	}

	private static void running(long user, Object confId, int minutes) {
		DynamicObject req = BusinessDataServiceHelper.newDynamicObject("scmc_rpt_request");
		req.set("creater", user);
		req.set("repconf", confId);
		req.set("type", QueryType.RPT_QUERY.getType());
		req.set("createdate", new Date());
		// The timeout is now plus the given minutes; a negative value gives an already expired
		// row.
		req.set("timeout", new Date(System.currentTimeMillis() + minutes * 60000L));
		Fixture.save(req);
	}

	private static void saveParam(int requestLimit, int queryLimit, int exportLimit) {
		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("scmc_rpt_param");
		// A fixed id keeps a single parameter record.
		param.set("id", 1L);
		param.set("requestlimit", requestLimit);
		param.set("querylimit", queryLimit);
		param.set("exportlimit", exportLimit);
		Fixture.save(param);
	}

	private static int query(QueryType type) {
		return Fixture.query(Fixture.ctx(type)).size();
	}

	private static void assertRefused(QueryType type, String msg) {
		List<String> before = requests();
		try {
			query(type);
			fail();
		}catch(KDBizException e) {
			assertEquals(msg, e.getMessage());
		}
		// A refused query must not leave a request row behind.
		assertEquals(before, requests());
	}

	@Test
	public void holdsRequestRowWhileQuerying() {
		// Six grouped rows: bills give M001/W1 17, M002/W1 5, M001/W2 3 and M002/W3 8; stock gives
		// M002/W2 and M001/W1.
		assertEquals(6, query(QueryType.RPT_QUERY));
		// While running, exactly one request row exists, of user 1 with the query's type.
		assertEquals(Arrays.asList("1|" + QueryType.RPT_QUERY.getType()), Probe.seen);
		// The request row is removed once the query ends.
		assertEquals(0, requests().size());
	}

	@Test
	public void limitsRequestsPerUser() {
		// An expired row of the same user does not block the query.
		running(1L, confId, -1);
		assertEquals(6, query(QueryType.RPT_QUERY));
		running(1L, confId, 5);
		// A live RPT_QUERY row of user 1 refuses a second RPT_QUERY by that user, while CODE_API
		// and user 2 still pass.
		assertRefused(QueryType.RPT_QUERY, "正在查询处理中，请稍后再试。");
		assertEquals(6, query(QueryType.CODE_API));
		RequestContext.getOrCreate().setCurrUserId(2L);
		assertEquals(6, query(QueryType.RPT_QUERY));
		RequestContext.getOrCreate().setCurrUserId(1L);
		// rptUserReqCount 2 lets user 1 run a second query beside the live one.
		DB.execute(new DBRoute("scm"), "insert into t_im_invdbparam(fkey, fvalue) values (?, ?)", "rptUserReqCount", "2");
		assertEquals(6, query(QueryType.RPT_QUERY));
	}

	@Test
	public void limitsRequestsPerReportAndSystem() {
		running(7L, confId, 5);
		assertEquals(6, query(QueryType.CODE_API));
		running(8L, confId, 5);
		// The configuration's reqlimit 2 counts every user's live rows on this report, and
		// CODE_API queries are refused too.
		assertRefused(QueryType.CODE_API, "当前报表同一时刻所有用户查询频次超过并发上限值2，为保障系统稳定，请稍后再试。");

		Fixture.reset();
		// After `reset` the new configuration has no reqlimit, and the parameter record sets a
		// system-wide limit of 3.
		saveParam(3, 0, 0);
		Fixture.save(Fixture.newConf(JoinBlockConf.LOAD_SUP_QUERY));
		// Rows of other report configurations still count toward the system-wide limit.
		running(7L, -1L, 5);
		running(8L, -2L, 5);
		assertEquals(6, query(QueryType.CODE_API));
		running(9L, -3L, 5);
		assertRefused(QueryType.CODE_API, "同一时刻所有用户查询频次超过并发上限值3，为保障系统稳定，请稍后再试。");
	}

	@Test
	public void limitsDataByQueryType() {
		saveParam(0, 3, 5);
		List<String> all = new ArrayList<>();
		for(QueryType type : QueryType.values()) {
			ReportDataCtx ctx = Fixture.ctx(type);
			ctx.setSumKeyCols4Count(Fixture.cols("matnumber"));
			ctx.setShowTotalQty(true);
			all.add(type + ":" + Fixture.query(ctx).size());
		}
		// CODE_API keeps all 9 rows (6 grouped, 2 matnumber subtotals, 1 total); RPT_QUERY is cut
		// to the query limit 3 and RPT_EXPORT to the export limit 5.
		assertEquals(Arrays.asList("CODE_API:9", "RPT_QUERY:3", "RPT_EXPORT:5"), all);
		// Logs show rowcount -1 for CODE_API and the full count 9 for the limited types.
		assertEquals(Arrays.asList("1|-1|demo_report", "1|9|demo_report", "1|9|demo_report"), ReportQueryTest.logs());
	}

	@Test
	public void refusesASecondDataLimit() {
		ReportDataCtx ctx = Fixture.ctx(QueryType.RPT_EXPORT);
		// A data limit set on the context before an RPT_EXPORT query is refused with the message
		// below.
		ctx.setDataLimit(2);
		try {
			Fixture.query(ctx);
			fail();
		}catch(KDBizException e) {
			assertEquals("ReportDataCtx.setDataLimit不能重复设置。", e.getMessage());
		}
	}
}
