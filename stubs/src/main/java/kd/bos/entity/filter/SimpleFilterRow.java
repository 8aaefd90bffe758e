// Stand-in for the host platform (kd.bos.*): one row of a filter condition (field, compare type, value).
package kd.bos.entity.filter;

public class SimpleFilterRow {

	private String fieldName;
	private String compareType;
	private Object value;

	public SimpleFilterRow() {
	}

	public SimpleFilterRow(String fieldName, String compareType, Object value) {
		this.fieldName = fieldName;
		this.compareType = compareType;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
