// Stand-in for the host platform (kd.bos.*): event before an operation runs; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeDoOperationEventArgs(FormOperate source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
