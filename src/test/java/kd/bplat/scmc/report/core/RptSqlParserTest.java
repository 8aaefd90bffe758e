/*
 * Checks RptSqlParser on one three-table join and on faulty statements. Each case first runs
 * parseSqlInfo through parse. For the join, describe flattens every entity info to one line, so a
 * whole parse compares as a list of strings. The error cases go through assertMessage, which
 * expects parsing or checkQuery to throw a KDBizException with an exact message.
 */
package kd.bplat.scmc.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;

/** Join SQL parsed, rebuilt, shown as a column tree and test-queried, and the parser's messages. */
public class RptSqlParserTest {

	/**
	 * Separators mix a tab, CRLF, LF and a leading space. One column uses "as" and one a bare
	 * alias. The last on clause has two pairs, the second written with the main entity first.
	 */
	static final String SQL = "select b.billno, b.billentry.qty qty,\tm.number matnumber, s.qty as stockqty\r\n"
			+ "from demo_bill b\n inner join demo_material m on m.id = b.billentry.material\n"
			+ "left join demo_stock s on s.material = b.billentry.material and b.billentry.warehouse = s.warehouse";

	private static RptSqlParser parse(String sql) {
		RptSqlParser parser = new RptSqlParser();
		parser.parseSqlInfo(sql);
		return parser;
	}

	private static List<String> describe(RptSqlParser parser) {
		List<String> infos = new ArrayList<>();
		for(EntityInfo info : parser.getEntityInfos()) {
			StringBuilder text = new StringBuilder(info.getName()).append(' ').append(info.getAlias()).append(' ')
					.append(info.getJoinType()).append(' ').append(info.isMainEntity());
			for(ColAlias col : info.getSelectCols()) {
				text.append(' ').append(col.getCol()).append('/').append(col.getFinalCol());
			}
			// Three lists follow "on": the entity's own on columns, the columns they meet on the
			// other entity, and getOnCols; for t1 the first two lists are empty.
			text.append(" on ").append(info.getEntityOnCols()).append(info.getOtherEntityOnCols()).append(info.getOnCols());
			// Only a joined entity names the entity it joins to; the main entity adds nothing
			// here, as the t1 line shows.
			text.append(info.getJoinEntity() == null ? "" : info.getJoinEntity().getAlias());
			infos.add(text.toString());
		}
		return infos;
	}

	@Test
	public void rebuildsTreesAndTestQueries() {
		RptSqlParser parser = parse(SQL);
		List<String> infos = describe(parser);
		List<String> expected = new ArrayList<>();
		expected.add("demo_bill t1 null true billno/billno billentry.qty/qty on [][][billentry.material, billentry.warehouse]");
		expected.add("demo_material t2 inner false number/matnumber on [id][billentry.material][id]t1");
		expected.add("demo_stock t3 left false qty/stockqty on [material, warehouse][billentry.material, billentry.warehouse]"
				+ "[material, warehouse]t1");
		assertEquals(expected, infos);
		// The rebuilt SQL must parse back to the same entities, with the aliases t1 to t3 and both
		// on pairs of t3.
		assertEquals(infos, describe(parse(parser.getReBuildSql())));
		// an alias that holds a join keyword keeps it
		assertEquals(infos, describe(parse(SQL.replace("b.", "leftb.").replace("demo_bill b", "demo_bill leftb"))));

		// Each top node's id is the output column name. Its text is the entity caption, any entry
		// caption, the field caption, and the name in parentheses, as the qty node shows.
		TreeNode tree = parser.buildColTree();
		List<String> nodes = new ArrayList<>();
		for(TreeNode node : tree.getChildren()) {
			nodes.add(node.getId() + "=" + node.getText());
		}
		assertEquals("[billno=入库单.单据编号(billno), qty=入库单.物料明细.数量(qty), matnumber=物料.编码(matnumber), "
				+ "stockqty=期初库存.数量(stockqty)]", nodes.toString());
		parser.checkQuery(null);
	}

	@Test
	public void checkQueryRefusesBadColumns() {
		assertMessage("select t1.nosuch from demo_bill t1",
				"实体对象“demo_bill”，找不到字段“nosuch”，请检查字段是否存在或引用属性是否正确。");
		assertMessage("select t1.qty, t2.id qty from demo_stock t1 inner join demo_material t2 on t2.id = t1.material",
				"实体“t2”，不能重复加载字段“qty”，请更换字段或别名。");
		assertMessage("select t1.qty from demo_nosuch t1", "实体“demo_nosuch”无法解析，请检查是否存在。");
		// a path below a text field passes the metadata check and fails in the test query
		try {
			parse("select t1.warehouse.number from demo_stock t1").checkQuery(null);
			fail();
		}catch(RuntimeException e) {
			// Any runtime exception passes here, as long as its message names the failing path.
			assertTrue(e.getMessage(), e.getMessage().contains("warehouse.number"));
		}
	}

	@Test
	public void refusesMalformedSql() {
		assertMessage("billno from demo_bill", "缺少select关键字。");
		assertMessage("select billno demo_bill", "缺少from关键字。");
		assertMessage("select t1.billno from demo_bill t1 inner join demo_material on demo_material.id = t1.id",
				"SQL片段“demo_material”中，实体未指定别名，请检查join语句。");
		assertMessage("select t1.billno from demo_bill t1 inner join demo_material t2",
				"SQL片段“demo_material t2”，缺少on条件。");
		assertMessage("select t1.billno from demo_bill t1 full join demo_material t2 on t2.id = t1.id",
				"不支持“full join”和“right join”。");
	}

	private static void assertMessage(String sql, String msg) {
		try {
			parse(sql).checkQuery(null);
			// fail() throws an AssertionError, which the KDBizException catch below lets through,
			// so a statement that is accepted fails the test.
			fail();
		}catch(KDBizException e) {
			assertEquals(msg, e.getMessage());
		}
	}
}
