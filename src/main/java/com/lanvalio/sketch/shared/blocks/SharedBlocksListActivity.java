/*
 * Shows a paged, searchable list of shared blocks fetched over HTTP, with native ads mixed into
 * the same items list as the block rows. showType picks whose blocks are listed, sortType picks
 * the order of the general list, and searchType chooses between a text query and a tag query.
 * onPostCreate and refreshBlockList reset the list state and start RefreshBlocksTask, whose result
 * goes through onDataLoaded; LoadMoreBlocksTask fetches the next page from row loadedCount and
 * appends only rows whose shared_id is new. Both tasks share items, loadedCount, isLoading and the
 * layouts inherited from SharedCollectionListActivity, and both build their request through
 * fetchBlocks or fetchBlocksByQuery.
 */
package com.lanvalio.sketch.shared.blocks;

import app.core.common.ListPager;
import app.core.common.MenuUtil;
import app.core.util.StringResolver;
import app.core.util.ToastHelper;
import app.core.common.SettingsClickListener;
import app.core.common.SearchCloseListener;
import app.core.common.CardClickListener;
import app.core.common.RefreshListener;
import app.core.common.ScrollListener;
import app.core.common.SearchQueryListener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.List;

public class SharedBlocksListActivity extends SharedCollectionListActivity {
    /**
     * Created in onCreate, so onLoadStateChanged and openBlockDetail, which read it, can only run
     * after onCreate.
     */
    public SharedBlocksAdapter blockAdapter;

    /**
     * Static forwarders that let code holding only an activity reference reach its instance
     * methods and listPager; each one just calls the matching member.
     */
    public static void clearSearchFocusAndRefreshFor(SharedBlocksListActivity activity) {
        activity.clearSearchFocusAndRefresh();
    }

    public static void refreshBlockListFor(SharedBlocksListActivity activity) {
        activity.refreshBlockList();
    }

    public static void openBlockDetailFor(SharedBlocksListActivity activity) {
        activity.openBlockDetail();
    }

    public static void onDataLoadedFor(SharedBlocksListActivity activity) {
        activity.onDataLoaded();
    }

    /**
     * The tasks read listPager here, and its isDisabled result decides whether a loaded page goes
     * straight to the list or through loadAds.
     */
    public static ListPager getListController(SharedBlocksListActivity activity) {
        return activity.listPager;
    }

    public static List<Object> fetchBlocksByQueryFor(SharedBlocksListActivity activity, HashMap<String, Object> map, String query) {
        return activity.fetchBlocksByQuery(map, query);
    }

    public static List<Object> fetchBlocksFor(SharedBlocksListActivity activity, HashMap<String, Object> map) {
        return activity.fetchBlocks(map);
    }

    /**
     * Loads the first page after the list has been cleared; actionTask runs the request and
     * actionAfterTask or actionFailTask handles the outcome.
     */
    class RefreshBlocksTask extends BaseTaskThread {
        public List<Object> fetchedItems;


        public RefreshBlocksTask(Context context) {
            super(context);
            // Registers the task with the base thread class when it is built, before execute is
            // called on it.
            addTask(this);
        }

        @Override
        public void actionAfterTask() {
            // Every completion path stops the pull-to-refresh spinner, so a swipe that started
            // this load never leaves it spinning.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // When refreshBlockList cleared items first, a null or empty result leaves the list
            // empty and onDataLoaded then shows the no-data layout.
            if (fetchedItems != null && fetchedItems.size() > 0) {
                items.addAll(fetchedItems);
            }
            SharedBlocksListActivity.onDataLoadedFor(SharedBlocksListActivity.this);
        }

        @Override
        public void actionTask() throws Exception {
            HashMap<String, Object> params = new HashMap<>();
            // After refreshBlockList, loadedCount is 0, so this asks for rows starting at 0 in
            // pages of rowUnit.
            params.put("row_start", loadedCount);
            params.put("row_unit", rowUnit);

            // A null or empty searchQuery lists blocks; any other text goes through normalizeQuery
            // and the query request.
            if (searchQuery == null || searchQuery.isEmpty()) {
                fetchedItems = SharedBlocksListActivity.fetchBlocksFor(SharedBlocksListActivity.this, params);
            } else {
                String query = SharedBlocksListActivity.this.normalizeQuery(searchQuery);
                fetchedItems = SharedBlocksListActivity.fetchBlocksByQueryFor(SharedBlocksListActivity.this, params, query);
            }
        }

        @Override
        public void actionFailTask() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A failed first load hides the loading layout and shows a toast. The list contents
            // are left as they were, and the list may be loaded again.
            loadingLayout.setVisibility(View.GONE);
            isLoading = false;
            ToastHelper.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_failed_load_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the page after the rows already loaded and appends it to items without dropping what
     * is there.
     */
    public class LoadMoreBlocksTask extends BaseTaskThread {
        public List<Object> fetchedItems;


        public LoadMoreBlocksTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The footer appears only once at least one full page is loaded; with rowUnit 20 and
            // loadedCount 12, it stays hidden.
            if (loadedCount >= rowUnit) {
                loadMoreLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void actionAfterTask() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Returning here leaves lastAddedCount and loadedCount unchanged, so the next page
            // request reuses the same row_start.
            if (fetchedItems == null) {
                return;
            }

            // Only add items that are not in the list yet
            int addedCount = 0;
            for (int i = 0; i < fetchedItems.size(); i++) {
                HashMap<String, Object> newItem = (HashMap<String, Object>) fetchedItems.get(i);
                int fetchedId = MapUtil.getInt(newItem, "shared_id");
                if (!containsSharedId(items, fetchedId)) {
                    items.add(newItem);
                    addedCount++;
                }
            }

            // onLoadStateChanged(1) reads lastAddedCount to know how many rows to announce to the
            // adapter.
            lastAddedCount = addedCount;
            // This runs before loadedCount is advanced, so notifyItemRangeInserted starts at the
            // old count; with loadedCount 20 and 17 new rows it inserts 17 at position 20, and
            // loadedCount then becomes 37.
            if (SharedBlocksListActivity.getListController(SharedBlocksListActivity.this).isDisabled()) {
                onLoadStateChanged(1);
            } else {
                if (lastAddedCount > 0) {
                    // The next ad slot is seven positions past the previous one; with adPosition 7
                    // this passes 14 and mode 1.
                    loadAds(adPosition + 7, 1);
                } else {
                    // A page that added nothing hides the footer and leaves loadedCount where it
                    // was.
                    loadMoreLayout.setVisibility(View.GONE);
                }
            }
            // loadedCount grows only by rows actually added; with 20 fetched and 3 already listed
            // it grows by 17, and row_start for the next page grows by the same amount.
            loadedCount = loadedCount + addedCount;
        }

        @Override
        public void actionTask() throws Exception {
            new HttpReqReceiver();

            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", loadedCount);
            params.put("row_unit", rowUnit);

            if (searchQuery == null || searchQuery.isEmpty()) {
                fetchedItems = SharedBlocksListActivity.fetchBlocksFor(SharedBlocksListActivity.this, params);
            } else {
                String query = SharedBlocksListActivity.this.normalizeQuery(searchQuery);
                fetchedItems = SharedBlocksListActivity.fetchBlocksByQueryFor(SharedBlocksListActivity.this, params, query);
            }
        }

        @Override
        public void actionFailTask() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Unlike a failed refresh, this leaves loadingLayout and isLoading alone and only
            // shows the toast, keeping the rows already loaded.
            ToastHelper.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_failed_load_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * showType 0, 1 and 2 each get their own title, 2 filling targetUserAlias into a format
     * string; any other value leaves the title unchanged.
     */
    public void updateTitle() {
        if (showType == 0) {
            getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_blocks_list_title_shared_blocks));
        } else if (showType == 1) {
            getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_blocks_list_title_my_shared_blocks));
        } else if (showType == 2) {
            getSupportActionBar().setTitle(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.shared_blocks_list_title_other_user_shared_blocks, new Object[]{targetUserAlias}));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        updateTitle();
        // Starts in sort order 0, the same value the recent tab sets and the one fetchBlocks maps
        // to the recent-blocks request.
        sortType = 0;
        noDataImageView.setImageResource(R.drawable.block_96_blue);
        noDataMessageView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_blocks_list_message_no_data));

        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
        scrollListener = new ScrollListener(this, layoutManager);
        // The adapter is attached here, before onPostCreate starts the first load that fills
        // items.
        blockAdapter = new SharedBlocksAdapter();
        recyclerView.setAdapter(blockAdapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // searchView is only assigned here, so clearSearchFocusAndRefresh needs the options menu
        // to have been created.
        searchView = (SearchView) MenuUtil.getActionView(menu.findItem(R.id.menu_find));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
        searchView.setOnCloseListener(new SearchCloseListener(this));
        // In showType 1 and 2 the bookmark and my-shared items are hidden, so these lists cannot
        // open the bookmark or my-shared screens from their menu.
        if (showType == 1 || showType == 2) {
            menu.findItem(R.id.menu_bookmark).setVisible(false);
            menu.findItem(R.id.menu_myshared).setVisible(false);
        }

        return true;
    }

    /**
     * Called from the tasks' actionTask with their paging map, which it adds keys to. Text search
     * puts the query and reuses fetchBlocks, so it follows the same showType and sortType routing;
     * tag search repeats that routing with the tag request methods.
     */
    public final List<Object> fetchBlocksByQuery(HashMap<String, Object> map, String query) {
        HttpReqReceiver request = new HttpReqReceiver();

        try {
            List<Object> fetched;
            // Any searchType other than 1 is a text search.
            if (searchType != 1) {
                map.put("query", query);
                fetched = fetchBlocks(map);
            } else {
                map.put("tag_text", query);
                if (showType == 1) {
                    // The user's own list sends the login and session ids from BaseSession with
                    // the request.
                    map.put("login_id", BaseSession.getLoginId());
                    map.put("session_id", BaseSession.getSessionId());
                    fetched = request.searchMySharedBlocksByTag(map);
                } else if (showType == 2) {
                    map.put("user_id", targetUserId);
                    fetched = request.searchUserSharedBlocksByTag(map);
                } else {
                    // Only the general list looks at sortType: 0 is recent, 1 most downloaded, and
                    // any other value most liked.
                    if (sortType == 0) {
                        fetched = request.searchRecentSharedBlocksByTag(map);
                    } else if (sortType == 1) {
                        fetched = request.searchMostDownloadedSharedBlocksByTag(map);
                    } else {
                        fetched = request.searchMostLikedSharedBlocksByTag(map);
                    }
                }
            }
            return fetched;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Chooses the list request from showType: 1 sends session ids for the user's own blocks, 2
     * sends targetUserId, and any other value uses sortType as fetchBlocksByQuery does.
     */
    public final List<Object> fetchBlocks(HashMap<String, Object> map) {
        HttpReqReceiver request = new HttpReqReceiver();

        try {
            List<Object> fetched;
            if (showType == 1) {
                map.put("login_id", BaseSession.getLoginId());
                map.put("session_id", BaseSession.getSessionId());
                fetched = request.getMySharedBlocks(map);
            } else if (showType == 2) {
                map.put("user_id", targetUserId);
                fetched = request.getUserSharedBlocks(map);
            } else {
                if (sortType == 0) {
                    fetched = request.getRecentSharedBlocks(map);
                } else if (sortType == 1) {
                    fetched = request.getMostDownloadedSharedBlocks(map);
                } else {
                    fetched = request.getMostLikedSharedBlocks(map);
                }
            }
            return fetched;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu choices go through requestAction, and onRequestAction then opens bookmarks or the
        // user's own blocks; the base class still sees the item afterwards.
        switch (menuItem.getItemId()) {
            case R.id.menu_bookmark:
                requestAction(472);
                break;
            case R.id.menu_myshared:
                requestAction(457);
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            // isLoading is set before the task starts, so a refreshBlockList call during this load
            // returns early instead of starting a second one.
            isLoading = true;
            noNetworkLayout.setVisibility(View.GONE);
            sortLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingAnimationView != null && !loadingAnimationView.isAnimating()) {
                loadingAnimationView.playAnimation();
            }
            noDataLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            resetViews();
            updateSortTabs();
            // The first load runs only when onPostCreate finds a network.
            new SharedBlocksListActivity.RefreshBlocksTask(getApplicationContext()).execute(new Void[0]);
        } else {
            // With no network the content is hidden and the no-network layout is shown; the
            // try-again button later calls refreshBlockList.
            setContentVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Each sort tab sets sortType, updates the tabs and reloads; with an active search it also
        // clears focus, but searchQuery stays set, so the new order applies to the same search.
        switch (view.getId()) {
            case R.id.fab:
                // The share button goes through requestAction only when canStartActivity allows
                // code 454.
                if (canStartActivity(454)) {
                    requestAction(454);
                }
                break;
            case R.id.layout_down_btn:
                sortType = 1;
                updateSortTabs();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchFocusAndRefresh();
                } else {
                    refreshBlockList();
                }
                break;
            case R.id.layout_like_btn:
                sortType = 2;
                updateSortTabs();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchFocusAndRefresh();
                } else {
                    refreshBlockList();
                }
                break;
            case R.id.layout_recent_btn:
                sortType = 0;
                updateSortTabs();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchFocusAndRefresh();
                } else {
                    refreshBlockList();
                }
                break;
            case R.id.try_again_btn:
                refreshBlockList();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 454, 457 and 466 match the startActivityForResult calls in openShareBlock,
        // openMyBlocks and openBlockDetail.
        switch (requestCode) {
            case 454:
                // A cancelled child screen leaves the list and
                // isDataChanged untouched.
                if (resultCode == RESULT_OK) {
                    refreshBlockList();
                    isDataChanged = true;
                }
                break;
            case 457:
            case 466:
                if (resultCode == RESULT_OK) {
                    // The child's update request is copied onto this activity's own intent, so it
                    // is still there for whoever reads that intent later.
                    if (data.getBooleanExtra("req_update_design_activity", false)) {
                        getIntent().putExtra("req_update_design_activity", true);
                    }
                    refreshBlockList();
                    isDataChanged = true;
                }
                break;
        }
    }

    /**
     * State 0 reveals the whole list after the first load; any other state announces only the rows
     * just appended by LoadMoreBlocksTask.
     */
    @Override
    public void onLoadStateChanged(int state) {
        if (state != 0) {
            loadMoreLayout.setVisibility(View.GONE);
            blockAdapter.notifyItemRangeInserted(loadedCount, lastAddedCount);
        } else {
            // Clearing isLoading here lets refreshBlockList start a new load again.
            isLoading = false;
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            // The sort tabs are shown only for showType 0 and 3, matching where
            // onCreateOptionsMenu keeps its items.
            if (showType == 0 || showType == 3) {
                sortLayout.setVisibility(View.VISIBLE);
            }
            listLayout.setVisibility(View.VISIBLE);
            blockAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionDenied() {
        showSettingsSnackbar();
    }

    @Override
    public void onPermissionPermanentlyDenied() {
        showSettingsSnackbar();
    }

    @Override
    public void openAppSettings(int requestCode) {
        // Opens the system app-details screen for this package, addressed by a package: URI.
        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(i, requestCode);
    }

    @Override
    public void onRequestAction(int requestCode, String from) {
        switch (requestCode) {
            case 454:
                openShareBlock();
                break;
            case 457:
                openMyBlocks();
                break;
            case 472:
                openBookmarks(4);
                break;
        }
    }

    @Override
    public void onResultReceived(int requestCode) {
        super.onResultReceived(requestCode);

        // Any settings snackbar still showing is dismissed before the action continues.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        // 454 re-queues the share action and 466 reopens the detail of the selected block.
        switch (requestCode) {
            case 454:
                requestAction(454);
                break;
            case 466:
                openBlockDetail();
                break;
        }
    }

    @Override
    public void showSettingsSnackbar() {
        // The snackbar field is read after the super call; the settings action is attached to it
        // before it is shown.
        super.showSettingsSnackbar();
        snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_settings), new SettingsClickListener(this));
        snackbar.show();
    }

    public final void clearSearchFocusAndRefresh() {
        searchView.clearFocus();
        refreshBlockList();
    }

    public final void openShareBlock() {
        Intent intent = new Intent(getApplicationContext(), ShareBlockActivity.class);
        // SINGLE_TOP reuses the share screen if it is already on top instead of stacking a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 454);
    }

    public final void openMyBlocks() {
        // Opens another copy of this list with show_type 1 for the user's own blocks; an OK result
        // of code 457 refreshes this list.
        Intent intent = new Intent(getApplicationContext(), SharedBlocksListActivity.class);
        intent.putExtra("show_type", 1);
        startActivityForResult(intent, 457);
    }

    public final void openBlockDetail() {
        // Needs blockAdapter.selectedPosition to point at a block map in items; the initial value
        // -1 and an ad entry are not such positions.
        HashMap<String, Object> map = (HashMap<String, Object>) items.get(blockAdapter.selectedPosition);
        Intent i = new Intent(getApplicationContext(), SharedBlocksDetailActivity.class);
        i.putExtra("shared_id", MapUtil.getInt(map, "shared_id"));
        startActivityForResult(i, 466);
    }

    /**
     * Runs after RefreshBlocksTask; loadedCount becomes the number of items received. With the
     * pager enabled, 12 items set adPosition to 7 and call loadAds(7, 0), while 7 or fewer go to
     * showLoadedItems; the list is scrolled to the top in every case.
     */
    public final void onDataLoaded() {
        if (items.size() == 0) {
            loadingLayout.setVisibility(View.GONE);
            if (showType == 0 || showType == 3) {
                sortLayout.setVisibility(View.VISIBLE);
            }
            isLoading = false;
            noDataLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            loadedCount = items.size();
            if (listPager.isDisabled()) {
                onLoadStateChanged(0);
            } else if (items.size() > 7) {
                adPosition = 7;
                loadAds(adPosition, 0);
            } else {
                showLoadedItems();
            }
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Clears the list and reloads page one with the current search and sort, or shows the
     * no-network layout when offline.
     */
    public final void refreshBlockList() {
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            // The spinner is stopped before the isLoading check, so a swipe during a running load
            // does not leave it spinning.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Only one load runs at a time; a call while isLoading is true changes nothing else.
            if (isLoading) {
                return;
            }

            isLoading = true;
            setContentVisibility(View.VISIBLE);
            noNetworkLayout.setVisibility(View.GONE);
            sortLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingAnimationView != null && !loadingAnimationView.isAnimating()) {
                loadingAnimationView.playAnimation();
            }
            recyclerView.removeAllViews();
            listLayout.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            // Paging and ad placement restart from zero, so RefreshBlocksTask requests row 0.
            loadedCount = 0;
            adPosition = loadedCount;
            items.clear();
            // The adapter is told items is empty before the new load, so no row points past the
            // cleared list.
            recyclerView.getAdapter().notifyDataSetChanged();
            // Scroll state is reset along with the list, so the next page starts from this fresh
            // list.
            scrollListener.resetState();
            new SharedBlocksListActivity.RefreshBlocksTask(getApplicationContext()).execute(new Void[0]);
        } else {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            setContentVisibility(View.GONE);
            noNetworkLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads items directly, so its rows and their positions always match what is in that list.
     */
    public class SharedBlocksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Stays at -1 until set from outside this adapter; openBlockDetail reads it.
         */
        public int selectedPosition = -1;

        @Override
        public int getItemCount() {
            return items.size();
        }

        // View type 1 is a native ad, 0 is a shared block
        @Override
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof NativeAd) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            // Any view type other than 1 gets the block card layout.
            if (viewType != 1) {
                View v = LayoutInflater.from(group.getContext()).inflate(R.layout.shared_collection_list_item, group, false);
                return new SharedBlocksAdapter.BlockViewHolder(v);
            }

            View v = LayoutInflater.from(group.getContext()).inflate(R.layout.ad_shared_collection_list_item, group, false);
            // AdViewHolder is an inner class of the activity, so it is created through the outer
            // instance.
            return SharedBlocksListActivity.this.new AdViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                BlockViewHolder holder = (BlockViewHolder) vh;
                // Only type 0 positions are cast to maps, since type 1 positions hold NativeAd
                // objects.
                HashMap<String, Object> dataMap = (HashMap<String, Object>) items.get(position);
                holder.titleView.setText(MapUtil.getString(dataMap, "block_name"));
                holder.shortDescView.setText(MapUtil.getString(dataMap, "short_desc"));
                holder.uploaderNameView.setText(MapUtil.getString(dataMap, "user_alias"));
                // Counts are shown through StringUtil.shortenNumber rather than as raw numbers.
                holder.commentCountView.setText(StringUtil.shortenNumber(MapUtil.getInt(dataMap, "comment_cnt")));
                holder.likeCountView.setText(StringUtil.shortenNumber(MapUtil.getInt(dataMap, "like_cnt")));
                holder.downCountView.setText(StringUtil.shortenNumber(MapUtil.getInt(dataMap, "down_cnt")));
            } else if (viewType == 1) {
                SharedCollectionListActivity.AdViewHolder ah = (SharedCollectionListActivity.AdViewHolder) vh;
                NativeAd ad = (NativeAd) items.get(position);
                // Filling in the ad view is left to bindAdView from the base class.
                SharedBlocksListActivity.this.bindAdView(ad, ah);
            }
        }

        public class BlockViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView titleView, shortDescView, commentCountView, likeCountView, downCountView, uploaderNameView;

            public BlockViewHolder(View v) {
                super(v);
                cardView = v.findViewById(R.id.cv_item);
                titleView = v.findViewById(R.id.tv_title);
                shortDescView = v.findViewById(R.id.tv_short_desc);
                uploaderNameView = v.findViewById(R.id.tv_uploader_name);
                likeCountView = v.findViewById(R.id.tv_likecnt);
                commentCountView = v.findViewById(R.id.tv_commentcnt);
                downCountView = v.findViewById(R.id.tv_downcnt);
                // The click listener gets both this holder and the adapter, so it can reach the
                // clicked row and the adapter.
                cardView.setOnClickListener(new CardClickListener(this, SharedBlocksAdapter.this));
            }
        }
    }
}
