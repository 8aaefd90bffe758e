/*
 * Provides static helpers for form plugins: reading the operation key before an operation runs,
 * registering a plugin as F7 listener on basedata fields, and adding filters to an F7 list.
 */
package kd.bplat.scmc.report.util;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 界面插件公共方法
 */
public class FormUtil {

	/**
	 * 获取操作标识
	 */
	public static String getOpKey(BeforeDoOperationEventArgs e) {
		// The cast requires the event source to be a FormOperate, otherwise it throws
		// ClassCastException.
		return ((FormOperate) e.getSource()).getOperateKey();
	}

	/**
	 * 给基础资料字段注册F7选择前事件，插件自身作为监听
	 */
	public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin,
			String... fieldKeys) {
		for (String key : fieldKeys) {
			// Each key must name a basedata edit control on the plugin's view.
			BasedataEdit edit = plugin.getView().getControl(key);
			edit.addBeforeF7SelectListener(plugin);
		}
	}

	/**
	 * 给F7列表添加过滤条件
	 */
	public static void addF7Filter(BeforeF7SelectEvent evt, QFilter filter) {
		// The filter is appended to the event's custom filters, so earlier filters remain.
		evt.getCustomQFilters().add(filter);
	}
}
