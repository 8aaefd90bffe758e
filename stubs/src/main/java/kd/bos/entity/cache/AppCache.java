// Stand-in for the host platform (kd.bos.*): in-memory application caches by app name.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches are created on first use per app name and keep every value until the JVM exits.
 */
public class AppCache {

	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	public static IAppCache get(String app) {
		return CACHES.computeIfAbsent(app, k -> new IAppCache() {
			private final Map<String, Object> map = new ConcurrentHashMap<>();

			@Override
			public void put(String key, Object value) {
				map.put(key, value);
			}

			@Override
			public <T> T get(String key, Class<T> type) {
				return type.cast(map.get(key));
			}
		});
	}
}
