// Stand-in for the host platform (kd.bos.*): a job's output target, read again by its id.
package kd.bos.algo;

import java.util.UUID;

public class Output {

	private final String id = UUID.randomUUID().toString();

	public String getId() {
		return id;
	}
}
