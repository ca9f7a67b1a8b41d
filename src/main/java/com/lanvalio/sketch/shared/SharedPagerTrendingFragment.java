/*
 * Lists the titles of liked public shares on a pager page and opens a tapped one in the detail
 * screen. reload(count) stores the row count and, once the view exists, starts a TrendingTask. The
 * task fetches rows off the UI thread, then rebuilds the list from them. The count field is shared
 * between callers of reload and the task.
 */
package com.lanvalio.sketch.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;

import java.util.HashMap;
import java.util.List;

/** The home pager's trending page: the most liked public shares, count of them; a tap opens one. */
public class SharedPagerTrendingFragment extends BaseFragment {
	private LinearLayout trendingLayout;
	/**
	 * Row count for the next fetch; it is kept even when reload runs before the view exists, and
	 * onCreateView then uses it.
	 */
	private int count = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shared_pager_trending, container, false);
		trendingLayout = (LinearLayout) view.findViewById(R.id.layout_trending);
		reload(count);
		return view;
	}

	public void reload(int count) {
		this.count = count;
		// Without a layout the count is only stored; onCreateView later calls reload(count) with
		// the stored value.
		if (trendingLayout != null) new TrendingTask().execute();
	}

	class TrendingTask extends BaseTaskThread {
		List<Object> projects;

		TrendingTask() {
			super(SharedPagerTrendingFragment.this.context);
		}

		@Override
		protected void actionTask() throws Exception {
			HashMap<String, Object> params = new HashMap<>();
			// Always the first page: rows 0 to count-1, public shares only ("Y").
			params.put("row_start", 0);
			params.put("row_unit", count);
			params.put("proj_share_yn", "Y");
			projects = new HttpReqReceiver().reqFavoriteSharedProject(params);
		}

		@Override
		protected void actionAfterTask() {
			// The task can finish after the fragment is detached, when getLayoutInflater and
			// getActivity would not be usable.
			if (!isAdded()) return;
			// Old rows are cleared before the null check, so a request that returns null leaves
			// the list empty.
			trendingLayout.removeAllViews();
			if (projects == null) return;
			for (Object row : projects) {
				final HashMap<String, Object> project = (HashMap<String, Object>) row;
				TextView title = (TextView) getLayoutInflater().inflate(R.layout.shared_pager_trending_item, trendingLayout, false);
				title.setText(MapUtil.getString(project, "title"));
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, SharedProjectDetailActivity.class);
						intent.putExtra("shared_id", MapUtil.getInt(project, "shared_id"));
						// Started through the hosting activity, so code 212's result arrives in
						// the activity's onActivityResult rather than in this fragment.
						getActivity().startActivityForResult(intent, 212);
					}
				});
				trendingLayout.addView(title);
			}
		}

		@Override
		protected void actionFailTask() {
		}
	}
}
