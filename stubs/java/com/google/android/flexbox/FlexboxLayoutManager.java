package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

// Stand-in for Google's flexbox-layout FlexboxLayoutManager (the served 3.x is for androidx only), for the
// support RecyclerView: the members the app calls. Items go left to right in rows, at the start of each
// row; with wrap (flexWrap 1) an item that does not fit starts the next row.
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
	private int flexDirection, justifyContent, flexWrap, alignItems;

	public FlexboxLayoutManager(Context context) {
	}

	public void setFlexDirection(int flexDirection) {
		this.flexDirection = flexDirection;
	}

	public void setJustifyContent(int justifyContent) {
		this.justifyContent = justifyContent;
	}

	public void setFlexWrap(int flexWrap) {
		this.flexWrap = flexWrap;
	}

	public void setAlignItems(int alignItems) {
		this.alignItems = alignItems;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean isAutoMeasureEnabled() {
		return true;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		detachAndScrapAttachedViews(recycler);
		int right = getWidth() - getPaddingRight(), x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < state.getItemCount(); i++) {
			View v = recycler.getViewForPosition(i);
			addView(v);
			measureChildWithMargins(v, 0, 0);
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
			int w = getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin;
			int h = getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin;
			if (flexWrap == 1 && x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			layoutDecoratedWithMargins(v, x, y, x + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
