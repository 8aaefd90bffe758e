package kd.bplat.scmc.report.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/** A source block's query split by its FsSplitListener. */
public class QuerySplitTest {

	static final List<String> CALLS = new ArrayList<>();

	static QFilter dataFs;

	static String splitKey;

	/** Splits "in" values one by one and a date range at 2024-01-10, when it holds that day. */
	public static class Splitter implements IReportDataHandle, FsSplitListener {

		@Override
		public void modifyBlocks(List<SrcBlockConf> blocks, ReportDataCtx ctx) {
			blocks.get(0).setSplitListen(this);
			blocks.get(0).setDataFs(dataFs);
		}

		@Override
		public String getSplitKey() {
			return splitKey;
		}

		@Override
		public List<Set<Object>> splitIdVal(Set<Object> vals) {
			CALLS.add("in:" + vals.size());
			List<Set<Object>> sets = new ArrayList<>();
			for(Object val : vals) {
				sets.add(new HashSet<>(Collections.singleton(val)));
			}
			return sets;
		}

		@Override
		public Date[] splitDateFromTo(Date from, Date to) {
			CALLS.add("date:" + from.getTime() + "-" + to.getTime());
			Date mid = Fixture.date("2024-01-10");
			return from.before(mid) && to.after(mid) ? new Date[] {from, mid, to} : new Date[] {from, to};
		}
	}

	@Before
	public void setUp() {
		Fixture.reset();
		CALLS.clear();
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_SUP_QUERY);
		Fixture.addPlugin(conf, Splitter.class, true);
		Fixture.save(conf);
	}

	private static List<String> query(QFilter fs) {
		ReportDataCtx ctx = Fixture.ctx(QueryType.CODE_API);
		ctx.setCommonFs(fs);
		// the order of the pieces follows the listener's sets
		List<String> rows = Fixture.query(ctx);
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void splitsInValues() {
		splitKey = "billentry.material";
		dataFs = null;
		QFilter fs = new QFilter("material", "in", Arrays.asList(Fixture.m1.getPkValue(), Fixture.m2.getPkValue()));
		assertEquals(Arrays.asList("M001|W1|否|17", "M001|W1|期初|4", "M002|W1|是|5"), query(fs.and("warehouse", "=", "W1")));
		assertEquals(Arrays.asList("in:2"), CALLS);
	}

	@Test
	public void splitsDateRange() {
		splitKey = "bizdate";
		Date from = Fixture.date("2024-01-01");
		Date to = Fixture.date("2024-02-10");
		dataFs = new QFilter("bizdate", ">=", from).and("bizdate", "<=", to);
		// RK001 lies on the inner edge, RK002 on the upper one: each is read once
		assertEquals(Arrays.asList("M001|W1|否|17", "M001|W1|期初|4", "M002|W1|是|5"), query(new QFilter("warehouse", "=", "W1")));
		assertEquals(Arrays.asList("date:" + from.getTime() + "-" + to.getTime()), CALLS);
		// a range left in one piece keeps the user's upper operator: RK002 is not read
		dataFs = new QFilter("bizdate", ">=", Fixture.date("2024-01-11")).and("bizdate", "<", to);
		assertEquals(Arrays.asList("M001|W1|期初|4"), query(new QFilter("warehouse", "=", "W1")));
	}

	@Test
	public void leavesOtherFiltersWhole() {
		splitKey = "bizdate";
		// two upper bounds are no range
		dataFs = new QFilter("bizdate", "<=", Fixture.date("2024-01-31")).and("bizdate", "<", Fixture.date("2024-02-01"));
		assertEquals(Arrays.asList("M001|W1|否|10", "M001|W1|期初|4", "M002|W1|是|5"), query(new QFilter("warehouse", "=", "W1")));
		// one term that is not "in"
		splitKey = "billentry.material";
		dataFs = null;
		assertEquals(Arrays.asList("M001|W1|否|17", "M001|W1|期初|4"),
				query(new QFilter("material", "=", Fixture.m1.getPkValue()).and("warehouse", "=", "W1")));
		assertEquals(Arrays.asList(), CALLS);
	}
}
