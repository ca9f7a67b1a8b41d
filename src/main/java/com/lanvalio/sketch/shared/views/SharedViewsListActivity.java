package com.lanvalio.sketch.shared.views;

import com.lanvalio.sketch.SearchResultActivity;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;

import java.util.HashMap;
import java.util.List;

/** The shared views, the most recent first; a row opens its detail. */
public class SharedViewsListActivity extends SearchResultActivity {
	@Override
	protected List<Object> load() {
		HashMap<String, Object> map = new HashMap<>();
		map.put("row_start", 0);
		map.put("row_unit", 50);
		return new HttpReqReceiver().getRecentSharedViews(map);
	}
}
