package app.core.common;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/** Past a first full page and outside a refresh, loads the next page of shared blocks as the end of the list comes near. */
public class ScrollListener extends EndlessRecyclerViewScrollListener {
	private final SharedBlocksListActivity activity;

	public ScrollListener(SharedBlocksListActivity activity, LinearLayoutManager layoutManager) {
		super(layoutManager);
		this.activity = activity;
	}

	@Override
	public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
		if (!activity.isLoading && totalItemsCount >= activity.rowUnit) activity.new LoadMoreBlocksTask(activity.getApplicationContext()).execute();
	}
}
