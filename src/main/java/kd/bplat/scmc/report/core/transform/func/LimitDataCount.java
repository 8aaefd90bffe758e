/*
 * Passes through at most limit rows of each reduced group and counts every row it reads. The count
 * goes into the "bos" app cache under msgKey + "_count".
 */
package kd.bplat.scmc.report.core.transform.func;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.cache.AppCache;

/**
 * 限制数据行数，并把读到的总行数记录到缓存（key为msgKey + "_count"）
 */
public class LimitDataCount extends GroupReduceFunction {

	private final RowMeta rowMeta;

	private final int limit;

	private final String msgKey;

	public LimitDataCount(RowMeta rowMeta, int limit, String msgKey) {
		this.rowMeta = rowMeta;
		this.limit = limit;
		this.msgKey = msgKey;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<Row> rows, Collector collector) {
		int count = 0;
		int len = rowMeta.getFields().length;
		for(Row row : rows) {
			// The counter also advances past the limit, so the cached value is the full total. For
			// example, a limit of 3 over 5 rows collects 3 and caches 5. A limit of 0 or less
			// collects nothing.
			if(count++ < limit) {
				collector.collect(RowValues.of(row, len));
			}
		}
		// Written once per reduce call, after the loop, so a later call under the same key
		// overwrites it.
		AppCache.get("bos").put(msgKey + "_count", count);
	}
}
