// Stand-in for the host platform (kd.bos.*): the trace id of the current thread.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

	private static final ThreadLocal<String> TRACE_ID = ThreadLocal
			.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

	public static String getCurrentTraceIdString() {
		return TRACE_ID.get();
	}
}
