// Stand-in for the host platform (kd.bos.*): a filter value on a multi-select base data field.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {

	private final String baseDataName;
	private final Object value;

	public MultiBaseDataFilterValue(String baseDataName, String propName, Object value) {
		this.baseDataName = baseDataName;
		this.value = value;
	}

	public String getBaseDataName() {
		return baseDataName;
	}

	public Object getValue() {
		return value;
	}
}
