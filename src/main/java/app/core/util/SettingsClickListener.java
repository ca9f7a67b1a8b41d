package app.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/** The settings action of the permission snackbar of the shared more blocks list. */
public class SettingsClickListener implements View.OnClickListener {
	private final SharedMoreBlocksListActivity activity;

	public SettingsClickListener(SharedMoreBlocksListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openAppSettings(activity.permissionRequest);
	}
}
