/*
 * Passes each SwipeRefreshLayout pull to the activity's static refreshBlockListFor, using the
 * activity given at construction.
 */
package app.core.common;

import android.support.v4.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/** Pull to refresh of the shared blocks list. */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private final SharedBlocksListActivity activity;

	public RefreshListener(SharedBlocksListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		SharedBlocksListActivity.refreshBlockListFor(activity);
	}
}
