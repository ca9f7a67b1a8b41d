package com.lanvalio.sketch;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.lanvalio.sketch.fragment.MyScListFragment;
import com.lanvalio.sketch.fragment.ScListFragment;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.manager.ScManager;

/**
 * The launcher: the examples, my projects and shared projects as tabs. The tabs start their screens through
 * this activity, so their results arrive here and are handed on to the tabs.
 */
public class MainActivity extends BaseAppCompatActivity {
	private static final int[] TAB_TITLES = {R.string.title_tab_examples, R.string.title_tab_my_projects, R.string.title_tab_shared};
	private final Fragment[] tabs = new Fragment[3];
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScManager.initialize(this, false);
		setContentView(R.layout.main);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new ScListFragment() : position == 1 ? new MyScListFragment() : new SharedListFragment();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				return tabs[position] = (Fragment) super.instantiateItem(container, position);
			}

			@Override
			public int getCount() {
				return tabs.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TAB_TITLES[position]);
			}
		});
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
	}

	public void showPermissionRequest() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9501);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any screen may have added, changed or removed an own project (which also marks examples as started).
		if (tabs[1] != null) ((MyScListFragment) tabs[1]).recyclerViewUpdate();
		if (tabs[0] != null) ((ScListFragment) tabs[0]).recyclerViewUpdate();
		if ((requestCode == 201 || requestCode == 206) && resultCode == RESULT_OK) pager.setCurrentItem(1);
		// Login, sharing and the shared screens (ShowAll marks changes with the extra "7002").
		boolean sharedChanged = resultCode == RESULT_OK || data != null && data.hasExtra("7002");
		if ((requestCode == 100 || requestCode == 211 || requestCode == 212) && sharedChanged && tabs[2] != null)
			((SharedListFragment) tabs[2]).refreshAllData();
	}
}
