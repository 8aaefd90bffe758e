/*
 * Maps a job dataset to another one, so several transforms can chain output to input.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

/**
 * 作业中的数据转换
 */
public interface IDataXTransform {

	DataSetX doTransform(DataSetX data);
}
