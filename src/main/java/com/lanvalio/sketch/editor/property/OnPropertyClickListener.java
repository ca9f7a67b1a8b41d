package com.lanvalio.sketch.editor.property;

import com.lanvalio.sketch.define.ViewBean;

public interface OnPropertyClickListener {
	/**
	 * Receives the editor's layout file name and the ViewBean currently selected.
	 */
	void onPropertyClick(String filename, ViewBean vbSelected);
}
