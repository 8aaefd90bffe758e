// Stand-in for the host platform (kd.bos.*): listener told before a base data selection list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent evt);
}
