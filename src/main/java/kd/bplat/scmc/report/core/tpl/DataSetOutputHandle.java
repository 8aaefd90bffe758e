/*
 * Each handle call creates a new Output and records its id, overwriting the previous one. getOutId
 * returns null until handle has run.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;

/**
 * 输出到作业，提交后按输出id读取数据
 */
public class DataSetOutputHandle implements IOutputHandle {

	private String outId;

	@Override
	public Output handle(DataSetX data) {
		Output output = new Output();
		outId = output.getId();
		return output;
	}

	public String getOutId() {
		return outId;
	}
}
