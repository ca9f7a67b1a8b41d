package app.core.util;

import android.view.View;

import com.lanvalio.sketch.publish.PublishActivity;

/** No usable service-account file: the account setting screen takes the place of the wizard. */
public class InvalidJsonListener extends ErrorDialogListener {
	public InvalidJsonListener(PublishActivity activity, DialogBuilder dialog) {
		super(activity, dialog);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		activity.openAccountSettingActivity();
	}
}
