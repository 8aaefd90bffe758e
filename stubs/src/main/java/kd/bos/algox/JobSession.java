// Stand-in for the host platform (kd.bos.*): a data set job; computes eagerly, publishes outputs on commit.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class JobSession {

	private final Map<String, DataSet> pending = new HashMap<>();
	private final Map<String, DataSet> committed = new HashMap<>();

	JobSession() {
	}

	/** The inputs' rows concatenated by position, typed as the first input's columns. */
	public DataSetX fromInput(Input... inputs) {
		DataSetX data = new DataSetX(this, inputs[0].read());
		data = data.derive(data.getRowMeta().getFields(), data.rows(0));
		for (int i = 1; i < inputs.length; i++) {
			data = data.union(new DataSetX(this, inputs[i].read()));
		}
		return data;
	}

	public DataSet readDataSet(String outputId) {
		DataSet data = committed.get(outputId);
		if (data == null) {
			throw new IllegalStateException("No committed output " + outputId);
		}
		return data;
	}

	public void commit(int timeout, TimeUnit unit) {
		committed.putAll(pending);
		pending.clear();
	}

	void output(String id, DataSet data) {
		pending.put(id, data);
	}
}
