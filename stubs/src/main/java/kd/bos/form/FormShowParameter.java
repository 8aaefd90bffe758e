// Stand-in for the host platform (kd.bos.*): what to open (form id, custom parameters, close callback, style).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;
	private final Map<String, Object> customParams = new HashMap<>();
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private boolean showTitle = true;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	/**
	 * The flag is only stored and nothing reads it, while the platform hides the form's title when
	 * false.
	 */
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
}
