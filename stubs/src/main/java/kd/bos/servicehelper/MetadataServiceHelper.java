// Stand-in for the host platform (kd.bos.*): entity metadata, read from metadata/<name>.json on the class path.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public class MetadataServiceHelper {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String name) {
		if (name == null) {
			throw new KDException("Entity name is empty.");
		}
		return TYPES.computeIfAbsent(name, n -> {
			JSONObject meta = readMeta(n);
			if (meta == null) {
				throw new KDException("Entity " + n + " does not exist.");
			}
			return new MainEntityType(meta);
		});
	}

	/** The metadata file of an entity or form; null when there is none. */
	public static JSONObject readMeta(String name) {
		InputStream in = !name.matches("\\w+") ? null
				: MetadataServiceHelper.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json");
		if (in == null) {
			return null;
		}
		try (InputStream is = in) {
			return JSON.parseObject(is, JSONObject.class);
		} catch (IOException e) {
			throw new KDException("Entity " + name + " can not be read: " + e.getMessage());
		}
	}
}
