/*
 * Builds a preview of one layout's views from the beans that ShowDesignActivity's static manager
 * returns for the file name, which must be set before the view is created. Views are added in
 * stored order. Each linear layout is remembered by id, so later beans naming it as parent nest
 * inside it, and a bean whose parent is unknown goes to the top pane. The pane sits in a
 * ScrollView. Sizes above zero are converted from dp, while zero and negative values pass through
 * unchanged.
 */
package com.lanvalio.sketch.show;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.manager.ResourceManager;

import java.util.HashMap;

/**
 * The preview of one layout file of the downloaded project: its views built from their beans,
 * each inside its parent layout, none of them editable.
 */
public class ShowGraphicEditorFragment extends BaseFragment {
	private String filename;
	private LinearLayout pane;
	/**
	 * Maps view ids to the layouts built so far; cleared on each onCreateView so layouts from an
	 * earlier build are never used as parents.
	 */
	private final HashMap<String, ViewGroup> layouts = new HashMap<>();

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getContext());
		pane = new LinearLayout(getContext());
		pane.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(pane);
		layouts.clear();
		// A parent has to come before its children in the stored order, because addItem looks it
		// up at the moment the child is added.
		for (ViewBean bean : ShowDesignActivity.designManager.getViews(filename)) addItem(filename, bean);
		return scroll;
	}

	/** Adds the view when it belongs to this file. */
	public void addItem(String filename, ViewBean bean) {
		// Before onCreateView pane is null, so outside calls made that early are ignored.
		if (pane == null || !filename.equals(this.filename)) return;
		View view = createItem(bean);
		// The tag keeps the bean's id on the built view.
		view.setTag(bean.id);
		ViewGroup parent = layouts.get(bean.parent);
		(parent == null ? pane : parent).addView(view, new LinearLayout.LayoutParams(size(bean.layout.width), size(bean.layout.height), bean.layout.weight));
	}

	private int size(int dp) {
		// Zero and negative values, such as the platform's match_parent (-1) and wrap_content
		// (-2), are passed on as they are.
		return dp > 0 ? (int) LayoutUtil.getDip(getContext(), dp) : dp;
	}

	private View createItem(ViewBean bean) {
		Context c = getContext();
		// Branches that don't return early meet the shared text setup at the end, so each of them
		// must set text.
		TextView text = null;
		switch (bean.type) {
			case 0:
				LinearLayout layout = new LinearLayout(c);
				// Any orientation other than vertical becomes horizontal.
				layout.setOrientation(bean.layout.orientation == LinearLayout.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
				// Registered before its children arrive, so they can find it as their parent.
				layouts.put(bean.id, layout);
				return layout;
			case 3: text = new Button(c); break;
			// EditText and CheckBox are disabled so the preview can't be typed into or toggled.
			case 5: text = new EditText(c); text.setHint(bean.text.hint); text.setEnabled(false); break;
			case 6:
				ImageView image = new ImageView(c);
				ResourceManager resources = ShowDesignActivity.designManager.resourceManager;
				// File-type images are decoded from the project's image path; any other name is
				// looked up as a drawable among this app's own resources, where an unknown name
				// gives identifier 0.
				if (resources.getImageTypeFromName(bean.image.resName) == ProjectResourceBean.PROJECT_RES_TYPE_FILE)
					image.setImageBitmap(BitmapFactory.decodeFile(resources.getImagePathFromName(bean.image.resName)));
				else
					image.setImageResource(c.getResources().getIdentifier(bean.image.resName, "drawable", c.getPackageName()));
				return image;
			case 9: return new ListView(c);
			case 10: return new Spinner(c);
			case 11: text = new CheckBox(c); text.setEnabled(false); break;
			// Every type not listed above becomes a plain TextView.
			default: text = new TextView(c);
		}
		text.setText(bean.text.text);
		text.setTextColor(bean.text.textColor);
		return text;
	}
}
