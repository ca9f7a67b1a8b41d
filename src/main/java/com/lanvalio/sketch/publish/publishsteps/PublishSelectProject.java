/*
 * Step view that lists the user's own projects as "app name / package" rows and hands a tapped
 * project's sc_id to the wizard. After the wizard opens that project, setProjectInfo swaps the
 * list for its app name and default language.
 */
package com.lanvalio.sketch.publish.publishsteps;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.publish.PublishActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Step 0: without a project given, the user picks one of the own projects, which comes back to the wizard as
 * request 701 with its sc_id; once its edit is open, the step shows the app name and the default language.
 */
public class PublishSelectProject extends LinearLayout {
	private final ListView projectList;

	public PublishSelectProject(final PublishActivity activity) {
		super(activity);
		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(R.layout.publish_select_project, this, true);
		projectList = findViewById(R.id.lv_projects);
		// projects is kept for the click listener, so a tapped position indexes the same list the
		// rows were built from.
		final ArrayList<HashMap<String, Object>> projects = ScManager.getMyScList();
		ArrayList<String> names = new ArrayList<>();
		for (HashMap<String, Object> project : projects) {
			// Each row shows two lines: the app name, then the package name.
			names.add(MapUtil.getString(project, "my_app_name") + "\n" + MapUtil.getString(project, "my_sc_pkg_name"));
		}
		projectList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
		// The wizard's onActivityResult is called directly with request 701 and RESULT_OK, the
		// same path a result from another screen would take.
		projectList.setOnItemClickListener((parent, view, position, id) ->
				activity.onActivityResult(701, Activity.RESULT_OK, new Intent().putExtra("sc_id", MapUtil.getString(projects.get(position), "sc_id"))));
	}

	public void setVisibilityLayoutSelectProject(int visibility) {
		projectList.setVisibility(visibility);
	}

	public void setProjectInfo(String defaultLanguage, String appName) {
		// The list is hidden and the info block shown, so the project cannot be changed from this
		// view afterwards.
		projectList.setVisibility(GONE);
		findViewById(R.id.layout_project_info).setVisibility(VISIBLE);
		((TextView) findViewById(R.id.tv_app_name)).setText(appName);
		((TextView) findViewById(R.id.tv_default_language)).setText(getContext().getString(R.string.publish_word_default_language) + ": " + defaultLanguage);
	}
}
