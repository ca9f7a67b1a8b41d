package app.core.util;

import android.support.v7.widget.SearchView;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/** Searches the shared more blocks: "#tag" by tag (search type 1), other text by name and description. */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
	private final SharedMoreBlocksListActivity activity;

	public SearchQueryListener(SharedMoreBlocksListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		activity.searchQuery = query;
		activity.searchType = query.trim().startsWith("#") ? 1 : 0;
		SharedMoreBlocksListActivity.clearSearchAndReloadCall(activity);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
