// Stand-in for the host platform (kd.bos.*): event before a base data selection list opens (filters, cancel).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final IDataEntityProperty property;
	private final int row;
	private final List<QFilter> customQFilters = new ArrayList<>();
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row) {
		super(source);
		this.property = property;
		this.row = row;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	/** Filters that narrow the selection list. */
	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
