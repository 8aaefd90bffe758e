// Stand-in for the host platform (kd.bos.*): event before a form opens; its show parameter may still change.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public PreOpenFormEventArgs(FormShowParameter source) {
		super(source);
	}

	public FormShowParameter getFormShowParameter() {
		return (FormShowParameter) getSource();
	}
}
