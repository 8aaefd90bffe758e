// Stand-in for the host platform (kd.bos.*): the filter grid control (entity, filter columns, condition).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/**
 * Keeps the entity number, filter columns and condition as plain fields; SetValue only stores the
 * condition into the state that getFilterGridState returns.
 */
public class FilterGrid extends Control {

	private final FilterGridState state = new FilterGridState();
	private String entityNumber;
	private List<Map<String, Object>> filterColumns;

	public FilterGrid(String key) {
		super(key);
	}

	public void SetValue(FilterCondition condition) {
		state.setFilterCondition(condition);
	}

	public FilterGridState getFilterGridState() {
		return state;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}

	/** What the grid shows, as the user left it. */
	public static class FilterGridState {

		private FilterCondition filterCondition;

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
		}
	}
}
