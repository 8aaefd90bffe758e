// Stand-in for the host platform (kd.bos.*): the request context (current user).
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CTX = new RequestContext();

	private volatile long currUserId = 1L;

	public static RequestContext getOrCreate() {
		return CTX;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
