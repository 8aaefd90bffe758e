/*
 * Reads the single global parameter record with key 1 and exposes a log switch plus request, query
 * and export limits. If the record is missing, or a stored limit is not positive, the built-in
 * default is kept.
 */
package kd.bplat.scmc.report.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表全局参数（scmc_rpt_param，唯一一条记录，主键为1）
 */
public class ReportGlobalParam {

	private static final String ENTITY = "scmc_rpt_param";

	private static final Long PK = 1L;

	// 未保存参数或参数值未设置（不大于0）时使用的缺省值
	private boolean enableLog = false;

	private int requestLimit = 50;

	private int queryLimit = 100000;

	private int exportLimit = 500000;

	public static ReportGlobalParam getParam() {
		ReportGlobalParam param = new ReportGlobalParam();
		// With no record, info is null and every field keeps its default, including enableLog as
		// false.
		DynamicObject info = BusinessDataServiceHelper.loadSingle(PK, ENTITY);
		if(info != null) {
			// The log flag is copied as stored and has no fallback, unlike the three limits.
			param.enableLog = info.getBoolean("enablelog");
			param.requestLimit = orDefault(info.getInt("requestlimit"), param.requestLimit);
			param.queryLimit = orDefault(info.getInt("querylimit"), param.queryLimit);
			param.exportLimit = orDefault(info.getInt("exportlimit"), param.exportLimit);
		}
		return param;
	}

	/**
	 * For example, a stored querylimit of 0 gives 100000, while 200 gives 200.
	 */
	private static int orDefault(int val, int defVal) {
		return val > 0 ? val : defVal;
	}

	public boolean isEnableLog() {
		return enableLog;
	}

	public int getRequestLimit() {
		return requestLimit;
	}

	public int getQueryLimit() {
		return queryLimit;
	}

	public int getExportLimit() {
		return exportLimit;
	}
}
