/*
 * Builds the demo data and report configuration that the report tests query, plus helpers that
 * turn results into text. `reset` deletes every demo and report-configuration record and the
 * `t_im_invdbparam` rows, sets current user 1, then saves two materials, two bills and two stock
 * rows; `m1` and `m2` keep the saved materials. `newConf` assembles an enabled configuration that
 * is not yet saved; `colMap` and `joinEntity` save their own records first. A test adds sources or
 * plug-ins and must save the configuration before calling `ctx`, because `ctx` loads it by report
 * number. `query` runs the report, closes the `DataSet` and returns each row as a "|"-joined
 * string.
 */
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.common.QueryType;

/** Demo data and a report configuration of demo_report saved through the ORM stand-in. */
class Fixture {

	/**
	 * Each comma item is repocol|srccol|fullsrccol in the format `mapInfo` reads; for example
	 * "matnumber|material.number|billentry.material.number" feeds report column matnumber from the
	 * entry material's number.
	 */
	static final String BILL_MAP = "material|material|billentry.material,matnumber|material.number|billentry.material.number,"
			+ "warehouse|warehouse|billentry.warehouse,gift|gift|billentry.gift,qty|qty|billentry.qty";
	/**
	 * The aliases equal the report column names, so the join block's map can pair them by name;
	 * the inner join on demo_material supplies matnumber.
	 */
	static final String STOCK_SQL = "select t1.material material, t2.number matnumber, t1.warehouse warehouse, t1.qty qty "
			+ "from demo_stock t1 inner join demo_material t2 on t2.id = t1.material";
	/**
	 * "gift|||期初" leaves srccol and fullsrccol empty, so `mapInfo` stores null for both and "期初"
	 * as the default; every stock row then shows gift as "期初".
	 */
	static final String STOCK_JOIN_MAP = "material|material,matnumber|matnumber,warehouse|warehouse,gift|||期初,qty|qty";

	/**
	 * Hold the saved materials; `reset` reassigns them, so they are valid only after `reset` has
	 * run in the current test.
	 */
	static DynamicObject m1, m2;

	/** Removes what earlier tests left and saves the demo rows again. */
	static void reset() {
		// Configuration, request, log and parameter entities are cleared too, so limits and logs
		// counted by one test never reach the next.
		for(String entity : new String[] {"demo_material", "demo_bill", "demo_stock", "scmc_report_conf", "scmc_report_colmap",
				"scmc_rpt_joinentity", "scmc_rpt_request", "scmc_rpt_query_log", "scmc_rpt_param"}) {
			// The always-true filter "1 = 1" selects every row.
			DeleteServiceHelper.delete(entity, new QFilter("1", "=", 1).toArray());
		}
		// This table holds keys such as rptUserReqCount, which `QueryLimitTest` inserts with raw
		// SQL, so it is emptied the same way.
		DB.execute(new DBRoute("scm"), "delete from t_im_invdbparam");
		// `QueryLimitTest` expects request rows and logs with creater 1.
		RequestContext.getOrCreate().setCurrUserId(1L);
		m1 = material("M001", "螺栓");
		m2 = material("M002", "螺母");
		// Each array is material, warehouse, qty text and gift flag. Summed across both bills:
		// M001/W1 10+7=17, M001/W2 3, M002/W1 5 (a gift), M002/W3 8.
		bill("RK001", "2024-01-10", new Object[][] {{m1, "W1", "10", false}, {m2, "W1", "5", true}, {m1, "W2", "3", false}});
		bill("RK002", "2024-02-10", new Object[][] {{m1, "W1", "7", false}, {m2, "W3", "8", false}});
		// These rows reach the report only through the join block's SQL: M002 in W2 is 20 and M001
		// in W1 is 4.
		stock(m2, "W2", "20");
		stock(m1, "W1", "4");
	}

	static DynamicObject entity(String number) {
		// Loads the entity metadata record whose number is given; the configuration fields
		// reference these records.
		return BusinessDataServiceHelper.loadSingle(number, "bos_entityobject");
	}

	static Date date(String text) {
		try {
			// A new formatter is made on each call because `SimpleDateFormat` keeps mutable state;
			// the result is local midnight of that day.
			return new SimpleDateFormat("yyyy-MM-dd").parse(text);
		}catch(ParseException e) {
			// The checked exception is wrapped so callers can build dates inline.
			throw new IllegalArgumentException(e);
		}
	}

	private static DynamicObject material(String number, String name) {
		DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("demo_material");
		mat.set("number", number);
		mat.set("name", name);
		// Returns the saved object so bill and stock rows can reference its primary key.
		return save(mat);
	}

	private static void bill(String billNo, String bizDate, Object[][] rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_bill");
		bill.set("billno", billNo);
		bill.set("bizdate", date(bizDate));
		for(Object[] vals : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", vals[0]);
			row.set("warehouse", vals[1]);
			// The quantity is given as text so the `BigDecimal` value is exact.
			row.set("qty", new BigDecimal((String)vals[2]));
			row.set("gift", vals[3]);
		}
		save(bill);
	}

	private static void stock(DynamicObject material, String warehouse, String qty) {
		DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("demo_stock");
		stock.set("material", material);
		stock.set("warehouse", warehouse);
		stock.set("qty", new BigDecimal(qty));
		save(stock);
	}

	static DynamicObject save(DynamicObject obj) {
		// Saves a one-element array and returns the single saved object, which carries the primary
		// key.
		return SaveServiceHelper.save(new DynamicObject[] {obj})[0];
	}

	/** maps: "repocol|srccol|fullsrccol|defval" items joined by commas; the last parts may be left out. */
	private static JSONObject mapInfo(String maps) {
		// The four keys are in part order: the part at index i goes into the array under keys[i].
		String[] keys = {"repocol", "srccol", "fullsrccol", "defval"};
		JSONObject info = new JSONObject();
		for(String key : keys) {
			info.put(key, new ArrayList<String>());
		}
		for(String map : maps.split(",")) {
			// The -1 limit keeps empty parts and `copyOf` pads with nulls, so there are always
			// four parts: "gift|||期初" gives gift, "", "", 期初, and "qty|qty" gives qty, qty, null,
			// null.
			String[] parts = Arrays.copyOf(map.split("\\|", -1), 4);
			for(int i = 0; i < 4; i++) {
				// Empty and missing parts both become null, so all four arrays grow by one per
				// item and their indexes stay aligned.
				info.getJSONArray(keys[i]).add(parts[i] == null || parts[i].isEmpty() ? null : parts[i]);
			}
		}
		return info;
	}

	static DynamicObject colMap(String srcEntity, String maps) {
		DynamicObject colMap = BusinessDataServiceHelper.newDynamicObject("scmc_report_colmap");
		colMap.set("repoentity", entity("demo_repo"));
		colMap.set("srcentity", entity(srcEntity));
		// Stored as JSON text holding four parallel arrays.
		colMap.set("mapinfo_tag", mapInfo(maps).toJSONString());
		return save(colMap);
	}

	static DynamicObject joinEntity(String sql, String maps, String loadType) {
		DynamicObject join = BusinessDataServiceHelper.newDynamicObject("scmc_rpt_joinentity");
		join.set("repoentity", entity("demo_repo"));
		join.set("sqlinfo_tag", sql);
		join.set("loadtype", loadType);
		join.set("mapinfo_tag", mapInfo(maps).toJSONString());
		return save(join);
	}

	/** An enabled configuration (not saved yet): the columns, the bill source block and the stock join block. */
	static DynamicObject newConf(String loadType) {
		DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("scmc_report_conf");
		conf.set("report", entity("demo_report"));
		conf.set("repo", entity("demo_repo"));
		conf.set("timeout", 5);
		// Status "1" marks the configuration enabled; `ReportConfLoadTest` shows that one saved
		// with "0" is not found.
		conf.set("status", "1");
		for(String col : new String[] {"material", "matnumber", "warehouse", "gift", "qty"}) {
			conf.getDynamicObjectCollection("colsentry").addNew().set("repo_col", col);
		}
		addSrc(conf, "demo_bill", BILL_MAP);
		DynamicObject join = conf.getDynamicObjectCollection("joinentry").addNew();
		// The join entity record is saved here with the given load type, before the configuration
		// itself.
		join.set("joinentity", joinEntity(STOCK_SQL, STOCK_JOIN_MAP, loadType));
		join.set("joinblockstatus", true);
		return conf;
	}

	static DynamicObject addSrc(DynamicObject conf, String srcEntity, String maps) {
		DynamicObject src = conf.getDynamicObjectCollection("srcentry").addNew();
		src.set("srcentity", entity(srcEntity));
		// `colMap` saves its record at once, but this source row is stored only when the
		// configuration is saved.
		src.set("colmap", colMap(srcEntity, maps));
		src.set("blockstatus", true);
		return src;
	}

	static void addPlugin(DynamicObject conf, Class<?> plugin, boolean enable) {
		DynamicObject row = conf.getDynamicObjectCollection("pluginentry").addNew();
		// Only the class name is stored; `ReportConfLoadTest` shows that the loader instantiates
		// enabled rows in entry order and skips disabled ones.
		row.set("pluginclass", plugin.getName());
		row.set("pluginstatus", enable);
	}

	/** A query of matnumber, warehouse, gift and qty, summed by matnumber and in total. */
	static ReportDataCtx ctx(QueryType type) {
		ReportDataCtx ctx = new ReportDataCtx();
		// Loads by report number, so the configuration must already be saved.
		ctx.setReportConf(ReportDataHandle.loadReportConf("demo_report"));
		ctx.setParams(new HashMap<>());
		ctx.setQueryType(type);
		ctx.setShowKeyCols(cols("matnumber", "warehouse", "gift"));
		ctx.setShowQtyCols(cols("qty"));
		ctx.setSumQtyCols4Count(cols("qty"));
		return ctx;
	}

	static Set<String> cols(String... cols) {
		// A `LinkedHashSet` keeps the given order, which fixes the order of the shown columns.
		return new LinkedHashSet<>(Arrays.asList(cols));
	}

	/** Each row as its values joined by "|", the quantity without trailing zeros. */
	static List<String> rows(DataSet data) {
		List<String> rows = new ArrayList<>();
		// Values are then read by index in field-name order.
		String[] names = data.getRowMeta().getFieldNames();
		for(Row row : data) {
			StringBuilder text = new StringBuilder();
			for(int i = 0; i < names.length; i++) {
				Object val = row.get(i);
				// `stripTrailingZeros` with `toPlainString` turns "17.0000" into "17" and never
				// yields exponent notation; null values print as "null".
				text.append(i == 0 ? "" : "|").append(val instanceof BigDecimal ? ((BigDecimal)val).stripTrailingZeros().toPlainString() : val);
			}
			rows.add(text.toString());
		}
		return rows;
	}

	static List<String> query(ReportDataCtx ctx) {
		// The rows are copied into strings before try-with-resources closes the `DataSet`.
		try(DataSet data = ReportDataHandle.queryDataSet(ctx)) {
			return rows(data);
		}
	}
}
