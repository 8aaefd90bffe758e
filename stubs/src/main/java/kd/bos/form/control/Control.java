// Stand-in for the host platform (kd.bos.*): a control of a form, known by its key, telling its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {

	private final String key;
	private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(AbstractFormPlugin listener) {
		clickListeners.add(listener);
	}

	/** The user clicks the control. */
	public void click() {
		for (AbstractFormPlugin listener : clickListeners) {
			listener.click(new EventObject(this));
		}
	}
}
