/*
 * Rotation runs through the view's ViewPropertyAnimator. Expand and collapse drive the layout
 * height from a ValueAnimator, writing new layout params on each frame.
 */
package app.common.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Turns a view, and opens or folds it by animating its height. */
public class ViewAnimationHelper {
	public static void rotate(View view, float degrees, Animator.AnimatorListener listener) {
		view.animate().rotation(degrees).setListener(listener).start();
	}

	public static void expand(View view, int duration, Animator.AnimatorListener listener) {
		// Measures at the parent's exact width with unbounded height, so getMeasuredHeight is the
		// full height the content wants. A parent that is not yet laid out has width 0.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		animateHeight(view, 0, view.getMeasuredHeight(), duration, listener);
	}

	public static void collapse(View view, int duration, Animator.AnimatorListener listener) {
		// Starts from the current drawn height and ends at 0; the view stays in the layout with
		// height 0.
		animateHeight(view, view.getHeight(), 0, duration, listener);
	}

	private static void animateHeight(final View view, int from, int to, int duration, Animator.AnimatorListener listener) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				// Each frame writes the animated int into the params and sets them again, which
				// requests a new layout.
				lp.height = (Integer) a.getAnimatedValue();
				view.setLayoutParams(lp);
			}
		});
		if (listener != null) animator.addListener(listener);
		animator.start();
	}
}
