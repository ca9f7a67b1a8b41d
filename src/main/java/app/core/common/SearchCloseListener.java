/*
 * When the search view closes, clears the activity's query and reloads the list.
 */
package app.core.common;

import android.support.v7.widget.SearchView;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/** Closing the search lists all shared blocks again. */
public class SearchCloseListener implements SearchView.OnCloseListener {
	private final SharedBlocksListActivity activity;

	public SearchCloseListener(SharedBlocksListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onClose() {
		// The query is nulled before the refresh, so the reload is unfiltered.
		activity.searchQuery = null;
		SharedBlocksListActivity.clearSearchFocusAndRefreshFor(activity);
		// Returning false lets SearchView run its default close handling.
		return false;
	}
}
