/*
 * Turns a finished DataSet into another DataSet, for results already outside the job.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

/**
 * 查询结果的数据转换
 */
public interface IDataTransform {

	DataSet doTransform(DataSet data);
}
