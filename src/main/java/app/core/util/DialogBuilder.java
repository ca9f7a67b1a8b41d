/*
 * Builds the whole dialog in the constructor as one vertical layout of image, title, message,
 * content frame and button row. The setters only fill those parts, and show and dismiss act on the
 * single Dialog. The image stays hidden until setDialogImage is called.
 */
package app.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog of an image, a title, a message, an optional view and up to two buttons. */
public class DialogBuilder {
	private final Activity activity;
	private final Dialog dialog;
	private final ImageView image;
	private final TextView title;
	private final TextView message;
	private final FrameLayout content;
	private final LinearLayout buttons;

	public DialogBuilder(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(48, 32, 48, 16);
		image = new ImageView(activity);
		// GONE keeps an unset image from taking any space.
		image.setVisibility(View.GONE);
		title = new TextView(activity);
		title.setTextSize(18);
		message = new TextView(activity);
		content = new FrameLayout(activity);
		buttons = new LinearLayout(activity);
		// Buttons line up at the end edge of the row.
		buttons.setGravity(android.view.Gravity.END);
		root.addView(image);
		root.addView(title);
		root.addView(message);
		root.addView(content);
		root.addView(buttons);
		dialog.setContentView(root);
	}

	public void setDialogTitle(String text) {
		title.setText(text);
	}

	public void setDialogImage(int resId) {
		image.setImageResource(resId);
		image.setVisibility(View.VISIBLE);
	}

	public void setDialogMessage(String text) {
		message.setText(text);
	}

	public void setView(View view) {
		// Replaces any earlier view, so the frame holds at most one.
		content.removeAllViews();
		content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		// Appending places each positive button last, at the end edge.
		addButton(text, listener, buttons.getChildCount());
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		// Index 0 puts a negative button before all others. Both setters add a new button on every
		// call, so calling one twice gives two buttons.
		addButton(text, listener, 0);
	}

	private void addButton(String text, View.OnClickListener listener, int index) {
		Button button = new Button(activity);
		button.setText(text);
		// The listener is called as is; the dialog stays open unless the listener calls dismiss.
		button.setOnClickListener(listener);
		buttons.addView(button, index);
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		dialog.setOnShowListener(listener);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
