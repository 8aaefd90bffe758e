// Stand-in for the host platform (kd.bos.*): a join of two data sets inside a job.
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {

	private final JobSession session;
	private final JoinDataSet join;

	JoinDataSetX(JobSession session, JoinDataSet join) {
		this.session = session;
		this.join = join;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		join.on(leftField, rightField);
		return this;
	}

	public DataSetX select(String[] leftFields, String[] rightFields) {
		return new DataSetX(session, join.select(leftFields, rightFields).finish());
	}
}
