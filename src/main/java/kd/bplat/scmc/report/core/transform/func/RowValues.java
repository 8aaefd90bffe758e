/*
 * Copies the first len values of a row into a new array by position, for the map and reduce
 * functions in this package.
 */
package kd.bplat.scmc.report.core.transform.func;

import kd.bos.algo.Row;

final class RowValues {

	private RowValues() {
	}

	static Object[] of(Row row, int len) {
		Object[] vals = new Object[len];
		for(int i = 0; i < len; i++) {
			vals[i] = row.get(i);
		}
		return vals;
	}
}
