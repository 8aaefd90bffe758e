// Stand-in for the host platform (kd.bos.*): a logger.
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void error(Throwable e);
}
