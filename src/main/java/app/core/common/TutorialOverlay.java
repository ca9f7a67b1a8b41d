/*
 * Built by with(activity) and chained setters, then attached by show(target), which adds an
 * optional tooltip TextView and places the overlay full-size over the activity's content view;
 * dismiss detaches it. Each onDraw works out the target's rectangle from screen positions and
 * stores it in hole. It fills everything except that rectangle with the overlay color and draws a
 * pointer dot. onTouchEvent uses the hole from the last draw to decide whether a touch goes
 * through to the target.
 */
package app.core.common;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Dims the screen except around the target, marks it with a pointer and shows a tooltip. Without a
 * click listener touches pass through; with one, the overlay takes them (but on a clickable target)
 * and a tap calls it.
 */
public class TutorialOverlay extends FrameLayout {
	private final Activity activity;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every frame. It is empty until the first draw with a target, so no touch falls
	 * inside it before then.
	 */
	private final RectF hole = new RectF();
	private View target;
	private int overlayColor, padding, offsetX, offsetY, pointerGravity, pointerColor, pointerX, pointerY;
	private boolean targetClickable;
	private TooltipContent tooltip;
	private View.OnClickListener listener;

	private TutorialOverlay(Activity activity) {
		super(activity);
		this.activity = activity;
		// FrameLayout skips onDraw by default; without this line the dimming would never be
		// painted.
		setWillNotDraw(false);
	}

	public static TutorialOverlay with(Activity activity) {
		return new TutorialOverlay(activity);
	}

	public TutorialOverlay setOverlayColor(int color) {
		overlayColor = color;
		return this;
	}

	public TutorialOverlay setOverlayPadding(int padding) {
		this.padding = padding;
		return this;
	}

	public TutorialOverlay setTargetOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		return this;
	}

	public TutorialOverlay setTargetClickable(boolean clickable) {
		targetClickable = clickable;
		return this;
	}

	public TutorialOverlay setPointerGravity(int gravity) {
		pointerGravity = gravity;
		return this;
	}

	public TutorialOverlay setPointerColor(int color) {
		pointerColor = color;
		return this;
	}

	public TutorialOverlay setPointerOffset(int x, int y) {
		pointerX = x;
		pointerY = y;
		return this;
	}

	public TutorialOverlay setTooltip(TooltipContent tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	public TutorialOverlay setOnOverlayClickListener(View.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	public TutorialOverlay show(View target) {
		this.target = target;
		if (tooltip != null) {
			TextView text = new TextView(activity);
			text.setText(tooltip.title + "\n" + tooltip.description);
			text.setTextColor(tooltip.textColor);
			text.setBackgroundColor(tooltip.backgroundColor);
			text.setPadding(24, 16, 24, 16);
			// Any tooltip gravity other than TOP puts the tooltip at the bottom.
			addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, tooltip.gravity == Gravity.TOP ? Gravity.TOP : Gravity.BOTTOM));
		}
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return this;
	}

	public void dismiss() {
		// A second call, or a call before show, does nothing because there is no parent.
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		hole.setEmpty();
		if (target != null) {
			int[] t = new int[2], o = new int[2];
			target.getLocationOnScreen(t);
			getLocationOnScreen(o);
			// Converts to the overlay's own coordinates. For example, a target at screen (100,
			// 400) and the overlay at (0, 80) with no offset give (100, 320).
			float x = t[0] - o[0] + offsetX, y = t[1] - o[1] + offsetY;
			hole.set(x - padding, y - padding, x + target.getWidth() + padding, y + target.getHeight() + padding);
		}
		Path path = new Path();
		// The even-odd fill leaves the inner rectangle, which is covered twice, unpainted; this
		// cuts the hole. An empty hole leaves the whole overlay dimmed.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		path.addRect(hole, Path.Direction.CW);
		paint.setColor(overlayColor);
		canvas.drawPath(path, paint);
		if (target != null) {
			paint.setColor(pointerColor);
			// LEFT or RIGHT puts the 16 px dot on that edge of the hole, and any other gravity
			// puts it at the center.
			float px = pointerGravity == Gravity.LEFT ? hole.left : pointerGravity == Gravity.RIGHT ? hole.right : hole.centerX();
			canvas.drawCircle(px + pointerX, hole.centerY() + pointerY, 16, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch reach the views below. This happens when there is no
		// listener, or when a clickable target is under the finger.
		if (listener == null || (targetClickable && hole.contains(event.getX(), event.getY()))) return false;
		// Only lifting the finger counts as a tap, but every event is consumed so nothing below
		// receives it.
		if (event.getAction() == MotionEvent.ACTION_UP) listener.onClick(this);
		return true;
	}
}
