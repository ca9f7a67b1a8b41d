/*
 * Shows one layout file in a ViewEditor. onCreateView fills the palette with two LinearLayout
 * icons and one icon per widget type, then places the views DesignDataManager holds for the file.
 * A property tap opens a dialog whose rows depend on the view's type. Text is edited in a second
 * dialog and applied at once, while the image and the parent reach the bean only when the dialog
 * is accepted, after which the item is redrawn. setFilename must be called before onCreateView,
 * which passes the name to the editor and uses it to load the views.
 */
package com.lanvalio.sketch.editor.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.editor.property.OnPropertyClickListener;
import com.lanvalio.sketch.editor.property.PropertyOneLineItem;
import com.lanvalio.sketch.editor.property.PropertyPickerControlItem;
import com.lanvalio.sketch.editor.property.PropertyResourceItem;
import com.lanvalio.sketch.editor.view.palette.PaletteWidget;
import com.lanvalio.sketch.editor.view.ui.ViewEditor;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.manager.DesignDataManager;

import java.util.ArrayList;

/**
 * The designer of one layout file, and the dialog of the selected view's properties.
 */
public class GraphicEditorFragment extends BaseFragment implements OnPropertyClickListener {
	/**
	 * Read by enum ordinal in onCreateView, so its order and length must match
	 * PaletteWidget.eWidgetType.
	 */
	private static final String[] WIDGET_NAMES = {"Button", "TextView", "EditText", "ImageView", "ListView", "Spinner", "CheckBox"};
	private String filename;
	/**
	 * Created in onCreateView, so addAllItems, removeAllItems and updateItem can only work once
	 * the view exists.
	 */
	public ViewEditor viewEditor;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewEditor = new ViewEditor(getActivity());
		viewEditor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		viewEditor.setFilename(filename);
		// Empty ids make these permanent icons that hand out a new bean on each drop.
		viewEditor.addLayoutToPalette(PaletteWidget.eLayoutType.LINEAR_HORIZONTAL, "");
		viewEditor.addLayoutToPalette(PaletteWidget.eLayoutType.LINEAR_VERTICAL, "");
		for (PaletteWidget.eWidgetType type : PaletteWidget.eWidgetType.values()) {
			String name = WIDGET_NAMES[type.ordinal()];
			// Button (3), TextView (4) and CheckBox (11) icons start with their widget name as
			// text; every other type starts empty.
			boolean hasText = type.type == 3 || type.type == 4 || type.type == 11;
			viewEditor.addWidgetToPalette(type, "", hasText ? name : "", name);
		}
		viewEditor.addAllItems(DesignDataManager.getAllViews(filename));
		viewEditor.setOnPropertyClickListener(this);
		return viewEditor;
	}

	public void addAllItems(ArrayList<ViewBean> items) {
		viewEditor.addAllItems(items);
	}

	public void removeAllItems() {
		viewEditor.removeAllItems();
	}

	public void updateItem(ViewBean bean) {
		viewEditor.updateItem(bean);
	}

	/**
	 * Text applies at once; the image and the parent layout apply when the dialog is accepted.
	 */
	@Override
	public void onPropertyClick(String filename, final ViewBean bean) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// Text rows are shown for Button, TextView, EditText and CheckBox, an image row only for
		// ImageView (6), and a parent picker for every view.
		if (bean.type == 3 || bean.type == 4 || bean.type == 5 || bean.type == 11) {
			final PropertyOneLineItem textItem = new PropertyOneLineItem(context);
			textItem.setKey(0);
			textItem.setName(getString(R.string.property_text) + ": " + bean.text.text);
			textItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Text does not wait for this dialog: it is stored and redrawn when its own
					// dialog is accepted, even if this one is cancelled later.
					showTextInput(bean, textItem);
				}
			});
			content.addView(textItem);
		}
		// Null for other types, which the accept handler checks before it reads an image.
		final PropertyResourceItem imageItem = bean.type == 6 ? new PropertyResourceItem(context, true) : null;
		if (imageItem != null) {
			imageItem.setResourceManager(DesignActivity.resourceManager);
			imageItem.setKey(0);
			imageItem.setValue(bean.image.resName);
			content.addView(imageItem);
		}
		final PropertyPickerControlItem parentItem = new PropertyPickerControlItem(context);
		parentItem.setFilename(filename);
		parentItem.setCurrentBean(bean);
		parentItem.setKey(0);
		parentItem.setValue(bean.parent);
		content.addView(parentItem);

		new AlertDialog.Builder(context).setTitle(bean.id).setView(content)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The image comes first, then the parent, then one redraw with both
						// changes.
						if (imageItem != null) bean.image.resName = imageItem.getValue();
						setParent(bean, parentItem.getValue());
						viewEditor.updateItem(bean);
					}
				}).show();
	}

	private void showTextInput(final ViewBean bean, final PropertyOneLineItem textItem) {
		final EditText input = new EditText(context);
		input.setText(bean.text.text);
		new AlertDialog.Builder(context).setTitle(R.string.property_text).setView(input)
				.setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bean.text.text = input.getText().toString();
						// The row label is refreshed too, so the property dialog that is still
						// open shows the new text.
						textItem.setName(getString(R.string.property_text) + ": " + bean.text.text);
						viewEditor.updateItem(bean);
					}
				}).show();
	}

	/**
	 * "-" puts the view in the root; only a LinearLayout outside the view itself can hold it.
	 */
	private void setParent(ViewBean bean, String parentId) {
		ViewBean parent = null;
		// A linear search in which a later view with the same id wins; an id that matches nothing,
		// such as "-", leaves parent null.
		for (ViewBean v : DesignDataManager.getAllViews(filename))
			if (v.id.equals(parentId)) parent = v;
		// No match puts the view in the root. Otherwise the parent is taken only if it is a
		// LinearLayout (type 0) that getViews does not list for this bean; any other choice leaves
		// bean.parent as it was.
		if (parent == null) bean.parent = "root";
		else if (parent.type == 0 && !DesignDataManager.getViews(filename, bean).contains(parent)) bean.parent = parent.id;
		// Set to 0 in every case, even when the parent stays unchanged.
		bean.parentType = 0;
	}
}
