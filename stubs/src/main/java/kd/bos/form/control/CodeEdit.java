// Stand-in for the host platform (kd.bos.*): a code editor control holding text.
package kd.bos.form.control;

public class CodeEdit extends Control {

	private String text;

	public CodeEdit(String key) {
		super(key);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
