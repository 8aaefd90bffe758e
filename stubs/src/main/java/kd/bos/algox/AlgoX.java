// Stand-in for the host platform (kd.bos.*): entry point of the data set jobs.
package kd.bos.algox;

public final class AlgoX {

	private AlgoX() {
	}

	public static JobSession createSession(String name) {
		return new JobSession();
	}
}
