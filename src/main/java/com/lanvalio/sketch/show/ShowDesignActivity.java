/*
 * Loads the downloaded project once in onCreate into static fields that the tab fragments read,
 * then links a spinner of layout names to three tabs in a pager. The static designManager,
 * xmlFileList and javaFileList are filled before setContentView, so fragments created afterwards
 * can already reach them. The two name lists share their index with designManager.files. Picking a
 * spinner entry passes its position to each tab, and the component tab also gets the matching file
 * bean. If the project data cannot be read, the screen shows a toast and closes before any view is
 * set.
 */
package com.lanvalio.sketch.show;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Read-only viewer of the project downloaded into Defines.getDownloadDataHome(): tabs for its
 * layouts, its logic and its components, for the file picked in the spinner.
 */
public class ShowDesignActivity extends BaseAppCompatActivity {
	public static ShowDesignManager designManager;
	/**
	 * Static so fragments can read the names without a reference to this activity; both lists are
	 * cleared in each onCreate, since a new instance would otherwise append to the previous run's
	 * names.
	 */
	public static ArrayList<String> xmlFileList = new ArrayList<>();
	public static ArrayList<String> javaFileList = new ArrayList<>();
	private static String scId;
	private final ShowGraphicFragment graphicFragment = new ShowGraphicFragment();
	private final ShowLogicFragment logicFragment = new ShowLogicFragment();
	private final ShowComponentListFragment componentFragment = new ShowComponentListFragment();

	public static String getScId() {
		return scId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept static so the logic list can pass it on in the intents it starts.
		scId = getIntent().getStringExtra("sc_id");
		try {
			designManager = new ShowDesignManager(this, Defines.getDownloadDataHome());
		} catch (IOException e) {
			Toast.makeText(this, R.string.show_err_no_project, Toast.LENGTH_SHORT).show();
			finish();
			// Returning here stops the rest of onCreate from building views for a project that
			// failed to load.
			return;
		}
		xmlFileList.clear();
		javaFileList.clear();
		for (ProjectFileBean file : designManager.files) {
			xmlFileList.add(ProjectFileManager.getLayoutName(file.fileName));
			javaFileList.add(file.getJavaName());
		}
		// ShowDesignManager always puts main in files, so index 0 exists even when no other
		// activity is stored.
		componentFragment.setProjectFile(designManager.files.get(0));
		setContentView(R.layout.show_design);

		Spinner spinner = (Spinner) findViewById(R.id.spn_files);
		spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, xmlFileList));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only tabs already attached are switched; the component tab gets the file bean
				// directly and rebuilds its list.
				if (graphicFragment.isAdded()) graphicFragment.selectFragmentByIndex(position);
				if (logicFragment.isAdded()) logicFragment.selectFragmentByIndex(position);
				componentFragment.setProjectFile(designManager.files.get(position));
				componentFragment.refreshList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final Fragment[] tabs = {graphicFragment, logicFragment, componentFragment};
		final int[] titles = {R.string.show_tab_view, R.string.show_tab_logic, R.string.show_tab_component};
		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		// With three tabs, a limit of 2 keeps every page alive next to the current one, so no tab
		// is destroyed while swiping.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			public Fragment getItem(int position) {
				return tabs[position];
			}

			public int getCount() {
				return tabs.length;
			}

			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
		((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
	}
}
