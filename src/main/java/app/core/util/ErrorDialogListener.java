package app.core.util;

import android.view.View;

import com.lanvalio.sketch.publish.PublishActivity;

/** OK of a publish wizard dialog: closes it; the subclasses then do what their error asks. */
public class ErrorDialogListener implements View.OnClickListener {
	protected final PublishActivity activity;
	protected final DialogBuilder dialog;

	public ErrorDialogListener(PublishActivity activity, DialogBuilder dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
