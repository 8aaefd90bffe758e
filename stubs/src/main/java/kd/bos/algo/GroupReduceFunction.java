// Stand-in for the host platform (kd.bos.*): a function over all rows of a data set.
package kd.bos.algo;

public abstract class GroupReduceFunction {

	public abstract RowMeta getResultRowMeta();

	public abstract void reduce(Iterable<Row> rows, Collector collector);
}
