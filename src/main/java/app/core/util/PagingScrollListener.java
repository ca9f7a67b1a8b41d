package app.core.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/** Past a first full page and outside a refresh, loads the next page of shared more blocks as the end of the list comes near. */
public class PagingScrollListener extends EndlessRecyclerViewScrollListener {
	private final SharedMoreBlocksListActivity activity;

	public PagingScrollListener(SharedMoreBlocksListActivity activity, LinearLayoutManager layoutManager) {
		super(layoutManager);
		this.activity = activity;
	}

	@Override
	public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
		if (!activity.isLoading && totalItemsCount >= activity.rowUnit) activity.new LoadMoreTask(activity.getApplicationContext()).execute();
	}
}
