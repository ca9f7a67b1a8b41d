/*
 * Loads one shared project by its "shared_id" extra and shows it in an about fragment. onCreate
 * adds the fragment, then starts DetailTask. The task fetches the first detail row, then hands the
 * project to the fragment along with the screenshot file names derived from "images_seq". Results
 * for request codes 212 and 214 are forwarded to the fragment.
 */
package com.lanvalio.sketch.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A shared project, loaded by its "shared_id" extra and shown in the about pane. The results of the
 * screens the pane starts through this activity (212, 214) are handed on to it.
 */
public class SharedProjectDetailActivity extends BaseAppCompatActivity {
	private SharedProjectAboutFragment aboutFragment;
	/**
	 * 0 when the intent has no "shared_id" extra.
	 */
	private int sharedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_project_detail);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
		sharedId = getIntent().getIntExtra("shared_id", 0);
		aboutFragment = new SharedProjectAboutFragment();
		// commitNow adds the fragment at once, before the task that later calls showProject on it
		// is started.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, aboutFragment).commitNow();
		new DetailTask().execute();
	}

	/**
	 * Offers a settings action that asks the about fragment to open the app settings with code 0.
	 */
	public void showPermissionSnackbar() {
		Snackbar.make(findViewById(R.id.container), R.string.common_message_permission_denied, Snackbar.LENGTH_LONG)
				.setAction(R.string.common_settings, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						aboutFragment.openAppSettings(0);
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of activities started through this activity come here and not to the fragment,
		// so codes 212 and 214 are passed on to it.
		if (requestCode == 212 || requestCode == 214) aboutFragment.onActivityResult(requestCode, resultCode, data);
	}

	class DetailTask extends BaseTaskThread {
		HashMap<String, Object> project;

		DetailTask() {
			super(SharedProjectDetailActivity.this);
			addTask(this);
			// The progress shown here is dismissed in both actionAfterTask and actionFailTask.
			showProgress();
		}

		@Override
		protected void actionTask() throws Exception {
			HashMap<String, Object> params = new HashMap<>();
			params.put("shared_id", sharedId);
			List<Object> rows = new HttpReqReceiver().reqSharedProjectDetail(params);
			// Only the first row is used; a null list leaves project null, and actionAfterTask
			// then closes the screen.
			if (rows != null) project = (HashMap<String, Object>) rows.get(0);
		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();
			if (project == null) {
				Toast.makeText(context, R.string.shared_project_message_not_exist, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			getSupportActionBar().setTitle(MapUtil.getString(project, "title"));
			ArrayList<String> screens = new ArrayList<>();
			String seq = MapUtil.getString(project, "images_seq");
			// Each '1' at index i marks a screenshot; for example, "1011" gives screen1.png,
			// screen3.png and screen4.png.
			for (int i = 0; i < seq.length(); i++)
				if (seq.charAt(i) == '1') screens.add("screen" + (i + 1) + ".png");
			// The project is handed over before the screen names.
			aboutFragment.showProject(sharedId, project);
			aboutFragment.setScreenNames(screens);
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}
}
