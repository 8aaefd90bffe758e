// Stand-in for the host platform (kd.bos.*): entity metadata, read from metadata/<name>.json on the class path.
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public class MetadataServiceHelper {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String name) {
		if (name == null) {
			throw new KDException("Entity name is empty.");
		}
		return TYPES.computeIfAbsent(name, n -> new MainEntityType(JSON.parseObject(read(n))));
	}

	private static String read(String name) {
		InputStream in = !name.matches("\\w+") ? null
				: MetadataServiceHelper.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json");
		if (in == null) {
			throw new KDException("Entity " + name + " does not exist.");
		}
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new KDException("Entity " + name + " can not be read: " + e.getMessage());
		}
	}
}
