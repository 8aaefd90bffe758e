// Stand-in for the host platform (kd.bos.*): one changed value (its entry row).
package kd.bos.entity.datamodel.events;

public class ChangeData {

	private final int rowIndex;

	public ChangeData(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
