// Stand-in for the host platform (kd.bos.*): turns a filter condition into a QFilter and a readable text.
package kd.bos.entity.filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * buildFilter ANDs one QFilter per row, converting each value to the type MemoryStore.valueType
 * gives for the last property on the row's dotted path; buildFilterScript rebuilds that filter and
 * describes each row by display names, joining rows with "并且" and showing reference values by
 * their name field when the referenced type has one.
 */
public class FilterBuilder {

	private final MainEntityType type;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType type, FilterCondition condition) {
		this.type = type;
		this.condition = condition;
	}

	/** ANDs the rows, each value converted to its field's type. */
	public void buildFilter() {
		// With no rows qFilter stays null, and buildFilterScript then returns two empty texts.
		qFilter = null;
		for (SimpleFilterRow row : rows()) {
			QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value(row, last(row.getFieldName())));
			qFilter = qFilter == null ? f : qFilter.and(f);
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	/** {filter text, description from the fields' display names}. */
	public String[] buildFilterScript() {
		buildFilter();
		StringBuilder desc = new StringBuilder();
		for (SimpleFilterRow row : rows()) {
			IDataEntityProperty p = last(row.getFieldName());
			StringBuilder vals = new StringBuilder();
			Object v = value(row, p);
			for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Collections.singletonList(v)) {
				vals.append(vals.length() > 0 ? "," : "").append(text(o, p));
			}
			desc.append(desc.length() > 0 ? " 并且 " : "").append(name(row.getFieldName())).append(' ')
					.append(row.getCompareType()).append(' ').append(vals);
		}
		return new String[] { qFilter == null ? "" : qFilter.toString(), desc.toString() };
	}

	private List<SimpleFilterRow> rows() {
		return condition == null || condition.getFilterRow() == null ? new ArrayList<>() : condition.getFilterRow();
	}

	/** The property at the end of a dotted field path; walks entries and base data references. */
	private IDataEntityProperty last(String field) {
		IDataEntityType t = type;
		IDataEntityProperty p = null;
		for (String seg : field.split("\\.")) {
			if (p instanceof EntryProp) {
				t = ((EntryProp) p).getItemType();
			} else if (p instanceof BasedataProp) {
				t = ((BasedataProp) p).getComplexType();
			}
			p = t == null ? null : t.findProperty(seg);
			if (p == null) {
				throw new KDException("Field " + field + " does not exist in entity " + type.getName() + ".");
			}
		}
		return p;
	}

	private String name(String field) {
		StringBuilder sb = new StringBuilder();
		String path = "";
		for (String seg : field.split("\\.")) {
			path = path.isEmpty() ? seg : path + "." + seg;
			sb.append(sb.length() > 0 ? "." : "").append(last(path).getDisplayName());
		}
		return sb.toString();
	}

	private static Object value(SimpleFilterRow row, IDataEntityProperty p) {
		Class<?> t = MemoryStore.valueType(p);
		Object v = row.getValue();
		if (v instanceof Collection || v instanceof Object[]) {
			List<Object> list = new ArrayList<>();
			for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
				list.add(convert(o, t));
			}
			return list;
		}
		return convert(v, t);
	}

	private static Object convert(Object v, Class<?> t) {
		return v instanceof DynamicObject ? v : DataSetDataType.getDataType(t).convert(v);
	}

	private static String text(Object v, IDataEntityProperty p) {
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format(v);
		}
		if (v != null && MemoryStore.isRef(p)) {
			BasedataProp bp = (BasedataProp) p;
			DynamicObject obj = v instanceof DynamicObject ? (DynamicObject) v
					: BusinessDataServiceHelper.loadSingle(v, bp.getBaseEntityId());
			if (obj != null && bp.getComplexType().findProperty("name") != null) {
				return obj.getString("name");
			}
		}
		return String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
	}
}
