/*
 * Lets the editor mark an item selected and read its bean.
 */
package com.lanvalio.sketch.editor.view.item;

import com.lanvalio.sketch.define.ViewBean;

public interface IEditorItem {
	void setSelection(boolean selected);

	ViewBean getBean();
}
