// Stand-in for the host platform (kd.bos.*): a job input over rows held in memory.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {

	private final RowMeta rowMeta;
	private final Collection<Object[]> rows;

	public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	@Override
	public DataSet read() {
		return new DataSet(rowMeta, new ArrayList<>(rows));
	}
}
