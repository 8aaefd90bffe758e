// Stand-in for the host platform (kd.bos.*): a row-to-row function of a data set.
package kd.bos.algo;

public abstract class MapFunction {

	public abstract RowMeta getResultRowMeta();

	public abstract Object[] map(Row row);
}
