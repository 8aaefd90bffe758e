// Stand-in for the host platform (kd.bos.*): the metadata of an entity (header fields and entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Entries are added after the header fields; findProperty falls back to the entries in order, so a
 * key shared by two entries resolves to the first, while getAllFields keeps the last.
 */
public class MainEntityType extends EntityType {

	public MainEntityType(JSONObject meta) {
		super(meta.getString("name"), meta.getString("displayName"), null,
				"text".equals(meta.getString("pk")) ? String.class : Long.class, meta.getJSONArray("fields"));
		JSONArray entries = meta.getJSONArray("entries");
		for (int i = 0; entries != null && i < entries.size(); i++) {
			JSONObject e = entries.getJSONObject(i);
			String key = e.getString("key");
			EntityType entryType = new EntityType(key, e.getString("name"), this, Long.class, e.getJSONArray("fields"));
			props.put(key, new EntryProp(key, e.getString("name"), this, entryType));
		}
	}

	public String getAlias() {
		return getName();
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = props.get(name);
		if (p != null || "id".equals(name)) {
			return p;
		}
		for (IDataEntityProperty e : props.values()) {
			if (e instanceof EntryProp && (p = ((EntryProp) e).getItemType().findProperty(name)) != null) {
				return p;
			}
		}
		return null;
	}

	/** Header fields then entry fields, in file order (no primary keys, no entries). */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (IDataEntityProperty p : props.values()) {
			if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
				all.put(p.getName(), p);
			}
		}
		for (IDataEntityProperty p : props.values()) {
			if (p instanceof EntryProp) {
				for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
					if (!"id".equals(f.getName())) {
						all.put(f.getName(), f);
					}
				}
			}
		}
		return all;
	}
}
