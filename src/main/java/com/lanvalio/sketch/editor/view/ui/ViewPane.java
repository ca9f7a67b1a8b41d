package com.lanvalio.sketch.editor.view.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.editor.view.item.ItemView;
import com.lanvalio.sketch.manager.ResourceManager;

/**
 * The phone screen of one layout: a vertical root LinearLayout holding the items, as in the
 * generated XML, and a shape showing where a dragged item goes.
 */
public class ViewPane extends RelativeLayout {
	private final LinearLayout root;
	private final View feedback;
	private ResourceManager resourceManager;
	private ViewBean dragged;

	public ViewPane(Context context) {
		super(context);
		setBackgroundColor(0xFFFFFFFF);
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		feedback = new View(context);
		feedback.setBackgroundColor(0x802196F3);
		feedback.setVisibility(GONE);
		addView(feedback, new LayoutParams(0, 0));
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public View createItemByBean(ViewBean bean) {
		ItemView item = new ItemView(getContext(), bean);
		item.update(resourceManager);
		return item;
	}

	/**
	 * Goes into its parent's item, or the root; items placed before their parent move into it.
	 */
	public void addItem(View view) {
		ItemView item = (ItemView) view;
		parentOf(item.getBean()).addView(item);
		for (int i = 0; item.widget == null && i < root.getChildCount(); ) {
			ItemView child = (ItemView) root.getChildAt(i);
			if (item.getBean().id.equals(child.getBean().parent)) {
				root.removeView(child);
				item.addView(child);
			} else i++;
		}
	}

	public void removeItem(ViewBean bean) {
		ItemView item = findItem(root, bean.id);
		if (item != null) ((ViewGroup) item.getParent()).removeView(item);
	}

	public void updateItem(ViewBean bean) {
		ItemView item = findItem(root, bean.id);
		if (item == null) return;
		item.update(resourceManager);
		ViewGroup parent = parentOf(bean);
		if (item.getParent() != parent) {
			((ViewGroup) item.getParent()).removeView(item);
			parent.addView(item);
		}
		item.setVisibility(VISIBLE);
	}

	public void removeAllItems() {
		root.removeAllViews();
	}

	private ViewGroup parentOf(ViewBean bean) {
		ItemView parent = bean.parent == null ? null : findItem(root, bean.parent);
		return parent != null && parent.widget == null ? parent : root;
	}

	private ItemView findItem(ViewGroup group, String id) {
		for (int i = 0; i < group.getChildCount(); i++) {
			ItemView item = (ItemView) group.getChildAt(i);
			if (item.getBean().id.equals(id)) return item;
			ItemView found = item.widget == null ? findItem(item, id) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * The innermost shown LinearLayout item under the screen point, other than the dragged one.
	 */
	private ItemView findTarget(ViewGroup group, int x, int y) {
		int[] pos = new int[2];
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			ItemView item = (ItemView) group.getChildAt(i);
			if (item.widget != null || item.getVisibility() != VISIBLE || item.getBean() == dragged) continue;
			item.getLocationOnScreen(pos);
			if (x >= pos[0] && x < pos[0] + item.getWidth() * getScaleX() && y >= pos[1] && y < pos[1] + item.getHeight() * getScaleY()) {
				ItemView inner = findTarget(item, x, y);
				return inner != null ? inner : item;
			}
		}
		return null;
	}

	public void prepareToDrag(ViewBean bean) {
		dragged = bean;
	}

	/**
	 * Shows the shape at the screen point; -1 stretches it over the pane's width or height.
	 */
	public void updateFeedbackFor(int x, int y, int width, int height) {
		int[] pos = new int[2];
		getLocationOnScreen(pos);
		feedback.setLayoutParams(new LayoutParams(width, height));
		feedback.setX(width < 0 ? 0 : (x - pos[0]) / getScaleX());
		feedback.setY(height < 0 ? 0 : (y - pos[1]) / getScaleY());
		feedback.setVisibility(VISIBLE);
	}

	public void hideFeedbackShape(boolean animate) {
		feedback.setVisibility(GONE);
	}

	/**
	 * Sets the bean's parent to the LinearLayout item under the drop point, or the root.
	 */
	public void itemDropped(ViewBean bean, int x, int y) {
		ItemView target = findTarget(root, x, y);
		bean.parent = target == null ? "root" : target.getBean().id;
		bean.parentType = 0;
	}

	public void draggingDone() {
		dragged = null;
		feedback.setVisibility(GONE);
	}
}
