// Stand-in for the host platform (kd.bos.*): the columns of a data set.
package kd.bos.algo;

public class RowMeta {

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public Field getField(String name) {
		int i = getFieldIndex(name);
		return i < 0 ? null : fields[i];
	}

	/** Exact name first, else ignoring case; -1 if absent. */
	public int getFieldIndex(String name) {
		int found = -1;
		for (int i = fields.length - 1; i >= 0; i--) {
			if (fields[i].getName().equals(name)) {
				return i;
			}
			if (fields[i].getName().equalsIgnoreCase(name)) {
				found = i;
			}
		}
		return found;
	}
}
