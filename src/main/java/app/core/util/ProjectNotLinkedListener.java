package app.core.util;

import android.view.View;

import com.lanvalio.sketch.publish.PublishActivity;

/** The API project is not linked to the developer account: nothing can go on here, the wizard closes. */
public class ProjectNotLinkedListener extends ErrorDialogListener {
	public ProjectNotLinkedListener(PublishActivity activity, DialogBuilder dialog) {
		super(activity, dialog);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		activity.finish();
	}
}
