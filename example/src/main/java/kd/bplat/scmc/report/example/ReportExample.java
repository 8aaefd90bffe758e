/*
 * Seeds two demo materials, two bills and two stock rows, then saves a column mapping from the
 * bill source and a SQL-based join mapping over stock, both for the same report entity. It then
 * saves a report configuration that lists the report columns and enables one source entry and one
 * join entry. Finally it loads that configuration by report number into a ReportDataCtx, runs the
 * query and prints the field names and every row, tab-separated. The materials are saved first
 * because the bill and stock rows hold the saved objects. The configuration is saved before it is
 * loaded by number.
 */
package kd.bplat.scmc.report.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;

/**
 * 示例：保存演示数据和报表配置，查询报表并逐行打印。
 */
public class ReportExample {

	public static void main(String[] args) {
		DynamicObject[] mats = { material("M001", "螺栓"), material("M002", "螺母") };
		// Each inner array is read by position in bill(): material, warehouse, quantity as text,
		// then gift flag. For example, RK001 gets three entry rows, two of them in W1.
		bill("RK001", new Object[][] { { mats[0], "W1", "10", false }, { mats[1], "W1", "5", true }, { mats[0], "W2", "3", false } });
		bill("RK002", new Object[][] { { mats[0], "W1", "7", false }, { mats[1], "W3", "8", false } });
		// These stock rows are the tables named in the join entity's SQL below.
		stock(mats[1], "W2", "20");
		stock(mats[0], "W1", "4");

		DynamicObject colMap = BusinessDataServiceHelper.newDynamicObject("scmc_report_colmap");
		colMap.set("repoentity", entity("demo_repo"));
		colMap.set("srcentity", entity("demo_bill"));
		// The arrays are parallel by position, so report column "material" maps to source
		// "material" and to full path "billentry.material". Adding a column means adding one
		// element to every array, defval and remark included.
		colMap.set("mapinfo_tag", "{\"repocol\":[\"material\",\"matnumber\",\"warehouse\",\"gift\",\"qty\"],"
				+ "\"srccol\":[\"material\",\"material.number\",\"warehouse\",\"gift\",\"qty\"],"
				+ "\"fullsrccol\":[\"billentry.material\",\"billentry.material.number\",\"billentry.warehouse\",\"billentry.gift\",\"billentry.qty\"],"
				+ "\"defval\":[null,null,null,null,null],\"remark\":[null,null,null,null,null]}");
		DynamicObject joinEntity = BusinessDataServiceHelper.newDynamicObject("scmc_rpt_joinentity");
		joinEntity.set("repoentity", entity("demo_repo"));
		joinEntity.set("sqlinfo_tag", "select t1.material material, t2.number matnumber, t1.warehouse warehouse, t1.qty qty "
				+ "from demo_stock t1 inner join demo_material t2 on t2.id = t1.material");
		// At the gift position the source column is null and defval holds a constant instead,
		// because the stock SQL selects no gift column.
		joinEntity.set("mapinfo_tag", "{\"repocol\":[\"material\",\"matnumber\",\"warehouse\",\"gift\",\"qty\"],"
				+ "\"srccol\":[\"material\",\"matnumber\",\"warehouse\",null,\"qty\"],"
				+ "\"defval\":[null,null,null,\"期初\",null],\"remark\":[null,null,null,null,null]}");
		SaveServiceHelper.save(new DynamicObject[] { colMap, joinEntity });

		DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("scmc_report_conf");
		conf.set("report", entity("demo_report"));
		conf.set("repo", entity("demo_repo"));
		conf.set("timeout", 5);
		conf.set("status", "1");
		// Report columns are added in this order, one colsentry row each.
		for (String col : new String[] { "material", "matnumber", "warehouse", "gift", "qty" }) {
			conf.getDynamicObjectCollection("colsentry").addNew().set("repo_col", col);
		}
		DynamicObject src = conf.getDynamicObjectCollection("srcentry").addNew();
		src.set("srcentity", entity("demo_bill"));
		src.set("colmap", colMap);
		src.set("blockstatus", true);
		DynamicObject join = conf.getDynamicObjectCollection("joinentry").addNew();
		join.set("joinentity", joinEntity);
		join.set("joinblockstatus", true);
		SaveServiceHelper.save(new DynamicObject[] { conf });

		// The configuration must be loaded into the context before the query, and the column sets
		// below name report columns from the list above.
		ReportDataCtx ctx = new ReportDataCtx();
		ctx.setReportConf(ReportDataHandle.loadReportConf("demo_report"));
		ctx.setParams(new HashMap<>());
		ctx.setQueryType(QueryType.RPT_QUERY);
		// cols() keeps insertion order, so the key columns stay in the order given: matnumber,
		// warehouse, gift.
		ctx.setShowKeyCols(cols("matnumber", "warehouse", "gift"));
		ctx.setShowQtyCols(cols("qty"));
		ctx.setSumKeyCols4Count(cols("matnumber"));
		ctx.setSumQtyCols4Count(cols("qty"));
		ctx.setShowTotalQty(true);
		// Restricts warehouse to W1 and W2, so the W3 row of RK002 falls outside the filter.
		ctx.setCommonFs(new QFilter("warehouse", "in", Arrays.asList("W1", "W2")));
		// try-with-resources closes the result DataSet once printing ends, even if printing
		// throws.
		try (DataSet result = ReportDataHandle.queryDataSet(ctx)) {
			String[] names = result.getRowMeta().getFieldNames();
			System.out.println(String.join("\t", names));
			for (Row row : result) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < names.length; i++) {
					// The first value gets no leading tab, so each line has exactly names.length -
					// 1 separators.
					line.append(i == 0 ? "" : "\t").append(row.get(i));
				}
				System.out.println(line);
			}
		}
	}

	/**
	 * LinkedHashSet keeps the argument order and drops repeated names.
	 */
	private static Set<String> cols(String... cols) {
		return new LinkedHashSet<>(Arrays.asList(cols));
	}

	/**
	 * Loads the bos_entityobject record keyed by the given entity number, for use as an entity
	 * reference.
	 */
	private static DynamicObject entity(String number) {
		return BusinessDataServiceHelper.loadSingle(number, "bos_entityobject");
	}

	private static DynamicObject material(String number, String name) {
		DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("demo_material");
		mat.set("number", number);
		mat.set("name", name);
		// Returns the element from the save result so that later bill and stock rows reference the
		// stored material.
		return SaveServiceHelper.save(new DynamicObject[] { mat })[0];
	}

	private static void bill(String billNo, Object[][] rows) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_bill");
		bill.set("billno", billNo);
		for (Object[] vals : rows) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", vals[0]);
			row.set("warehouse", vals[1]);
			// The quantity text becomes an exact BigDecimal. Non-numeric text throws
			// NumberFormatException, and a non-String element fails the cast.
			row.set("qty", new BigDecimal((String) vals[2]));
			row.set("gift", vals[3]);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	private static void stock(DynamicObject material, String warehouse, String qty) {
		DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("demo_stock");
		stock.set("material", material);
		stock.set("warehouse", warehouse);
		stock.set("qty", new BigDecimal(qty));
		SaveServiceHelper.save(new DynamicObject[] { stock });
	}
}
