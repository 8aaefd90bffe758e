// Stand-in for the host platform (kd.bos.*): an operation run on a form, the source of its operation events.
package kd.bos.form.operate;

public class FormOperate {

	private final String operateKey;

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
