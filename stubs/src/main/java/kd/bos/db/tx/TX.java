// Stand-in for the host platform (kd.bos.*): transaction scopes.
package kd.bos.db.tx;

public class TX {

	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}
}
