/*
 * Produces the Output that receives a job dataset, as DataSetOutputHandle does while recording its
 * id.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;

/**
 * 作业结果的输出
 */
public interface IOutputHandle {

	Output handle(DataSetX data);
}
