/*
 * Extends the shared block settings with a source type and an optional listener that splits the
 * query filter.
 */
package kd.bplat.scmc.report.conf;

import kd.bplat.scmc.report.core.FsSplitListener;

/**
 * 数据源配置
 */
public class SrcBlockConf extends RptBlockConf {

	/**
	 * Free text. Null until set.
	 */
	private String type;

	/**
	 * Null until set, which per the getter comment means no splitting.
	 */
	private FsSplitListener splitListen;

	/** 来源类型 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** 查询条件拆分监听，为空时不拆分 */
	public FsSplitListener getSplitListen() {
		return splitListen;
	}

	public void setSplitListen(FsSplitListener splitListen) {
		this.splitListen = splitListen;
	}
}
