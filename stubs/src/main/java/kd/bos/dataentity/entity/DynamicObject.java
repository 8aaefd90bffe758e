// Stand-in for the host platform (kd.bos.*): a data object holding property values by key.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

public class DynamicObject {

	private final IDataEntityType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(IDataEntityType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			Class<?> t = p.getPropertyType();
			if (p instanceof EntryProp) {
				values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
			} else if (t == Boolean.class) {
				values.put(p.getName(), Boolean.FALSE);
			} else if (t == Integer.class) {
				values.put(p.getName(), 0);
			} else if (t == Long.class) {
				values.put(p.getName(), 0L);
			} else if (t == BigDecimal.class) {
				values.put(p.getName(), BigDecimal.ZERO);
			} else if (t == DynamicObjectCollection.class) {
				values.put(p.getName(), new DynamicObjectCollection(((IComplexProperty) p).getComplexType()));
			}
		}
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	/**
	 * This stub always reads the key from the "id" property, while the platform's object reads
	 * whichever property its type declares as primary key.
	 */
	public Object getPkValue() {
		return values.get("id");
	}

	/** The value of a property; a dotted key walks through referenced objects ("repo.id"). */
	public Object get(String key) {
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object ref = get(key.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
		}
		check(key);
		return values.get(key);
	}

	public void set(String key, Object value) {
		check(key);
		values.put(key, value);
	}

	private void check(String key) {
		IDataEntityProperty p = type.findProperty(key);
		if (p == null || p.getParent() != type) {
			throw new KDException("Property " + key + " does not exist in " + type.getName());
		}
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public int getInt(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public long getLong(String key) {
		Object v = get(key);
		return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
	}

	public Date getDate(String key) {
		Object v = get(key);
		return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}
}
