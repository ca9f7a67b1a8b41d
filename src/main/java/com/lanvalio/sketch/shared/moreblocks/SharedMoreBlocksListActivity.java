/*
 * Shows a paged list of shared blocks from the server, with sort tabs, a search box, ads mixed
 * into the rows and links to sharing, bookmarks, the user's own list and a detail screen. onCreate
 * wires the adapter and scroll listener, and onPostCreate or reloadList resets the list state and
 * starts a RefreshTask. That task's actionTask sends row_start and row_unit through requestList or
 * requestSearchList, and its actionAfterTask fills items and hands off to refreshListView, which
 * picks the empty view, a direct show, or loadAds. LoadMoreTask appends later pages, skipping rows
 * whose shared_id is already listed. The isLoading flag stops overlapping reloads; in this class
 * it is cleared on an empty result, a failed refresh, or onLoadStateChanged(0). Request codes 455,
 * 458, 467 and 472 link the fab, menu and row clicks through requestAction and onRequestAction to
 * startActivityForResult, and onActivityResult reloads the list on RESULT_OK.
 */
package com.lanvalio.sketch.shared.moreblocks;

import app.core.common.ListPager;
import app.core.common.MenuUtil;
import app.core.util.PagingScrollListener;
import app.core.util.StringResolver;
import app.core.util.SearchQueryListener;
import app.core.util.SettingsClickListener;
import app.core.util.ToastHelper;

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

/**
 * Lists shared more blocks. showType 0 and 3 show the public list, 1 the user's own and 2 another
 * user's. sortType 0 is recent, 1 downloads and 2 likes.
 */
public class SharedMoreBlocksListActivity extends SharedCollectionListActivity {
    /**
     * Created in onCreate and read later by openDetail for selectedIndex and by onLoadStateChanged
     * for change notifications, so it is null before onCreate has run.
     */
    public BlockListAdapter adapter;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With a network, the first page load starts here. isLoading is set before the task
        // starts, so a swipe or tab tap during this load reaches reloadList and returns early
        // instead of starting a second RefreshTask.
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            isLoading = true;
            noNetworkLayout.setVisibility(View.GONE);
            sortLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingAnimationView != null && !loadingAnimationView.isAnimating()) {
                loadingAnimationView.playAnimation();
            }
            noDataLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            // Views are reset and the sort tabs redrawn for the current sortType before the
            // request goes out. RefreshTask registers itself through addTask in its constructor,
            // and execute starts it.
            resetViews();
            updateSortTabs();
            new RefreshTask(getApplicationContext()).execute();
            return;
        }
        // Offline, the content is hidden and isLoading is left unchanged, so a later try_again_btn
        // tap goes through reloadList, which checks the network again.
        setContentVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSettingsSnackbar() {
        // Relies on super.showSettingsSnackbar having set snackbar, because the settings action is
        // attached to it and it is shown right afterwards.
        super.showSettingsSnackbar();
        snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_settings),
                new SettingsClickListener(this));
        snackbar.show();
    }

    @Override
    public void openAppSettings(int requestCode) {
        // Opens the system app details screen for this package through the settings action string
        // and a "package:" URI. The result returns through onActivityResult with requestCode, and
        // this class acts there only on 455, 458 and 467.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // updateTitle reads showType, so showType has to be set by the time super.onCreate
        // returns. sortType is reset to 0 (recent) on every creation, before any load starts.
        super.onCreate(savedInstance);
        updateTitle();
        sortType = 0;
        noDataImageView.setImageResource(R.drawable.more_block_96dp);
        noDataMessageView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_more_blocks_list_message_no_data));
        // Pull to refresh goes through reloadList, which stops the spinner and returns early while
        // isLoading is set.
        swipeRefreshLayout.setOnRefreshListener(() -> reloadList());
        // The scroll listener is reset in reloadList whenever the list is cleared, so paging
        // starts again from the first page.
        scrollListener = new PagingScrollListener(this, layoutManager);
        adapter = new BlockListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the search view closes, searchQuery is set to null before clearSearchAndReload, so
        // the reload uses the plain list request and not the search path.
        super.onCreateOptionsMenu(menu);
        searchView = (SearchView) MenuUtil.getActionView(menu.findItem(R.id.menu_find));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
        searchView.setOnCloseListener(() -> {
            searchQuery = null;
            clearSearchAndReload();
            return false;
        });
        // Types 1 and 2 show a single user's list, so the bookmark and my-shared items are hidden
        // there. Returning true keeps the menu visible.
        if (showType == 1 || showType == 2) {
            menu.findItem(R.id.menu_bookmark).setVisible(false);
            menu.findItem(R.id.menu_myshared).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items go through requestAction: 472 leads to openBookmarks(5) and 458 to
        // openMyShared in onRequestAction. super still sees every item.
        int id = item.getItemId();
        if (id == R.id.menu_bookmark) {
            requestAction(472);
        } else if (id == R.id.menu_myshared) {
            requestAction(458);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.fab: {
                // The share screen opens directly only when canStartActivity(455) allows it;
                // otherwise onResultReceived(455) can start it later.
                if (canStartActivity(455)) {
                    requestAction(455);
                }
                return;
            }
            case R.id.layout_down_btn: {
                // Each sort tab sets sortType, redraws the tabs and reloads. A non-empty
                // searchQuery is kept, so clearSearchAndReload only drops the focus and the reload
                // still sends the search with the new sort. For example, tapping likes while
                // searching runs the search request with sortType 2.
                sortType = 1;
                updateSortTabs();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchAndReload();
                } else {
                    reloadList();
                }
                return;
            }
            case R.id.layout_like_btn: {
                sortType = 2;
                updateSortTabs();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchAndReload();
                } else {
                    reloadList();
                }
                return;
            }
            case R.id.layout_recent_btn: {
                sortType = 0;
                updateSortTabs();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchAndReload();
                } else {
                    reloadList();
                }
                return;
            }
            case R.id.try_again_btn: {
                // reloadList checks the network again, so this button either starts a load or
                // leaves the no-network layout in place.
                reloadList();
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onResultReceived(int requestCode) {
        // A visible snackbar is dismissed first. Then the pending action resumes: 455 goes through
        // requestAction again, and 467 opens the detail for the row whose index the card click
        // stored in selectedIndex.
        super.onResultReceived(requestCode);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (requestCode == 455) {
            requestAction(455);
        } else if (requestCode == 467) {
            openDetail();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the share screen (455), the own-list screen (458) and the detail screen
        // (467) all reload the list and set isDataChanged on RESULT_OK. Any other result code, or
        // a cancelled result, changes nothing here.
        if (requestCode != 455) {
            if (requestCode == 458 || requestCode == 467) {
                if (resultCode == RESULT_OK) {
                    // The flag is copied onto this activity's own intent only when it is true, so
                    // a later false result never clears a flag that was already set.
                    if (data.getBooleanExtra("req_update_design_activity", false)) {
                        getIntent().putExtra("req_update_design_activity", true);
                    }
                    reloadList();
                    isDataChanged = true;
                }
            }
        } else if (resultCode == RESULT_OK) {
            reloadList();
            isDataChanged = true;
        }
    }

    @Override
    public void onPermissionDenied() {
        // A denied permission and a permanently denied one both end in the same snackbar, whose
        // action opens the settings.
        showSettingsSnackbar();
    }

    @Override
    public void onPermissionPermanentlyDenied() {
        showSettingsSnackbar();
    }

    public final void reloadList() {
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            // The swipe spinner is stopped even when a load is already running and the method
            // returns early, so a pull during a load does not leave the spinner stuck.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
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
            // Resetting loadedCount and adPosition to 0 makes the next RefreshTask ask for
            // row_start 0. Clearing items and calling notifyDataSetChanged right away keeps the
            // RecyclerView from binding rows that are no longer in the list.
            loadedCount = 0;
            adPosition = 0;
            items.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            scrollListener.resetState();
            new RefreshTask(getApplicationContext()).execute();
            return;
        }
        // Offline, the spinner stops and the no-network layout replaces the content, but items and
        // the counters are left as they were.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        setContentVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.VISIBLE);
    }

    public final void clearSearchAndReload() {
        // searchView is assigned in onCreateOptionsMenu, so this has to run after the options menu
        // exists.
        searchView.clearFocus();
        reloadList();
    }

    public final void openShareBlock() {
        // Opened with request code 455, so onActivityResult reloads this list when the share
        // screen returns RESULT_OK.
        Intent intent = new Intent(getApplicationContext(), ShareMoreBlockActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, an activity already on top is reused
        // rather than stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 455);
    }

    public final void openMyShared() {
        // Starts a new instance of this activity with show_type 1, the user's own list. Request
        // code 458 lets a RESULT_OK from it reload this list as well.
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksListActivity.class);
        intent.putExtra("show_type", 1);
        startActivityForResult(intent, 458);
    }

    public final void openDetail() {
        // Reads the row at adapter.selectedIndex, which starts at -1 and is set by a card click,
        // so this must run only after a click has stored a valid position. The cast expects a
        // block map, and the screen receives its shared_id as an int extra with request code 467.
        HashMap<String, Object> map = (HashMap<String, Object>) items.get(adapter.selectedIndex);
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapUtil.getInt(map, "shared_id"));
        startActivityForResult(intent, 467);
    }

    // 455 shares a block, 458 opens the own shared blocks, 472 comes from the bookmark menu
    @Override
    public void onRequestAction(int requestCode, String from) {
        // Codes other than 455, 458 and 472 fall through all branches and do nothing.
        if (requestCode != 455) {
            if (requestCode != 458) {
                if (requestCode == 472) {
                    openBookmarks(5);
                }
            } else {
                openMyShared();
            }
        } else {
            openShareBlock();
        }
    }

    public void updateTitle() {
        // Types other than 0, 1 and 2 keep the existing title. Type 2 puts targetUserAlias into the
        // title.
        switch (showType) {
            case 0: {
                getSupportActionBar().setTitle(StringResolver
                        .getInstance().getString(getApplicationContext(), R.string.shared_blocks_list_title_shared_more_blocks));
                return;
            }
            case 1: {
                getSupportActionBar().setTitle(StringResolver
                        .getInstance().getString(getApplicationContext(), R.string.shared_blocks_list_title_my_shared_more_blocks));
                return;
            }
            case 2: {
                getSupportActionBar().setTitle(StringResolver
                        .getInstance().getFormattedString(getApplicationContext(), R.string.shared_blocks_list_title_other_user_shared_more_blocks, targetUserAlias));
                return;
            }
        }
    }

    public final List<Object> requestList(HashMap<String, Object> map) {
        // Adds the needed keys to the caller's map in place, so one map carries row_start,
        // row_unit and any query value into the request. For example, showType 0 with sortType 1
        // sends only row_start and row_unit to getDownBlockList.
        HttpReqReceiver requestHelper = new HttpReqReceiver();
        try {
            List<Object> responseList;

            // Type 1 needs the login and session ids and type 2 needs targetUserId. Every other type
            // uses the public list chosen by sortType, where any value other than 0 or 1 means
            // likes.
            if (showType == 1) {
                map.put("login_id", BaseSession.getLoginId());
                map.put("session_id", BaseSession.getSessionId());
                responseList = requestHelper.getMyBlockList(map);
            } else {
                if (showType == 2) {
                    map.put("user_id", targetUserId);
                    responseList = requestHelper.getUserBlockList(map);
                } else {
                    if (sortType == 0) {
                        responseList = requestHelper.getRecentBlockList(map);
                    } else if (sortType == 1) {
                        responseList = requestHelper.getDownBlockList(map);
                    } else {
                        responseList = requestHelper.getLikeBlockList(map);
                    }
                }
            }
            return responseList;
        } catch (Exception exception) {
            throw exception;
        }
    }

    public final List<Object> requestSearchList(HashMap<String, Object> map, String query) {
        // For example, with searchType 0 and showType 2, the map gets "query" and then requestList
        // adds user_id and calls getUserBlockList. With searchType 1 and the same showType, it
        // gets tag_text and goes to searchUserBlockList.
        HttpReqReceiver requestHelper = new HttpReqReceiver();
        try {
            List<Object> responseList;

            // Only searchType 1 calls the search endpoints with tag_text. Otherwise the text is
            // sent as "query" on the normal list request.
            if (searchType == 1) {
                map.put("tag_text", query);
                if (showType == 1) {
                    map.put("login_id", BaseSession.getLoginId());
                    map.put("session_id", BaseSession.getSessionId());
                    responseList = requestHelper.searchMyBlockList(map);
                } else {
                    if (showType == 2) {
                        map.put("user_id", targetUserId);
                        responseList = requestHelper.searchUserBlockList(map);
                    } else {
                        if (sortType == 0) {
                            responseList = requestHelper.searchRecentBlockList(map);
                        } else if (sortType == 1) {
                            responseList = requestHelper.searchDownBlockList(map);
                        } else {
                            responseList = requestHelper.searchLikeBlockList(map);
                        }
                    }
                }
            } else {
                map.put("query", query);
                responseList = requestList(map);
            }
            return responseList;
        } catch (Exception exception) {
            throw exception;
        }
    }

    /**
     * These static forwarders let the inner task classes call the outer instance's methods through
     * SharedMoreBlocksListActivity.this.
     */
    public static List<Object> fetchList(SharedMoreBlocksListActivity instance, HashMap<String, Object> map) {
        return instance.requestList(map);
    }

    public static List<Object> fetchSearchList(SharedMoreBlocksListActivity instance, HashMap<String, Object> map, String query) {
        return instance.requestSearchList(map, query);
    }

    public static void clearSearchAndReloadCall(SharedMoreBlocksListActivity instance) {
        instance.clearSearchAndReload();
    }

    public static void openDetailCall(SharedMoreBlocksListActivity instance) {
        instance.openDetail();
    }

    public static void refreshListViewCall(SharedMoreBlocksListActivity instance) {
        instance.refreshListView();
    }

    public static void reloadListCall(SharedMoreBlocksListActivity instance) {
        instance.reloadList();
    }

    public final void refreshListView() {
        // Called by RefreshTask after its rows are added to items, so items here holds the whole
        // first page.
        if (items.size() == 0) {
            // An empty result clears the isLoading flag here, because onLoadStateChanged is not reached on
            // this path.
            loadingLayout.setVisibility(View.GONE);
            if (showType == 0 || showType == 3) {
                sortLayout.setVisibility(View.VISIBLE);
            }
            isLoading = false;
            noDataLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            // loadedCount becomes the size of the first page, so the next LoadMoreTask sends
            // row_start just past these rows.
            loadedCount = items.size();
            // When the pager is disabled, no ads are requested and the list is shown at once
            // through onLoadStateChanged(0), which also clears isLoading.
            if (listPager.isDisabled()) {
                onLoadStateChanged(0);
            } else {
                // With more than 7 rows, adPosition is set to 7 before loadAds is asked for 7 rows
                // in mode 0. For example, 20 loaded rows give loadedCount 20 and adPosition 7, and a
                // later append asks for adPosition + 7.
                if (items.size() > 7) {
                    adPosition = 7;
                    loadAds(7, 0);
                } else {
                    // With 7 rows or fewer, no ad is requested and adPosition stays at the 0 that
                    // reloadList set.
                    showLoadedItems();
                }
            }
        }
        // Every full refresh, empty or not, scrolls back to the first row.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Loads the next page after the rows already counted in loadedCount and appends it to items,
     * without clearing the list.
     */
    public class LoadMoreTask extends BaseTaskThread {
        public List<Object> fetchedItems;

        @Override
        public void actionTask() throws Exception {
            new HttpReqReceiver();
            HashMap<String, Object> parameters = new HashMap<>();
            // row_start is loadedCount, the number of fetched rows already counted. row_unit is
            // the page size.
            parameters.put("row_start", loadedCount);
            parameters.put("row_unit", rowUnit);
            if (searchQuery == null || searchQuery.isEmpty()) {
                fetchedItems = fetchList(SharedMoreBlocksListActivity.this, parameters);
                return;
            }
            // A search query is normalized before it goes into the request.
            String query = normalizeQuery(searchQuery);
            fetchedItems = fetchSearchList(SharedMoreBlocksListActivity.this, parameters, query);
        }

        @Override
        public void actionFailTask() {
            // Only the spinner and a toast are handled here. items and loadedCount stay as they
            // were, so the next page request sends the same row_start again.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            ToastHelper.makeText(context,
                    StringResolver.getInstance().getString(context,
                            R.string.common_error_failed_load_data),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The footer shows only when at least one full page has loaded. For example, with
            // rowUnit 20, a loadedCount of 20 shows it, while 12 means the first page was short
            // and leaves it hidden.
            if (loadedCount >= rowUnit) {
                loadMoreLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void actionAfterTask() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A null response returns before any counter or layout changes, so the footer shown in
            // onPreExecute stays as it is.
            if (fetchedItems == null) {
                return;
            }
            int appended = 0;
            for (int index = 0; index < fetchedItems.size(); ++index) {
                HashMap<String, Object> item = (HashMap<String, Object>) fetchedItems.get(index);
                int sharedId = MapUtil.getInt(item, "shared_id");
                // Rows whose shared_id is already in items are skipped, so the appended count
                // covers only rows actually added.
                if (!containsSharedId(SharedMoreBlocksListActivity.this.items, sharedId)) {
                    SharedMoreBlocksListActivity.this.items.add(item);
                    ++appended;
                }
            }

            // lastAddedCount is taken before either path so the range insert uses this pass's
            // count.
            lastAddedCount = appended;
            // With the pager disabled, onLoadStateChanged(1) hides the footer and inserts
            // lastAddedCount rows at loadedCount. Otherwise new rows lead to an ad request at
            // adPosition + 7 in mode 1, and a page with no new rows just hides the footer.
            if (getPager(SharedMoreBlocksListActivity.this).isDisabled()) {
                onLoadStateChanged(1);
            } else {
                if (appended > 0) {
                    loadAds(adPosition + 7, 1);
                } else {
                    loadMoreLayout.setVisibility(View.GONE);
                }
            }
            // loadedCount is advanced last, so an insert notification made in this pass still sees
            // the position where the new rows begin. For example, with loadedCount 20 and 5 new rows,
            // rows 20 to 24 are inserted and loadedCount becomes 25. Rows dropped as duplicates do
            // not advance it.
            loadedCount += appended;
        }

        public LoadMoreTask(Context context) {
            super(context);
            addTask(this);
        }
    }

    @Override
    public void onLoadStateChanged(int pageMode) {
        if (pageMode != 0) {
            loadMoreLayout.setVisibility(View.GONE);
            adapter.notifyItemRangeInserted(loadedCount, lastAddedCount);
        } else {
            isLoading = false;
            loadingLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            if (showType == 0 || showType == 3) {
                sortLayout.setVisibility(View.VISIBLE);
            }
            listLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives the inner LoadMoreTask access to the activity's listPager.
     */
    public static ListPager getPager(SharedMoreBlocksListActivity instance) {
        return instance.listPager;
    }

    /**
     * Loads the first page. reloadList sets loadedCount to 0 before starting it, so row_start is 0
     * there.
     */
    class RefreshTask extends BaseTaskThread {
        public List<Object> fetchedItems;

        @Override
        public void actionTask() throws Exception {
            new HttpReqReceiver();
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("row_start", loadedCount);
            parameters.put("row_unit", rowUnit);
            if (searchQuery == null || searchQuery.isEmpty()) {
                fetchedItems = fetchList(SharedMoreBlocksListActivity.this, parameters);
                return;
            }
            String query = normalizeQuery(searchQuery);
            fetchedItems = fetchSearchList(SharedMoreBlocksListActivity.this, parameters, query);
        }

        @Override
        public void actionFailTask() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Only the loading layout is hidden here. The list, the sort tabs and the no-data view
            // stay hidden as reloadList or onPostCreate left them, while isLoading is cleared so a
            // retry can start.
            loadingLayout.setVisibility(View.GONE);
            // The list may be loaded again.
            isLoading = false;
            ToastHelper.makeText(context,
                    StringResolver.getInstance().getString(context,
                            R.string.common_error_failed_load_data),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void actionAfterTask() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A null or empty response leaves items empty, so refreshListView shows the
            // no-items view.
            if (fetchedItems != null && fetchedItems.size() > 0) {
                // No shared_id check is made here, unlike in LoadMoreTask, because reloadList
                // empties items before this task starts.
                SharedMoreBlocksListActivity.this.items.addAll(fetchedItems);
            }
            refreshListViewCall(SharedMoreBlocksListActivity.this);
        }

        public RefreshTask(Context context) {
            super(context);
            addTask(this);
        }
    }

    /**
     * Reads the activity's items list directly, so every change to items must be followed by a
     * notify call, as reloadList, onLoadStateChanged and the ad paths do.
     */
    public class BlockListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds -1 until a card is clicked, and then the clicked row's adapter position.
         * openDetail reads it.
         */
        public int selectedIndex;

        public BlockListAdapter() {
            selectedIndex = -1;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // items mixes block maps with NativeAd entries; ads use view type 1 and their own
            // layout.
            if (items.get(position) instanceof NativeAd) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 1 gets the block row layout and a BlockViewHolder.
            if (viewType != 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_collection_list_item, parent, false);
                return new BlockViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_shared_collection_list_item, parent, false);
            return new AdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                // Text fields are read from the row map with MapUtil. The comment, like and
                // download counts go through StringUtil.shortenNumber before they are shown.
                case 0: {
                    BlockViewHolder blockViewHolder = (BlockViewHolder) holder;
                    HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
                    blockViewHolder.getTitleView().setText(MapUtil.getString(item, "block_name"));
                    blockViewHolder.getShortDescView().setText(MapUtil.getString(item, "short_desc"));
                    blockViewHolder.getUploaderView().setText(MapUtil.getString(item, "user_alias"));
                    blockViewHolder.getCommentCountView().setText(StringUtil.shortenNumber(MapUtil.getInt(item, "comment_cnt")));
                    blockViewHolder.getLikeCountView().setText(StringUtil.shortenNumber(MapUtil.getInt(item, "like_cnt")));
                    blockViewHolder.getDownCountView().setText(StringUtil.shortenNumber(MapUtil.getInt(item, "down_cnt")));
                    return;
                }
                case 1: {
                    AdViewHolder adViewHolder = (AdViewHolder) holder;
                    NativeAd nativeAd = (NativeAd) items.get(position);
                    // bindAdView fills the ad row with the NativeAd stored at this position in
                    // items.
                    bindAdView(nativeAd, adViewHolder);
                    return;
                }
                default:
                    return;
            }
        }

        /**
         * Looks up its card and text views once in the constructor, and onBindViewHolder fills
         * them again for each row it shows. Only the card has a click handler.
         */
        public class BlockViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView commentCountView;
            public TextView downCountView;
            public TextView likeCountView;
            public TextView shortDescView;
            public TextView titleView;
            public TextView uploaderView;

            public BlockViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cv_item);
                titleView = itemView.findViewById(R.id.tv_title);
                shortDescView = itemView.findViewById(R.id.tv_short_desc);
                uploaderView = itemView.findViewById(R.id.tv_uploader_name);
                likeCountView = itemView.findViewById(R.id.tv_likecnt);
                commentCountView = itemView.findViewById(R.id.tv_commentcnt);
                downCountView = itemView.findViewById(R.id.tv_downcnt);
                cardView.setOnClickListener(view -> {
                    // The position is stored before the gate, so a later onResultReceived(467) can
                    // still open the same row through openDetail.
                    selectedIndex = getAdapterPosition();
                    if (canStartActivity(467)) {
                        openDetail();
                    }
                });
            }

            /**
             * These getters return the views found in the constructor. onBindViewHolder uses them
             * to set each row's text.
             */
            public TextView getTitleView() {
                return titleView;
            }

            public TextView getShortDescView() {
                return shortDescView;
            }

            public TextView getUploaderView() {
                return uploaderView;
            }

            public TextView getLikeCountView() {
                return likeCountView;
            }

            public TextView getCommentCountView() {
                return commentCountView;
            }

            public TextView getDownCountView() {
                return downCountView;
            }
        }
    }
}
