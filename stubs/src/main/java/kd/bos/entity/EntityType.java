// Stand-in for the host platform (kd.bos.*): an entity type read from metadata (also the type of entry rows).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDException;

/**
 * Builds its properties from a JSON field list: an id property of the given key type first, then
 * one property per field in list order, so findProperty and getProperties see only this level; a
 * later duplicate key replaces the earlier property, and an unknown or missing type string throws.
 */
public class EntityType implements IDataEntityType {

	private final String name;
	private final LocaleString displayName;
	private final IDataEntityType parent;
	protected final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

	public EntityType(String name, String displayName, IDataEntityType parent, Class<?> pkType, JSONArray fields) {
		this.name = name;
		this.displayName = new LocaleString(displayName);
		this.parent = parent;
		props.put("id", new FieldProp("id", "ID", pkType, this));
		for (int i = 0; fields != null && i < fields.size(); i++) {
			IDataEntityProperty p = createProp(fields.getJSONObject(i));
			props.put(p.getName(), p);
		}
	}

	private IDataEntityProperty createProp(JSONObject f) {
		String key = f.getString("key");
		String text = f.getString("name");
		String ref = f.getString("ref");
		switch (String.valueOf(f.getString("type"))) {
		case "text":
			return new FieldProp(key, text, String.class, this);
		case "integer":
			return new FieldProp(key, text, Integer.class, this);
		case "long":
			return new FieldProp(key, text, Long.class, this);
		case "decimal":
			return new FieldProp(key, text, BigDecimal.class, this);
		case "boolean":
			return new FieldProp(key, text, Boolean.class, this);
		case "date":
			return new FieldProp(key, text, Date.class, this);
		case "combo":
			return new ComboProp(key, text, this);
		case "basedata":
			return new BasedataProp(key, text, this, ref);
		case "mulbasedata":
			return new MulBasedataProp(key, text, this, ref);
		case "org":
			return new OrgProp(key, text, this, ref == null ? "bos_org" : ref);
		case "flex":
			return new FlexProp(key, text, this, ref);
		default:
			throw new KDException("Unknown field type " + f.getString("type") + " of " + name + "." + key);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public IDataEntityProperty getPrimaryKey() {
		return props.get("id");
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		return props.get(name);
	}

	@Override
	public Collection<IDataEntityProperty> getProperties() {
		return props.values();
	}
}
