// Stand-in for the host platform (kd.bos.*): a transaction handle (the store is in memory, nothing to commit).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	@Override
	public void close() {
	}
}
