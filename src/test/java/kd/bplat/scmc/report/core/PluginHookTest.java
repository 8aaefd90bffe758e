/*
 * Checks that each hook of every enabled plug-in runs once per phase, in configuration order, and
 * that the transforms the plug-ins add also run. `PluginA` logs every hook into the static `CALLS`
 * list under its runtime class name. `PluginB` and `PluginC` only inherit its behavior, so they
 * differ by name alone. The test enables B, disables C and enables A, then expects B's entries
 * before A's in each phase and none from C.
 */
package kd.bplat.scmc.report.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/** Every plug-in hook in its phase, in configuration order, with the transforms the plug-ins add. */
public class PluginHookTest {

	/**
	 * Static because the loader creates the plug-in instances itself; `setUp` clears it before
	 * each test.
	 */
	static final List<String> CALLS = new ArrayList<>();

	public static class PluginA implements IReportDataHandle {

		void call(String hook) {
			// `getClass()` gives the runtime subclass, so an inherited call logs "PluginB:..." or
			// "PluginA:...".
			CALLS.add(getClass().getSimpleName() + ":" + hook);
		}

		@Override
		public void setupCtx(ReportDataCtx ctx) {
			call("setupCtx");
		}

		@Override
		public void modifyBlocks(List<SrcBlockConf> blocks, ReportDataCtx ctx) {
			call("modifyBlocks");
		}

		@Override
		public void modifyJoinBlocks(List<JoinBlockConf> blocks, ReportDataCtx ctx) {
			call("modifyJoinBlocks");
		}

		@Override
		public void handleBigtableCols(Set<String> cols, ReportDataCtx ctx) {
			call("handleBigtableCols");
		}

		@Override
		public void handleBlockDataSelectCols(Set<String> cols, SrcBlockConf block, ReportDataCtx ctx) {
			call("srcSelectCols");
		}

		@Override
		public void handleBlockDataSelectCols(Set<String> cols, JoinBlockConf block, ReportDataCtx ctx) {
			call("joinSelectCols");
		}

		@Override
		public void transFormAfterUnion(List<IDataXTransform> transforms, ReportDataCtx ctx) {
			call("transFormAfterUnion");
			// Logs the field count after union; the test expects 4 (matnumber, warehouse, gift,
			// qty).
			transforms.add(data -> {
				call("union:" + data.getRowMeta().getFieldNames().length);
				return data;
			});
		}

		@Override
		public void beforeGroupData(ReportDataCtx ctx) {
			call("beforeGroupData");
			// Groups by matnumber and sums qty, which leaves two fields, hence "group:2".
			ctx.setGroupPlans(new GroupPlan(Arrays.asList("matnumber"), Arrays.asList("qty")));
		}

		@Override
		public void transFormAfterGroup(List<IDataXTransform> transforms, ReportDataCtx ctx) {
			call("transFormAfterGroup");
			transforms.add(data -> {
				call("group:" + data.getRowMeta().getFieldNames().length);
				return data;
			});
		}

		@Override
		public void beforeAddSumRow(ReportDataCtx ctx) {
			call("beforeAddSumRow");
		}

		@Override
		public void transFormAfterAddSumRow(List<IDataXTransform> transforms, ReportDataCtx ctx) {
			call("transFormAfterAddSumRow");
			transforms.add(data -> {
				call("sum");
				return data;
			});
		}

		@Override
		public void transformResult(List<IDataTransform> transforms, ReportDataCtx ctx) {
			call("transformResult");
			transforms.add(data -> {
				// Logs the result row count: two material rows plus the total row gives 3.
				call("result:" + Fixture.rows(data).size());
				return data;
			});
		}
	}

	/**
	 * Empty subclasses give the same hooks a different logged name.
	 */
	public static class PluginB extends PluginA {
	}

	public static class PluginC extends PluginA {
	}

	@Before
	public void setUp() {
		Fixture.reset();
		CALLS.clear();
	}

	@Test
	public void callsHooksInPhaseOrder() {
		DynamicObject conf = Fixture.newConf(JoinBlockConf.LOAD_NO_FS);
		Fixture.addPlugin(conf, PluginB.class, true);
		// Disabled, so none of its hooks may appear in `CALLS`.
		Fixture.addPlugin(conf, PluginC.class, false);
		Fixture.addPlugin(conf, PluginA.class, true);
		Fixture.save(conf);
		ReportDataCtx ctx = Fixture.ctx(QueryType.CODE_API);
		ctx.setShowTotalQty(true);
		// M001 is 10+3+7 from bills plus 4 from stock = 24; M002 is 5+8 plus 20 = 33; the total
		// row has a null key and 57.
		assertEquals(Arrays.asList("M001|24", "M002|33", "null|57"), Fixture.query(ctx));

		// each phase: the hooks of PluginB, then those of PluginA; the transforms run in the order they were added
		List<String> expected = new ArrayList<>();
		// A comma joins hooks of one phase: B runs both of them before A runs either; the
		// transform entries follow the hook that added them.
		for(String phase : new String[] {"setupCtx", "modifyBlocks,modifyJoinBlocks", "handleBigtableCols", "srcSelectCols",
				"joinSelectCols", "transFormAfterUnion", "union:4", "beforeGroupData", "transFormAfterGroup", "group:2",
				"beforeAddSumRow", "transFormAfterAddSumRow", "sum", "transformResult", "result:3"}) {
			for(String plugin : new String[] {"PluginB:", "PluginA:"}) {
				for(String hook : phase.split(",")) {
					expected.add(plugin + hook);
				}
			}
		}
		assertEquals(expected, CALLS);
	}
}
