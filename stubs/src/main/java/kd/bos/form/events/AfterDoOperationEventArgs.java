// Stand-in for the host platform (kd.bos.*): event after an operation ran.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public AfterDoOperationEventArgs(FormOperate source) {
		super(source);
	}

	public String getOperateKey() {
		return ((FormOperate) getSource()).getOperateKey();
	}
}
