// Stand-in for the host platform (kd.bos.*): a source of rows for a job.
package kd.bos.algo;

public interface Input {

	DataSet read();
}
