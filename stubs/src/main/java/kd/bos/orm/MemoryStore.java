// Stand-in for the host platform (kd.bos.*): the in-memory ORM store behind the data service helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Keeps a copy of every saved object with references stored as pks; loads resolve them fresh. */
public class MemoryStore {

	private static final String ENTITY_OBJECT = "bos_entityobject";

	/**
	 * Saved objects live only in this static map, by entity name and pk, for as long as the JVM
	 * runs, while the platform writes them to its database.
	 */
	private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

	public static synchronized DynamicObject[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			assignIds(obj);
			String entity = obj.getDataEntityType().getName();
			STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), copy(obj, null));
		}
		return objs;
	}

	public static synchronized int delete(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> found = load(entity, filters);
		Map<Object, DynamicObject> rows = STORE.getOrDefault(entity, Collections.emptyMap());
		for (Object pk : found.keySet()) {
			rows.remove(key(pk));
		}
		return found.size();
	}

	public static synchronized DynamicObject loadSingle(Object pk, String entity) {
		return resolve(entity, pk, new HashMap<>());
	}

	public static synchronized Map<Object, DynamicObject> load(String entity, QFilter[] filters) {
		Query q = new Query(entity, null, filters);
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject obj : q.objects()) {
			for (DynamicObject row : q.rows(obj)) {
				if (q.accept(obj, row)) {
					result.put(obj.getPkValue(), obj);
					break;
				}
			}
		}
		return result;
	}

	public static synchronized DataSet query(String entity, String selectFields, QFilter[] filters, int top) {
		Query q = new Query(entity, selectFields, filters);
		List<Object[]> data = new ArrayList<>();
		for (DynamicObject obj : q.objects()) {
			for (DynamicObject row : q.rows(obj)) {
				if ((top <= 0 || data.size() < top) && q.accept(obj, row)) {
					Object[] vals = new Object[q.select.size()];
					for (int i = 0; i < vals.length; i++) {
						vals[i] = q.fields[i].getDataType().convert(q.select.get(i).value(obj, row));
					}
					data.add(vals);
				}
			}
		}
		return new DataSet(new RowMeta(q.fields), data);
	}

	private static Object key(Object pk) {
		if (pk instanceof String && ((String) pk).matches("\\d{1,18}")) {
			return Long.valueOf((String) pk);
		}
		return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
	}

	private static boolean isNew(Object pk) {
		return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0;
	}

	private static void assignIds(DynamicObject obj) {
		if (isNew(obj.getPkValue())) {
			if (obj.getDataEntityType().getPrimaryKey().getPropertyType() != Long.class) {
				throw new KDException("The primary key of " + obj.getDataEntityType().getName() + " is empty.");
			}
			obj.set("id", DB.genGlobalLongId());
		}
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					assignIds(row);
				}
			}
		}
	}

	public static boolean isRef(IDataEntityProperty p) {
		return p instanceof BasedataProp && !(p instanceof FlexProp);
	}

	/** The type of a property's values; a reference's is the pk type of the entity it refers to. */
	public static Class<?> valueType(IDataEntityProperty p) {
		return p instanceof IComplexProperty && !(p instanceof FlexProp)
				? ((IComplexProperty) p).getComplexType().getPrimaryKey().getPropertyType()
				: p.getPropertyType();
	}

	/** Stores (cache == null: references become pks) or loads (references are resolved) a copy. */
	private static DynamicObject copy(DynamicObject src, Map<String, DynamicObject> cache) {
		IDataEntityType type = src.getDataEntityType();
		DynamicObject obj = new DynamicObject(type);
		if (cache != null && type instanceof MainEntityType) {
			cache.put(type.getName() + "#" + key(src.getPkValue()), obj);
		}
		for (IDataEntityProperty p : type.getProperties()) {
			Object v = src.get(p.getName());
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
				for (DynamicObject row : v == null ? new DynamicObjectCollection(null) : (DynamicObjectCollection) v) {
					rows.add(copy(row, cache));
				}
				continue;
			}
			if (p instanceof MulBasedataProp) {
				String ref = ((MulBasedataProp) p).getComplexType().getName();
				List<Object> pks = new ArrayList<>();
				DynamicObjectCollection refs = obj.getDynamicObjectCollection(p.getName());
				for (Object o : v == null ? Collections.emptyList() : (Iterable<?>) v) {
					if (cache == null) {
						pks.add(pk(o));
					} else if ((o = resolve(ref, o, cache)) != null) {
						refs.add((DynamicObject) o);
					}
				}
				v = cache == null ? pks : refs;
			} else if (isRef(p)) {
				v = cache == null ? pk(v) : resolve(((BasedataProp) p).getBaseEntityId(), v, cache);
			}
			obj.set(p.getName(), v);
		}
		return obj;
	}

	private static Object pk(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static DynamicObject resolve(String entity, Object pk, Map<String, DynamicObject> cache) {
		if (isNew(pk)) {
			return null;
		}
		DynamicObject obj = cache.get(entity + "#" + key(pk));
		if (obj != null) {
			return obj;
		}
		if (ENTITY_OBJECT.equals(entity)) {
			return entityObject(pk.toString());
		}
		DynamicObject src = STORE.getOrDefault(entity, Collections.emptyMap()).get(key(pk));
		return src == null ? null : copy(src, cache);
	}

	/** The platform's entity-object base data: pk and number are the entity's name. */
	private static DynamicObject entityObject(String name) {
		LocaleString text;
		try {
			text = MetadataServiceHelper.getDataEntityType(name).getDisplayName();
		} catch (KDException e) {
			return null;
		}
		DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType(ENTITY_OBJECT));
		obj.set("id", name);
		obj.set("number", name);
		obj.set("name", text.getLocaleValue());
		return obj;
	}

	/** A compiled query: select paths, filter paths, and the entry whose rows it reads. */
	private static final class Query {

		final MainEntityType type;
		final List<Path> select = new ArrayList<>();
		final Field[] fields;
		final QFilter[] filters;
		final Map<String, Path> paths = new HashMap<>();
		String entry;

		Query(String entity, String selectFields, QFilter[] filters) {
			this.type = MetadataServiceHelper.getDataEntityType(entity);
			this.filters = filters == null ? new QFilter[0] : filters;
			List<Field> fs = new ArrayList<>();
			for (String item : selectFields == null ? new String[0] : selectFields.split(",")) {
				String[] parts = item.trim().split("\\s+");
				if (parts[0].isEmpty()) {
					continue;
				}
				Path p = path(parts[0]);
				select.add(p);
				fs.add(new Field(parts[parts.length - 1], DataSetDataType.getDataType(p.type)));
			}
			fields = fs.toArray(new Field[0]);
			Set<String> props = new LinkedHashSet<>();
			for (QFilter f : this.filters) {
				if (f != null) {
					collect(f, props);
					for (QFilter.QFilterNest n : f.getNests(true)) {
						collect(n.getFilter(), props);
					}
				}
			}
			for (String prop : props) {
				path(prop);
			}
		}

		private static void collect(QFilter f, Set<String> props) {
			props.add(f.getProperty());
			if (f.isExpressValue()) {
				props.add(String.valueOf(f.getValue()));
			}
		}

		Path path(String name) {
			if (name.matches("-?\\d+(\\.\\d+)?")) {
				return null;
			}
			Path p = paths.get(name);
			if (p == null) {
				p = new Path(type, name);
				if (p.entry != null && entry != null && !entry.equals(p.entry)) {
					throw new KDException("Query on " + type.getName() + " reads two entries: " + entry + ", " + p.entry);
				}
				entry = p.entry == null ? entry : p.entry;
				paths.put(name, p);
			}
			return p;
		}

		List<DynamicObject> objects() {
			List<DynamicObject> list = new ArrayList<>();
			Map<String, DynamicObject> cache = new HashMap<>();
			for (DynamicObject src : STORE.getOrDefault(type.getName(), Collections.emptyMap()).values()) {
				list.add(copy(src, cache));
			}
			return list;
		}

		List<DynamicObject> rows(DynamicObject obj) {
			DynamicObjectCollection rows = entry == null ? null : obj.getDynamicObjectCollection(entry);
			return rows == null || rows.isEmpty() ? Collections.singletonList(null) : rows;
		}

		boolean accept(DynamicObject obj, DynamicObject row) {
			for (QFilter f : filters) {
				if (f != null && !f.eval(prop -> paths.get(prop).value(obj, row))) {
					return false;
				}
			}
			return true;
		}
	}

	/** A dotted property path: header or entry field, through base data references. */
	private static final class Path {

		final List<String> steps = new ArrayList<>();
		String entry;
		Class<?> type;

		Path(MainEntityType main, String name) {
			IDataEntityType t = main;
			String[] segs = name.split("\\.");
			for (int i = 0; i < segs.length; i++) {
				IDataEntityProperty p = t.findProperty(segs[i]);
				boolean last = i == segs.length - 1;
				if (p == null || p.getParent() != t && t != main || p instanceof EntryProp && (last || t != main)) {
					throw new KDException("Field " + name + " does not exist in entity " + main.getName() + ".");
				}
				if (p instanceof EntryProp) {
					entry = p.getName();
					t = ((EntryProp) p).getItemType();
					continue;
				}
				if (p.getParent() != t) {
					entry = p.getParent().getName();
				}
				steps.add(p.getName());
				if (!last) {
					if (!isRef(p)) {
						throw new KDException("Field " + name + " does not exist in entity " + main.getName() + ".");
					}
					t = ((BasedataProp) p).getComplexType();
				}
				type = valueType(p);
			}
		}

		Object value(DynamicObject obj, DynamicObject row) {
			Object v = entry == null ? obj : row;
			for (String s : steps) {
				if (!(v instanceof DynamicObject)) {
					return null;
				}
				v = ((DynamicObject) v).get(s);
			}
			if (v instanceof DynamicObjectCollection) {
				List<Object> pks = new ArrayList<>();
				for (DynamicObject o : (DynamicObjectCollection) v) {
					pks.add(o.getPkValue());
				}
				return pks;
			}
			return v instanceof LocaleString ? v.toString() : pk(v);
		}
	}
}
