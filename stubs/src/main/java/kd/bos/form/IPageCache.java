// Stand-in for the host platform (kd.bos.*): text values a form keeps while it is open.
package kd.bos.form;

public interface IPageCache {

	void put(String key, String value);

	String get(String key);

	void remove(String key);
}
