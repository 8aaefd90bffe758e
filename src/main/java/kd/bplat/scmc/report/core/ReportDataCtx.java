/*
 * Carries the settings and state of one report query between the stages that build it: the report
 * configuration, several filter lists, the key and quantity column sets, row-sum and group plans,
 * free-form parameters, the query type and a row cap. The constructor loads the global report
 * parameters once, and these also decide whether logInfo writes anything. QueryApply reads the
 * query type, the report configuration and the global parameters from this object when it decides
 * whether a query may start. Most members are plain get/set pairs, while setCurrentJob and
 * setDataLimit guard against being changed after the first real value.
 */
package kd.bplat.scmc.report.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.common.ReportGlobalParam;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.core.transform.plan.RowSumPlan;

/**
 * 报表数据上下文
 *
 */
public class ReportDataCtx {

	private static final Log LOG = LogFactory.getLog(ReportDataCtx.class);

	private String jobMsgKey;

	/**
	 * Defaults to CODE_API, the type that QueryApply exempts from the per-user concurrency cap.
	 */
	private QueryType queryType = QueryType.CODE_API;
	
	/**
	 * A value of 0 means no cap has been set yet; setDataLimit accepts only one positive value.
	 */
	private int dataLimit;
	
	public boolean isAutoBool2Str() {
		return autoBool2Str;
	}

	/**
	 * 将true替换为是，false替换为否
	 * @param autoBool2Str
	 */
	public void setAutoBool2Str(boolean autoBool2Str) {
		this.autoBool2Str = autoBool2Str;
	}

	/**
	 * Filled at most once through setCurrentJob.
	 */
	private JobSession currentJob;

	private ReportConf reportConf;

	private QFilter commonFs;

	private Set<String> showKeyCols;

	private Set<String> showQtyCols;

	private Set<String> sumKeyCols;

	private Set<String> sumKeyCols4Count;

	private Set<String> sumQtyCols4Count;

	private boolean showTotalQty;

	private ReportGlobalParam globalParam;

	private List<QFilter> pageFs;

	private List<QFilter> fixedFs;

	private List<RowSumPlan> sumPlans;
	
	private GroupPlan groupPlan;

	private Map<String, Object> params;

	private boolean showBlockEntity;

	private boolean analysis;

	/**
	 * Defaults to true until setUseDefGroup(false) is called.
	 */
	private boolean useDefGroup = true;

	/**
	 * Defaults to true until setUseDefSum(false) is called.
	 */
	private boolean useDefSum = true;

	/**
	 * Defaults to true, so boolean values are shown as words unless turned off.
	 */
	private boolean autoBool2Str = true;
	
	private List<QFilter> permFs;
	
	private ReportQueryParam queryParam;

	public boolean isUseDefGroup() {
		return useDefGroup;
	}

	public String getJobMsgKey() {
		return jobMsgKey;
	}

	public void setJobMsgKey(String jobMsgKey) {
		this.jobMsgKey = jobMsgKey;
	}

	/**
	 * 是否使用默认分组处理：默认true
	 * 
	 * @param useDefGroup
	 */
	public void setUseDefGroup(boolean useDefGroup) {
		this.useDefGroup = useDefGroup;
	}

	public boolean isUseDefSum() {
		return useDefSum;
	}

	/**
	 * 是否使用默认汇总处理：默认true(通常用于自定义处理)
	 * 
	 * @param useDefSum
	 */
	public void setUseDefSum(boolean useDefSum) {
		this.useDefSum = useDefSum;
	}

	public ReportDataCtx() {
		// The global parameters are read once here and are not refreshed for the life of this
		// context.
		globalParam = ReportGlobalParam.getParam();
		// Logging is fixed at construction, so changing the global setting later does not affect
		// this context.
		analysis = globalParam.isEnableLog();
	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 */
	public void logInfo(Object msg) {
		// Writes nothing when logging is off; a null message is logged as the text "null".
		if (analysis) {
			LOG.info(String.valueOf(msg));
		}
	}

	public GroupPlan getGroupPlan() {
		return groupPlan;
	}

	/**
	 * Despite the plural name, this stores a single plan, which getGroupPlan returns.
	 */
	public void setGroupPlans(GroupPlan groupPlan) {
		this.groupPlan = groupPlan;
	}

	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public void setShowKeyCols(Set<String> showKeyCols) {
		this.showKeyCols = showKeyCols;
	}

	public Set<String> getShowQtyCols() {
		return showQtyCols;
	}

	public void setShowQtyCols(Set<String> showQtyCols) {
		this.showQtyCols = showQtyCols;
	}

	public Set<String> getSumKeyCols() {
		return sumKeyCols;
	}

	public void setSumKeyCols(Set<String> sumKeyCols) {
		this.sumKeyCols = sumKeyCols;
	}

	public Set<String> getSumKeyCols4Count() {
		return sumKeyCols4Count;
	}

	public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
		this.sumKeyCols4Count = sumKeyCols4Count;
	}

	public Set<String> getSumQtyCols4Count() {
		return sumQtyCols4Count;
	}

	public void setSumQtyCols4Count(Set<String> sumQtyCols4Count) {
		this.sumQtyCols4Count = sumQtyCols4Count;
	}

	public List<QFilter> getPageFs() {
		return pageFs;
	}

	public void setPageFs(List<QFilter> pageFs) {
		this.pageFs = pageFs;
	}

	public List<QFilter> getFixedFs() {
		return fixedFs;
	}

	public void setFixedFs(List<QFilter> fixedFs) {
		this.fixedFs = fixedFs;
	}

	public boolean isShowTotalQty() {
		return showTotalQty;
	}

	public void setShowTotalQty(boolean showTotalQty) {
		this.showTotalQty = showTotalQty;
	}

	public JobSession getCurrentJob() {
		return currentJob;
	}

	public void setCurrentJob(JobSession currentJob) {
		// Only the first non-null job is kept, and later calls are ignored; a null argument leaves
		// the field open for a later call.
		if (this.currentJob == null) {
			this.currentJob = currentJob;
		}

	}

	public ReportConf getReportConf() {
		return reportConf;
	}

	public void setReportConf(ReportConf reportConf) {
		this.reportConf = reportConf;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public boolean isShowBlockEntity() {
		return showBlockEntity;
	}

	public boolean setShowBlockEntity(boolean showBlockEntity) {
		// Returns the value that was just stored.
		return this.showBlockEntity = showBlockEntity;
	}

	public List<RowSumPlan> getSumPlans() {
		return sumPlans;
	}

	public void setSumPlans(List<RowSumPlan> sumPlans) {
		this.sumPlans = sumPlans;
	}

	public QFilter getCommonFs() {
		return commonFs;
	}

	public void setCommonFs(QFilter commonFs) {
		this.commonFs = commonFs;
	}

	public String getReportEntity() {
		// Throws NullPointerException if no report configuration has been set.
		return reportConf.getReportEntity();
	}

	public <T> T getParam(String key) {
		// The cast is unchecked, so a wrong type only fails with ClassCastException where the
		// caller assigns the result; it throws NullPointerException if params was never set.
		return (T) params.get(key);
	}
	
	/**
	 * 查询类型：默认CODE_API
	 * @return
	 */
	public QueryType getQueryType() {
		return queryType;
	}
	
	/**
	 * 查询记录最大值
	 * @return
	 */
	public int getDataLimit() {
		return dataLimit;
	}

	/**
	 * 设置查询记录最大值，只能设置一次
	 * @param dataLimit
	 */
	public void setDataLimit(int dataLimit) {
		// Zero or negative values are ignored. Example: after setDataLimit(100), setDataLimit(0)
		// keeps 100, while setDataLimit(50) throws.
		if(dataLimit>0) {
			if (this.dataLimit>0) {
				throw new KDBizException(ResManager.loadKDString("ReportDataCtx.setDataLimit不能重复设置。", "ReportDataCtx_0", "mpscmm-mscommon-report"));
			}
			this.dataLimit = dataLimit;
		}
	}

	public void setQueryType(QueryType queryType) {
		this.queryType = queryType;
	}

	public List<QFilter> getPermFs() {
		return permFs;
	}

	public void setPermFs(List<QFilter> permFs) {
		this.permFs = permFs;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	@Override
	public String toString() {
		// Only the filter and column settings are listed; the configuration, plans, parameters and
		// limits are left out.
		return "ReportDataCtx [commonFs=" + commonFs + ", showKeyCols=" + showKeyCols + ", showQtyCols=" + showQtyCols
				+ ", sumKeyCols=" + sumKeyCols + ", sumKeyCols4Count=" + sumKeyCols4Count + ", sumQtyCols4Count="
				+ sumQtyCols4Count + ", showTotalQty=" + showTotalQty + ", fixedFs=" + fixedFs + ", showBlockEntity="
				+ showBlockEntity + "]";
	}

	public ReportGlobalParam getGlobalParam() {
		// Returns the instance loaded in the constructor.
		return globalParam;
	}

}
