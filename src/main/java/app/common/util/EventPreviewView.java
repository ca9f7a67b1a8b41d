package app.common.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One event of a component: its icon over its name; a disabled one is dimmed and takes no tap. */
public class EventPreviewView extends LinearLayout {
	public TextView nameText;
	public ImageView iconImage;

	public EventPreviewView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		iconImage = new ImageView(context);
		nameText = new TextView(context);
		addView(iconImage);
		addView(nameText);
	}

	public void setClickListener(OnClickListener listener) {
		setOnClickListener(listener);
	}

	public void disable() {
		setEnabled(false);
		setAlpha(0.4f);
	}
}
