// Stand-in for the host platform (kd.bos.*): a query filter, one condition plus and/or nests.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * An "or" nest joins the term before it, an "and" nest starts a new term: the filter is the AND
 * of its terms, each term the OR of its members (so recombine() can split it into terms).
 */
public class QFilter {

	private String property;
	private final String cp;
	private Object value;
	private final boolean expressValue;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, false);
	}

	public QFilter(String property, String cp, Object value, boolean expressValue) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
		this.expressValue = expressValue;
	}

	public QFilter and(QFilter f) {
		if (f != null) {
			nests.add(new QFilterNest("and", f));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		if (f != null) {
			nests.add(new QFilterNest("or", f));
		}
		return this;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public boolean isExpressValue() {
		return expressValue;
	}

	public void __setProperty(String property) {
		this.property = property;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public QFilter copy() {
		QFilter f = new QFilter(property, cp, value, expressValue);
		for (QFilterNest n : nests) {
			f.nests.add(new QFilterNest(n.op, n.filter.copy()));
		}
		return f;
	}

	/** The nests of this filter; with deep, each nest is followed by the nests of its filter. */
	public List<QFilterNest> getNests(boolean deep) {
		List<QFilterNest> list = new ArrayList<>();
		for (QFilterNest n : nests) {
			list.add(n);
			if (deep) {
				list.addAll(n.filter.getNests(true));
			}
		}
		return list;
	}

	/** The members of each term: the own condition (without nests) first, then the nest filters. */
	private List<List<QFilter>> terms() {
		List<List<QFilter>> terms = new ArrayList<>();
		List<QFilter> cur = new ArrayList<>();
		cur.add(new QFilter(property, cp, value, expressValue));
		terms.add(cur);
		for (QFilterNest n : nests) {
			if ("and".equals(n.op)) {
				cur = new ArrayList<>();
				terms.add(cur);
			}
			cur.add(n.filter);
		}
		return terms;
	}

	/** The top-level AND terms, each a filter of its own carrying its OR members. */
	public QFilter[] recombine() {
		if (nests.isEmpty()) {
			return new QFilter[] { copy() };
		}
		List<QFilter> out = new ArrayList<>();
		for (List<QFilter> term : terms()) {
			if (term.size() == 1) {
				for (QFilter f : term.get(0).recombine()) {
					out.add(f);
				}
				continue;
			}
			QFilter head = null;
			for (QFilter m : term) {
				if (head == null && m.terms().size() == 1) {
					head = m;
				}
			}
			QFilter f = head == null ? new QFilter("1", "=", 2) : head.copy();
			for (QFilter m : term) {
				if (m != head) {
					f.or(m.copy());
				}
			}
			out.add(f);
		}
		return out.toArray(new QFilter[0]);
	}

	/** A new filter whose every condition is the function applied to a copy of that condition. */
	public QFilter trans(Function<QFilter, QFilter> fn) {
		QFilter f = fn.apply(new QFilter(property, cp, value, expressValue)).copy();
		for (QFilterNest n : nests) {
			f.nests.add(new QFilterNest(n.op, n.filter.trans(fn)));
		}
		return f;
	}

	public boolean eval(FilterValueEvaluator ev) {
		boolean all = true;
		boolean cur = evalCondition(ev);
		for (QFilterNest n : nests) {
			if ("and".equals(n.op)) {
				all &= cur;
				cur = n.filter.eval(ev);
			} else {
				cur = cur || n.filter.eval(ev);
			}
		}
		return all && cur;
	}

	private boolean evalCondition(FilterValueEvaluator ev) {
		Object left = property.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(property) : ev.getValue(property);
		Object right = expressValue ? ev.getValue((String) value) : value;
		if (right instanceof MultiBaseDataFilterValue) {
			right = ((MultiBaseDataFilterValue) right).getValue();
		}
		if (left instanceof Collection) {
			for (Object l : (Collection<?>) left) {
				if (test(l, right)) {
					return true;
				}
			}
			return false;
		}
		return test(left, right);
	}

	private boolean test(Object left, Object right) {
		left = pk(left);
		right = pk(right);
		switch (cp) {
		case "in":
		case "not in":
			boolean found = false;
			for (Object v : values(right)) {
				found |= left != null && v != null && compare(left, pk(v)) == 0;
			}
			return "in".equals(cp) ? found : left != null && !found;
		case "=":
			return right == null ? left == null : left != null && compare(left, right) == 0;
		case "<>":
		case "!=":
			return right == null ? left != null : left != null && compare(left, right) != 0;
		case ">":
			return left != null && right != null && compare(left, right) > 0;
		case ">=":
			return left != null && right != null && compare(left, right) >= 0;
		case "<":
			return left != null && right != null && compare(left, right) < 0;
		case "<=":
			return left != null && right != null && compare(left, right) <= 0;
		default:
			throw new KDException("Unsupported compare type " + cp + " in filter " + this);
		}
	}

	private static Object pk(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static List<Object> values(Object v) {
		List<Object> list = new ArrayList<>();
		if (v instanceof Iterable) {
			for (Object o : (Iterable<?>) v) {
				list.add(o);
			}
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
		} else {
			list.add(v);
		}
		return list;
	}

	/** Numbers by value whatever their types, booleans also from "1"/"0", dates by time, else by text. */
	private static int compare(Object a, Object b) {
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(bool(a), bool(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return num(a).compareTo(num(b));
			} catch (NumberFormatException e) {
				// not both numbers: compare as text
			}
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static boolean bool(Object v) {
		return v instanceof Boolean ? (Boolean) v
				: v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v) || "true".equalsIgnoreCase(String.valueOf(v));
	}

	private static BigDecimal num(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Date) {
			return BigDecimal.valueOf(((Date) v).getTime());
		}
		return new BigDecimal(String.valueOf(v).trim());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (List<QFilter> term : terms()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			StringBuilder t = new StringBuilder();
			for (QFilter m : term) {
				String mt = m.nests.isEmpty() ? m.condition() : m.terms().size() > 1 ? "(" + m + ")" : m.toString();
				t.append(t.length() > 0 ? " OR " : "").append(mt);
			}
			sb.append(term.size() > 1 ? "(" + t + ")" : t);
		}
		return sb.toString();
	}

	private String condition() {
		return property + " " + cp + " " + (expressValue ? value : text(value));
	}

	private static String text(Object v) {
		if (v instanceof MultiBaseDataFilterValue) {
			v = ((MultiBaseDataFilterValue) v).getValue();
		}
		if (v instanceof String) {
			return "'" + v + "'";
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) + "'";
		}
		if (v instanceof Iterable || (v != null && v.getClass().isArray())) {
			StringBuilder sb = new StringBuilder("(");
			for (Object o : values(v)) {
				sb.append(sb.length() > 1 ? "," : "").append(text(o));
			}
			return sb.append(')').toString();
		}
		return String.valueOf(pk(v));
	}

	public static class QFilterNest {

		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
