// Stand-in for the host platform (kd.bos.*): the open style of a form.
package kd.bos.form;

public class OpenStyle {

	private ShowType showType;

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
