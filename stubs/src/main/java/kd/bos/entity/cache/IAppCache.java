// Stand-in for the host platform (kd.bos.*): an application cache.
package kd.bos.entity.cache;

public interface IAppCache {

	void put(String key, Object value);

	<T> T get(String key, Class<T> type);
}
