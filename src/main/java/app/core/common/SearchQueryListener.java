package app.core.common;

import android.support.v7.widget.SearchView;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/** Searches the shared blocks: "#tag" by tag (search type 1), other text by name and description. */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
	private final SharedBlocksListActivity activity;

	public SearchQueryListener(SharedBlocksListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		activity.searchQuery = query;
		activity.searchType = query.trim().startsWith("#") ? 1 : 0;
		SharedBlocksListActivity.clearSearchFocusAndRefreshFor(activity);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
