/*
 * Limits how many report queries may run at once by keeping one record per running query in the
 * request entity. apply counts the records whose timeout is still in the future and compares the
 * counts with three caps: per user on this report, per report, and system-wide. If all pass, it
 * saves a new record and keeps its id; close then deletes that record. Callers must check that
 * apply returned 0, and close is safe to call whatever apply returned.
 */
package kd.bplat.scmc.report.core;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.common.QueryType;
import kd.bplat.scmc.report.conf.ReportConf;

/**
 * 查询请求限制，使用实体实现
 */
class QueryApply implements AutoCloseable{

	/**
	 * Id of the record saved by a successful apply; it stays null when the query was refused, so
	 * close has nothing to delete.
	 */
	private Object applyId;
	private static final String ENTITY="scmc_rpt_request";
	private static final String ID = "id";
	public int apply(ReportDataCtx ctx) {
		Calendar cd=Calendar.getInstance();
		cd.setTime(new Date());
		Date now=cd.getTime();
		DynamicObject info=BusinessDataServiceHelper.newDynamicObject(ENTITY);
		info.set(ID, DB.genGlobalLongId());
		info.set("createdate", now);
		info.set("creater", RequestContext.getOrCreate().getCurrUserId());
		info.set("type", ctx.getQueryType()==null?"":ctx.getQueryType().getType());
		ReportConf conf=ctx.getReportConf();
		info.set("repconf", conf.getId());
		// Expiry is now plus the report's timeout in minutes, for example 30 gives 30 minutes
		// later, so a record stops counting once it expires even if close never runs.
		cd.add(Calendar.MINUTE, conf.getTimeOut());
		info.set("timeout",cd.getTime());
		QFilter fs=new QFilter("timeout",">",now);
		int requestLimit=ctx.getGlobalParam().getRequestLimit();
		// The query returns at most requestLimit rows, so sumReqCount can never go above
		// requestLimit.
		DataSet data=QueryServiceHelper.queryDataSet(QueryApply.class.getSimpleName()+".apply", ENTITY, "id,repconf,creater", fs.toArray(), null,requestLimit);
		int userReqCount=0,rptReqCount=0,sumReqCount=0;
		for(Row row:data) {
			sumReqCount++;
			if(RequestContext.getOrCreate().getCurrUserId()==row.getLong("creater")&&conf.getId().equals(row.get("repconf"))) { //统计当前用户
				userReqCount++;
			}
			if(conf.getId().equals(row.get("repconf"))) {//统计当前报表
				rptReqCount++;
			}
		}
		data.close();
		// Queries of type CODE_API skip the per-user cap.
		if(QueryType.CODE_API!=ctx.getQueryType()&&userReqCount>=getParallelCount()) { //限制当前用户查询接口并发数
			return 1;
		}
		if(conf.getReqLimit()>0&&rptReqCount>=conf.getReqLimit()) { //限制当前报表并发数
			return 2;
		}
		// Example: with requestLimit 10 and 10 unexpired records, sumReqCount is 10, which is not
		// below 10, so the result is 3.
		if(sumReqCount<requestLimit&&rptReqCount<requestLimit) { //限制系统总数
			// The save runs in its own new transaction, separate from any transaction the caller
			// has open.
			try(TXHandle tx=TX.requiresNew(QueryApply.class.getSimpleName()+".apply")){
				SaveServiceHelper.save(new DynamicObject[] {info});
				applyId=info.getPkValue();
			}
			return 0;
		}
		return 3;
	}
	
	/**
	 * Reads the per-user cap from the first matching parameter row; it falls back to 1 when no row
	 * exists and throws NumberFormatException if the value is not an integer.
	 */
	private int getParallelCount() {
		DBRoute route=new DBRoute("scm");
		try(DataSet paramSet=DB.queryDataSet(QueryApply.class.getSimpleName()+".getParallelCount", route, "select fvalue from t_im_invdbparam where fkey = 'rptUserReqCount'")){
			for(Row row:paramSet) {
				return Integer.parseInt(row.getString("fvalue"));
			}
		}
		return 1;//控制每个用户同时只能查询一个报表
	}
	
	@Override
	public void close() {
		if(applyId!=null) {
			try(TXHandle tx=TX.requiresNew(QueryApply.class.getSimpleName()+".close")){
				DeleteServiceHelper.delete(ENTITY, new QFilter(ID,"=",applyId).toArray());
			}
		}
	}

}
