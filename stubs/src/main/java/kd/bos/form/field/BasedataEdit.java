// Stand-in for the host platform (kd.bos.*): the edit control of a base data field, raising the F7 events.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

	public BasedataEdit(String key) {
		super(key);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	/** Tells the listeners that the user opens the selection list. */
	public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
		for (BeforeF7SelectListener listener : f7Listeners) {
			listener.beforeF7Select(evt);
		}
	}
}
