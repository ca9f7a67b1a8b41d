package com.lanvalio.sketch.editor.property;

import com.lanvalio.sketch.define.ViewBean;

public interface OnPropertyClickListener {
	/**
	 * Receives the clicked property's sType and the ViewBean currently selected.
	 */
	void onPropertyClick(String sType, ViewBean vbSelected);
}
