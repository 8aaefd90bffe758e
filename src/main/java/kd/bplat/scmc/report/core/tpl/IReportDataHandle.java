package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 报表取数插件，按查询的阶段依次调用，插件只需实现用到的方法
 */
public interface IReportDataHandle {

	/** 查询开始，设置上下文 */
	default void setupCtx(ReportDataCtx ctx) {
	}

	/** 调整数据源 */
	default void modifyBlocks(List<SrcBlockConf> blocks, ReportDataCtx ctx) {
	}

	/** 调整关联实体 */
	default void modifyJoinBlocks(List<JoinBlockConf> blocks, ReportDataCtx ctx) {
	}

	/** 调整返回的大表字段 */
	default void handleBigtableCols(Set<String> cols, ReportDataCtx ctx) {
	}

	/** 调整数据源查询的大表字段 */
	default void handleBlockDataSelectCols(Set<String> cols, SrcBlockConf block, ReportDataCtx ctx) {
	}

	/** 调整关联实体查询的大表字段 */
	default void handleBlockDataSelectCols(Set<String> cols, JoinBlockConf block, ReportDataCtx ctx) {
	}

	/** 合并数据块后的转换 */
	default void transFormAfterUnion(List<IDataXTransform> transforms, ReportDataCtx ctx) {
	}

	/** 分组前，可调整分组策略 */
	default void beforeGroupData(ReportDataCtx ctx) {
	}

	/** 分组后的转换 */
	default void transFormAfterGroup(List<IDataXTransform> transforms, ReportDataCtx ctx) {
	}

	/** 添加合计行前，可调整合计策略 */
	default void beforeAddSumRow(ReportDataCtx ctx) {
	}

	/** 添加合计行后的转换 */
	default void transFormAfterAddSumRow(List<IDataXTransform> transforms, ReportDataCtx ctx) {
	}

	/** 查询结果的转换 */
	default void transformResult(List<IDataTransform> transforms, ReportDataCtx ctx) {
	}
}
