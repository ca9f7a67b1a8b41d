package app.core.common;

import android.view.View;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/** The settings action of the permission snackbar of the shared blocks list. */
public class SettingsClickListener implements View.OnClickListener {
	private final SharedBlocksListActivity activity;

	public SettingsClickListener(SharedBlocksListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openAppSettings(activity.permissionRequest);
	}
}
