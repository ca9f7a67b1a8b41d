package com.lanvalio.sketch.lib.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ControlUtil {
	public static void showKeyboard(Context context, EditText editText) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static int dpToPx(Context context, int dp) {
		return (int) LayoutUtil.getDip(context, dp);
	}

	/**
	 * Grows the view from nothing to its measured height.
	 */
	public static void expand(final View view, Animation.AnimationListener listener) {
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int target = view.getMeasuredHeight();
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		animate(view, 1, target, listener, true);
	}

	/**
	 * Shrinks the view to nothing, then hides it.
	 */
	public static void collapse(final View view, Animation.AnimationListener listener) {
		animate(view, view.getMeasuredHeight(), 0, listener, false);
	}

	private static void animate(final View view, final int from, final int to, Animation.AnimationListener listener, final boolean expand) {
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float time, Transformation transformation) {
				if (time >= 1) {
					view.getLayoutParams().height = expand ? ViewGroup.LayoutParams.WRAP_CONTENT : from;
					if (!expand) view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = from + (int) ((to - from) * time);
				}
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(Math.max(1, (int) (Math.abs(to - from) / view.getContext().getResources().getDisplayMetrics().density)));
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
