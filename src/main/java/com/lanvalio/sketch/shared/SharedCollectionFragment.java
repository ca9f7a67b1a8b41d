/*
 * Builds the shared-collection home screen: a top-downloaded list with view, block and more-block
 * tabs, a wrapped grid of trending tags, and cards that open list, detail, search and settings
 * screens. reloadData clears both lists and runs ReloadTask, which fetches top views and tags;
 * showLoadedData then draws both sections and clears the loading flag. A tab tap sets category and
 * runs reloadCategory, which rebuilds only the top section through ItemLoadTask. The category
 * field is read by the tab colors, the fetch, card titles and card clicks. Detail screens open
 * behind permission checks whose request codes resume the same detail after a grant.
 */
package com.lanvalio.sketch.shared;

import app.core.util.ToastHelper;
import app.core.util.ClickGuard;
import app.core.util.StringResolver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.SearchRecentActivity;
import com.lanvalio.sketch.SearchResultActivity;
import com.lanvalio.sketch.lib.base.BasePermissionFragment;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;
import com.lanvalio.sketch.shared.views.SharedViewsListActivity;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SharedCollectionFragment extends BasePermissionFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Glide cache signature shared by every instance of the fragment. It is replaced by
     * refreshSignature whenever a child screen returns RESULT_OK.
     */
    private static StringSignature cacheSignature;

    private FlexboxLayoutManager tagLayoutManager;
    private CardView adCard;
    private CardView viewButtonCard;
    private CardView blockButtonCard;
    private CardView moreBlockButtonCard;
    private RecyclerView tagList;
    private Button tryAgainButton;
    private LinearLayout noConnectionLayout;
    private LinearLayout listLoadingLayout;
    private LinearLayout adLoadingLayout;
    private LinearLayout adLayout;
    private LinearLayout tagLoadingLayout;
    private LinearLayout tagNoDataLayout;
    private LinearLayout topDownloadedLayout;
    private TextView viewTitleText;
    private TextView blockTitleText;
    private TextView moreBlockTitleText;
    private TextView tagTitleText;
    private TextView tagNoDataText;
    private TextView topDownText;
    private TextView topDownNoDataText;
    private TextView viewCategoryText;
    private TextView blockCategoryText;
    private TextView moreBlockCategoryText;
    private TextView searchText;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;
    private LottieAnimationView listAnimView;
    private LottieAnimationView adAnimView;
    private LottieAnimationView tagAnimView;

    /**
     * Top-downloaded rows as the server returns them. Each element is a HashMap<String, Object>
     * and is cast back when read. The tasks only append to it with addAll, so every reload must
     * clear it first or the rows would pile up.
     */
    private List<Object> topItems = new ArrayList<>();
    /**
     * Trending tags, in the same map shape. TagAdapter reads this list directly in getItemCount
     * and bindTagHolder and keeps no copy of its own.
     */
    private List<Object> tagItems = new ArrayList<>();

    /**
     * True from the start of a full reload until ReloadTask finishes. While it is true, a second
     * full reload and any tab switch are blocked.
     */
    private boolean loading = false;

    // The category load that last started; one started after it cancels it.
    private ItemLoadTask itemLoadTask;

    /**
     * The row behind the last tapped top card. It is kept in a field because a permission prompt
     * may come between the tap and the open*Detail call, which then reads shared_id from here.
     */
    private HashMap<String, Object> selectedItem = new HashMap<>();

    // 0: views, 1: blocks, 2: more blocks
    private int category = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.shared_collection, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data is first loaded here, once the host activity exists, because reloadData reads the
        // network state and starts a task with getContext().
        reloadData();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onResume() {
        super.onResume();
        resumeAnimations();
    }
    @Override
    public void onPause() {
        pauseAnimations();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        stopAnimations();
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 462–464 come back from the three list screens and 465–467 from the three detail
        // screens. Any of them with RESULT_OK renews the cache signature and reruns the full
        // reload. Other results, including 850 from the search screen, change nothing. Example: a
        // block detail that closes with RESULT_OK arrives as 466 and triggers reloadData.
        switch (requestCode) {
            case 462:
            case 463:
            case 464:
            case 465:
            case 466:
            case 467:
                if (resultCode == Activity.RESULT_OK) {
                    refreshSignature();
                    reloadData();
                    break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that ClickGuard reports as a double click is ignored, so a quick second tap cannot
        // start a second screen or a second reload.
        if (ClickGuard.isDoubleClick())
            return;

        switch (v.getId()) {
            case R.id.cv_block_btn:
                openBlockList();
                break;
            case R.id.cv_more_block_btn:
                openMoreBlockList();
                break;
            case R.id.cv_view_btn:
                openViewList();
                break;
            case R.id.try_again_btn:
                reloadData();
                break;
            // Category is assigned before reloadCategory runs, because that method reads it for
            // the tab colors and for the fetch. reloadCategory puts it back to 0 if a full reload
            // is under way.
            case R.id.tv_category_block:
                category = 1;
                reloadCategory();
                break;
            case R.id.tv_category_more_block:
                category = 2;
                reloadCategory();
                break;
            case R.id.tv_category_view:
                category = 0;
                reloadCategory();
                break;
            case R.id.tv_search:
                openRecentSearch();
                break;
        }
    }

    @Override
    protected void onPermissionDeniedPermanently() {
        // Only a host of type MainActivity is asked to show its permission request. Any other host
        // gets no response.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionRequest();
        }
    }

    @Override
    protected void openAppSettings(int requestCode) {
        // Opens the system app-details page for this package. The permission's code is passed on as the
        // request code, so the result comes back through onActivityResult.
        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.setData(Uri.parse("package:" + context.getPackageName()));
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onPermissionDenied() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionRequest();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // These are the request codes passed to checkPermission by the top-item cards, so a
        // grant resumes the same detail screen the user tapped: 465 views, 466 blocks, 467 more
        // blocks.
        switch (requestCode) {
            case 465:
                openViewDetail();
                break;
            case 466:
                openBlockDetail();
                break;
            case 467:
                openMoreBlockDetail();
                break;
        }
    }

    /**
     * The three ViewPager callbacks do nothing in this fragment.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Looks up every view once, sets localized texts through StringResolver and routes click
     * targets to this fragment's onClick. It must run before reloadData, which uses these fields
     * without null checks.
     */
    private void initViews(ViewGroup rootView) {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is dismissed at once, and progress is shown by the loading
                // layouts instead. When permission is missing, the host is asked to request it
                // after the reload has already started.
                swipeRefresh.setRefreshing(false);
                reloadData();
                if (!isPermissionGranted()) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showPermissionRequest();
                    }
                }
            }
        });
        viewTitleText = (TextView) rootView.findViewById(R.id.tv_cvtitle_view);
        viewTitleText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_view));
        blockTitleText = (TextView) rootView.findViewById(R.id.tv_cvtitle_block);
        blockTitleText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_block));
        moreBlockTitleText = (TextView) rootView.findViewById(R.id.tv_cvtitle_moreblock);
        moreBlockTitleText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_moreblock));

        topDownText = (TextView) rootView.findViewById(R.id.tv_top_down);
        topDownText.setText(StringResolver.getInstance().getString(getContext(), R.string.shared_collection_title_top_downloaded));
        topDownNoDataText = (TextView) rootView.findViewById(R.id.tv_top_down_nodata);
        topDownNoDataText.setText(StringResolver.getInstance().getString(getContext(), R.string.shared_collection_message_no_data));
        viewCategoryText = (TextView) rootView.findViewById(R.id.tv_category_view);
        viewCategoryText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_view));
        viewCategoryText.setOnClickListener(this);
        blockCategoryText = (TextView) rootView.findViewById(R.id.tv_category_block);
        blockCategoryText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_block));
        blockCategoryText.setOnClickListener(this);
        moreBlockCategoryText = (TextView) rootView.findViewById(R.id.tv_category_more_block);
        moreBlockCategoryText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_moreblock));
        moreBlockCategoryText.setOnClickListener(this);
        tagTitleText = (TextView) rootView.findViewById(R.id.tv_tag);
        tagTitleText.setText(StringResolver.getInstance().getString(getContext(), R.string.shared_collection_title_tag_trend));
        tagNoDataText = (TextView) rootView.findViewById(R.id.tv_tag_nodata);
        tagNoDataText.setText(StringResolver.getInstance().getString(getContext(), R.string.shared_collection_message_no_data));
        searchText = (TextView) rootView.findViewById(R.id.tv_search);
        searchText.setOnClickListener(this);

        noConnectionLayout = (LinearLayout) rootView.findViewById(R.id.no_connection);
        TextView checkNetworkText = (TextView) rootView.findViewById(R.id.tv_check_network);
        checkNetworkText.setText(StringResolver.getInstance().getString(getContext(), R.string.common_message_check_network));
        tryAgainButton = (Button) rootView.findViewById(R.id.try_again_btn);
        tryAgainButton.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_try_again));
        tryAgainButton.setOnClickListener(this);

        listLoadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_list_loading);
        adLoadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_middle_native_banner_ad_loading);
        tagLoadingLayout = (LinearLayout) rootView.findViewById(R.id.layout_tag_loading);
        tagNoDataLayout = (LinearLayout) rootView.findViewById(R.id.layout_tag_nodata);
        // This is the same tv_tag_nodata view set above. This later setText wins, so the no-data
        // line under the trending tags shows the tag-trend message.
        TextView tagNoDataText = (TextView) rootView.findViewById(R.id.tv_tag_nodata);
        tagNoDataText.setText(StringResolver.getInstance().getString(getContext(), R.string.shared_collection_message_tag_trend_no_data));

        adLayout = (LinearLayout) rootView.findViewById(R.id.layout_middle_native_banner_ad);

        listAnimView = (LottieAnimationView) rootView.findViewById(R.id.aniview_list);
        adAnimView = (LottieAnimationView) rootView.findViewById(R.id.aniview_native_banner_ad);
        tagAnimView = (LottieAnimationView) rootView.findViewById(R.id.aniview_tag);

        viewButtonCard = (CardView) rootView.findViewById(R.id.cv_view_btn);
        viewButtonCard.setOnClickListener(this);
        blockButtonCard = (CardView) rootView.findViewById(R.id.cv_block_btn);
        blockButtonCard.setOnClickListener(this);
        moreBlockButtonCard = (CardView) rootView.findViewById(R.id.cv_more_block_btn);
        moreBlockButtonCard.setOnClickListener(this);

        topDownloadedLayout = (LinearLayout) rootView.findViewById(R.id.layout_top_downloaded);

        scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);

        // The ad card is inflated and attached once here, not on each reload.
        adCard = (CardView) LayoutUtil.inflate(getContext(), R.layout.ad_shared_collection_list_item);
        adLayout.addView(adCard);

        // Row direction, start-justified, wrapping lines, stretched items
        tagLayoutManager = new FlexboxLayoutManager(getContext());
        tagLayoutManager.setFlexDirection(0);
        tagLayoutManager.setJustifyContent(0);
        tagLayoutManager.setFlexWrap(1);
        tagLayoutManager.setAlignItems(4);

        // The adapter is set once. Later loads only change tagItems and call notifyDataSetChanged.
        tagList = (RecyclerView) rootView.findViewById(R.id.list_tag);
        tagList.setLayoutManager(tagLayoutManager);
        tagList.setAdapter(new TagAdapter());
    }
    /**
     * Full reload. Without a network only the no-connection layout is shown, and the current
     * content is left as it is.
     */
    private void reloadData() {
        if (SysUtil.isNetworkAvailable(getContext())) {
            // Only one full reload may run at a time. The flag is cleared in showLoadedData on
            // success and in ReloadTask.actionFailTask, so both paths must keep resetting it or the
            // page can never reload again.
            if (loading) {
                return;
            }
            // A category load still in flight is cancelled so that it cannot append its rows to
            // the lists cleared below.
            if (itemLoadTask != null) itemLoadTask.cancel(false);

            noConnectionLayout.setVisibility(View.GONE);
            adLayout.setVisibility(View.GONE);
            topDownloadedLayout.setVisibility(View.GONE);
            topDownNoDataText.setVisibility(View.GONE);
            tagList.setVisibility(View.GONE);
            tagNoDataLayout.setVisibility(View.GONE);

            listLoadingLayout.setVisibility(View.VISIBLE);
            adLoadingLayout.setVisibility(View.GONE);
            tagLoadingLayout.setVisibility(View.VISIBLE);

            // The lists and card views are emptied before the task starts, because the tasks
            // append with addAll.
            topDownloadedLayout.removeAllViews();
            topItems.clear();
            tagItems.clear();

            loading = true;
            // ReloadTask always fetches top views, so the tab is forced back to views to match the
            // rows it will show. updateCategoryColors then highlights that tab.
            category = 0;

            updateCategoryColors();

            // The search hint stays empty until showLoadedData puts a trending tag in it.
            searchText.setText("");

            new ReloadTask(getContext()).execute();
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
        }
    }
    private void reloadCategory() {
        if (SysUtil.isNetworkAvailable(getContext())) {
            // Unlike the full reload, only the top-downloaded section is rebuilt here. The tag
            // list and the search hint are kept. A tab tapped during a full reload is dropped, as
            // that reload shows top views; a category load still running is cancelled, so only the
            // latest load fills the section.
            if (loading) {
                // The tap in onClick has already changed category. It is put back to 0 so that
                // card titles and clicks keep matching the views the running full reload will
                // show.
                category = 0;
                return;
            }
            if (itemLoadTask != null) itemLoadTask.cancel(false);
            // Old cards are removed and topItems is cleared before the task runs, since
            // ItemLoadTask appends.
            topDownloadedLayout.removeAllViews();
            topDownloadedLayout.setVisibility(View.GONE);
            topDownNoDataText.setVisibility(View.GONE);

            listLoadingLayout.setVisibility(View.VISIBLE);
            topItems.clear();

            updateCategoryColors();

            // The task is kept in itemLoadTask so the next reload or tab switch can cancel it.
            itemLoadTask = new ItemLoadTask(getContext());
            itemLoadTask.execute();
        } else {
            noConnectionLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Colors the selected tab with the primary color and the other two grey. A category outside
     * 0–2 changes no color.
     */
    private void updateCategoryColors() {
        switch (category) {
            case 0:
                viewCategoryText.setTextColor(this.getResources().getColor(R.color.color_primary));
                blockCategoryText.setTextColor(this.getResources().getColor(R.color.grey));
                moreBlockCategoryText.setTextColor(this.getResources().getColor(R.color.grey));
                break;
            case 1:
                viewCategoryText.setTextColor(this.getResources().getColor(R.color.grey));
                blockCategoryText.setTextColor(this.getResources().getColor(R.color.color_primary));
                moreBlockCategoryText.setTextColor(this.getResources().getColor(R.color.grey));
                break;
            case 2:
                viewCategoryText.setTextColor(this.getResources().getColor(R.color.grey));
                blockCategoryText.setTextColor(this.getResources().getColor(R.color.grey));
                moreBlockCategoryText.setTextColor(this.getResources().getColor(R.color.color_primary));
                break;
        }
    }
    /**
     * Used only by the full reload. It hides both spinners, then shows each section or its no-data
     * line. The loading flag is cleared last, after the views are in place.
     */
    private void showLoadedData() {
        tagLoadingLayout.setVisibility(View.GONE);
        listLoadingLayout.setVisibility(View.GONE);

        if (topItems.size() > 0) {
            topDownloadedLayout.setVisibility(View.VISIBLE);
            addTopItemViews();
        } else {
            topDownNoDataText.setVisibility(View.VISIBLE);
        }
        if (tagItems.size() > 0) {
            tagList.setVisibility(View.VISIBLE);
            tagList.getAdapter().notifyDataSetChanged();

            // tagItems was shuffled in ReloadTask, so the hint shows a random trending tag. For a
            // tag_text of "android" the hint reads "#android".
            HashMap<String, Object> item = (HashMap<String, Object>) tagItems.get(0);
            searchText.setText("#" + MapUtil.getString(item,"tag_text"));
        } else {
            tagNoDataLayout.setVisibility(View.VISIBLE);
        }

        loading = false;
    }
    /**
     * Resumes each animation only when it is not already playing. The ad animation is not touched
     * here, nor in the pause and stop methods.
     */
    private void resumeAnimations() {
        if (listAnimView != null) {
            if (!listAnimView.isAnimating()) {
                listAnimView.resumeAnimation();
            }
        }
        if (tagAnimView != null) {
            if (!tagAnimView.isAnimating()) {
                tagAnimView.resumeAnimation();
            }
        }
    }
    private void pauseAnimations() {
        if (listAnimView != null) {
            if (listAnimView.isAnimating()) {
                listAnimView.pauseAnimation();
            }
        }
        if (tagAnimView != null) {
            if (tagAnimView.isAnimating()) {
                tagAnimView.pauseAnimation();
            }
        }
    }
    /**
     * On destroy the animations are cancelled rather than paused.
     */
    private void stopAnimations() {
        if (listAnimView != null) {
            if (listAnimView.isAnimating()) {
                listAnimView.cancelAnimation();
            }
        }
        if (tagAnimView != null) {
            if (tagAnimView.isAnimating()) {
                tagAnimView.cancelAnimation();
            }
        }
    }
    /**
     * Replaces the shared signature with one built from the current time in milliseconds, so calls
     * a millisecond or more apart give different keys. Because the field is static, the new value
     * applies to every instance.
     */
    public static void refreshSignature() {
        cacheSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * The list screens start single-top with request codes 462–464. onActivityResult turns a
     * RESULT_OK on these codes into a full reload.
     */
    private void openViewList() {
        Intent intent = new Intent(getContext(), SharedViewsListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 462);
    }
    private void openBlockList() {
        Intent intent = new Intent(getContext(), SharedBlocksListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 463);
    }
    private void openMoreBlockList() {
        Intent intent = new Intent(getContext(), SharedMoreBlocksListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 464);
    }
    /**
     * Detail screens receive the shared_id of selectedItem and use request codes 465–467. These
     * are the same codes as the permission checks, so one number identifies both the permission
     * flow and the returning result.
     */
    private void openViewDetail() {
        Intent intent = new Intent(getContext(), SharedViewsDetailActivity.class);
        intent.putExtra("shared_id", MapUtil.getInt(selectedItem, "shared_id"));
        startActivityForResult(intent, 465);
    }
    private void openBlockDetail() {
        Intent intent = new Intent(getContext(), SharedBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapUtil.getInt(selectedItem, "shared_id"));
        startActivityForResult(intent, 466);
    }
    private void openMoreBlockDetail() {
        Intent intent = new Intent(getContext(), SharedMoreBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapUtil.getInt(selectedItem, "shared_id"));
        startActivityForResult(intent, 467);
    }
    private void openRecentSearch() {
        Intent intent = new Intent(getContext(), SearchRecentActivity.class);
        startActivity(intent);
    }
    /**
     * Starts the search results in a new task and clears the screens above it, passing the keyword
     * as key_word. Its request code 850 is not matched in onActivityResult.
     */
    private void openSearchResult(String keyword) {
        Intent intent = new Intent(getContext(), SearchResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_word", keyword);
        startActivityForResult(intent, 850);
    }

    /**
     * Inflates one card per row of topItems in list order, fills its texts from the row map and
     * appends it to topDownloadedLayout.
     */
    private void addTopItemViews() {
        for (int i = 0; i < topItems.size(); i++) {
            HashMap<String, Object> map = (HashMap<String, Object>) topItems.get(i);
            CardView cardItem = (CardView) LayoutUtil.inflate(getContext(), topDownloadedLayout, R.layout.shared_collection_list_item, false);

            TextView titleText = (TextView) cardItem.findViewById(R.id.tv_title);
            TextView shortDescText = (TextView) cardItem.findViewById(R.id.tv_short_desc);
            TextView uploaderNameText = (TextView) cardItem.findViewById(R.id.tv_uploader_name);
            TextView likeCntText = (TextView) cardItem.findViewById(R.id.tv_likecnt);
            TextView commentCntText = (TextView) cardItem.findViewById(R.id.tv_commentcnt);
            TextView downloadCntText = (TextView) cardItem.findViewById(R.id.tv_downcnt);

            titleText.setText(getItemTitle(map));
            shortDescText.setText(MapUtil.getString(map,"short_desc"));
            uploaderNameText.setText(MapUtil.getString(map,"user_alias"));
            commentCntText.setText(StringUtil.shortenNumber(MapUtil.getInt(map, "comment_cnt")));
            likeCntText.setText(StringUtil.shortenNumber(MapUtil.getInt(map, "like_cnt")));
            downloadCntText.setText(StringUtil.shortenNumber(MapUtil.getInt(map, "down_cnt")));

            // The loop index is copied to a final local so the click listener can use it. The row
            // is looked up again from topItems at click time.
            final int index = i;
            cardItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isDoubleClick())
                        return;

                    if (!SysUtil.isNetworkAvailable(getActivity())) {
                        ToastHelper.makeText(getActivity(), StringResolver.getInstance().getString(getActivity(), R.string.common_message_check_network), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The row is stored before the permission check so that onPermissionGranted
                    // can open the detail for this same row.
                    selectedItem = (HashMap<String, Object>) topItems.get(index);

                    // category is read at click time. A value of 0 opens a view detail under code
                    // 465, 1 opens a block detail under 466 and 2 opens a more-block detail under
                    // 467. The detail opens here only when checkPermission returns true;
                    // onPermissionGranted maps the same codes back to these openers.
                    switch (category) {
                        case 0:
                            if (checkPermission(465)) {
                                openViewDetail();
                            }
                            break;
                        case 1:
                            if (checkPermission(466)) {
                                openBlockDetail();
                            }
                            break;
                        case 2:
                            if (checkPermission(467)) {
                                openMoreBlockDetail();
                            }
                            break;
                    }
                }
            });

            topDownloadedLayout.addView(cardItem);
        }

    }

    /**
     * Views keep their title under view_name, while blocks and more blocks use block_name. So
     * category 1 or 2 reads block_name.
     */
    private String getItemTitle(HashMap<String, Object> item) {
        if (category != 0) {
            return MapUtil.getString(item, "block_name");
        }
        return MapUtil.getString(item, "view_name");
    }

    /**
     * Task for the full reload. It fetches top views and trending tags, then fills topItems and
     * tagItems. It registers itself with the fragment through addTask when constructed.
     */
    class ReloadTask extends BaseTaskThread {
        List<Object> fetchedItems;
        List<Object> fetchedTags;
        public ReloadTask(Context context) {
            super(context);
            SharedCollectionFragment.this.addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver dataRepo = new HttpReqReceiver();
            HashMap<String, Object> map = new HashMap<>();
            // Both requests get the same map: start at row 0 with a row unit of 5.
            map.put("row_start", 0);
            map.put("row_unit", 5);

            // If getTagTrend throws after getTopViews has returned, the rows in fetchedItems are
            // never merged, because only actionAfterTask adds them.
            fetchedItems = dataRepo.getTopViews(map);
            fetchedTags = dataRepo.getTagTrend(map);
        }

        @Override
        protected void actionAfterTask() {
            // onRefresh already stops the swipe spinner, so this only clears it if it is still
            // showing.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // A null or empty result leaves the list empty, which showLoadedData turns into the
            // no-data line.
            if (fetchedItems != null) {
                if (fetchedItems.size() > 0) {
                    topItems.addAll(fetchedItems);
                }
            }

            if (fetchedTags != null) {
                if (fetchedTags.size() > 0) {
                    tagItems.addAll(fetchedTags);
                    // Only tags are shuffled. The tag order and the search hint therefore change
                    // between reloads, while the top rows keep the server's order.
                    Collections.shuffle(tagItems);
                }
            }

            showLoadedData();
        }

        @Override
        protected void actionFailTask() {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            tagLoadingLayout.setVisibility(View.GONE);
            listLoadingLayout.setVisibility(View.GONE);
            loading = false;
            ToastHelper.makeText(
                    context,
                    StringResolver.getInstance().getString(context, R.string.common_error_failed_load_data),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Task for a tab switch. It fetches the top rows for the current category and rebuilds only
     * the top section. It leaves the tags, the search hint and the loading flag alone.
     */
    class ItemLoadTask extends BaseTaskThread {
        List<Object> fetchedItems;
        public ItemLoadTask(Context context) {
            super(context);
            SharedCollectionFragment.this.addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HashMap<String, Object> map = new HashMap<>();
            map.put("row_start", 0);
            map.put("row_unit", 5);

            // fetchItems reads category when the task runs, not when the task was created.
            fetchedItems = fetchItems(map);
        }

        @Override
        protected void actionAfterTask() {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            if (fetchedItems != null) {
                if (fetchedItems.size() > 0) {
                    topItems.addAll(fetchedItems);
                }
            }

            // This repeats the top-section logic of showLoadedData, because that method also
            // handles the tags and the loading flag.
            listLoadingLayout.setVisibility(View.GONE);

            if (topItems.size() > 0) {
                topDownloadedLayout.setVisibility(View.VISIBLE);
                addTopItemViews();
            } else {
                topDownNoDataText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void actionFailTask() {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // On failure only the list spinner is hidden. The old cards were already removed, so
            // the section stays empty until the next load.
            listLoadingLayout.setVisibility(View.GONE);
            ToastHelper.makeText(
                    context,
                    StringResolver.getInstance().getString(context, R.string.common_error_failed_load_data),
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * Chooses the request by category: 0 for top views, 1 for top blocks and 2 for top more
         * blocks. Any other value returns an empty list, which shows the no-data line.
         */
        private List<Object> fetchItems(HashMap<String, Object> params) {
            HttpReqReceiver dataRepo = new HttpReqReceiver();
            try {
                switch (category) {
                    case 0:
                        return dataRepo.getTopViews(params);
                    case 1:
                        return dataRepo.getTopBlocks(params);
                    case 2:
                        return dataRepo.getTopMoreBlocks(params);
                }
            } catch (Exception e) {
                throw e;
            }
            return new ArrayList<>();
        }
    }

    /**
     * Adapter over tagItems with a single view type. Each tag appears as "#" plus its tag_text on
     * a colored pill, and tapping it opens a search for that text.
     */
    class TagAdapter extends RecyclerView.Adapter {

        /**
         * Position of the last tapped tag; it stays -1 until a tag is tapped.
         */
        public int selectedPosition = -1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTagHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTagHolder((TagViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return tagItems.size();
        }

        public TagViewHolder createTagHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag, parent, false);
            return new TagViewHolder(view);
        }

        /**
         * The pill is colored by position each time the holder is bound, so a recycled holder
         * always gets the color of its new position.
         */
        public void bindTagHolder(TagViewHolder holder, int position) {
            HashMap<String, Object> item = (HashMap<String, Object>) tagItems.get(position);

            String tagText = "#" + MapUtil.getString(item,"tag_text");

            applyTagColor(holder.tagLayout, position);

            holder.tagText.setText(tagText);
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout tagLayout;
            private TextView tagText;
            private ImageView cancelButton;

            public TagViewHolder(View itemView) {
                super(itemView);

                tagLayout = (LinearLayout) itemView.findViewById(R.id.layout_tag);
                tagText = (TextView) itemView.findViewById(R.id.tv_tag);
                cancelButton = (ImageView) itemView.findViewById(R.id.img_cancelbtn);

                // The listener is set once per holder. The position is read at click time with
                // getLayoutPosition, so a recycled holder opens the tag it now shows. The keyword
                // is built the same way as the label; for example, tag_text "ui" gives "#ui".
                tagLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ClickGuard.isDoubleClick()) {
                            return;
                        }

                        selectedPosition = getLayoutPosition();

                        HashMap<String, Object> item = (HashMap<String, Object>) tagItems.get(selectedPosition);
                        String keyword = "#" + MapUtil.getString(item,"tag_text");
                        openSearchResult(keyword);
                    }
                });
            }
        }

        /**
         * Cycles through six colors by position modulo 6: positions 0 and 6 are green, 7 yellow, 8
         * purple, 9 the light-orange highlight, 10 primary and 11 red. The fill and the 1-pixel
         * stroke use the same color. The view's background must be a GradientDrawable, or the cast
         * throws.
         */
        public void applyTagColor(View view, int position) {
            GradientDrawable gd = (GradientDrawable) view.getBackground();
            switch (position % 6) {
                case 0:
                    gd.setColor(getResources().getColor(R.color.scolor_green_normal));
                    gd.setStroke(1, getResources().getColor(R.color.scolor_green_normal));
                    break;
                case 1:
                    gd.setColor(getResources().getColor(R.color.scolor_yellow_01));
                    gd.setStroke(1, getResources().getColor(R.color.scolor_yellow_01));
                    break;
                case 2:
                    gd.setColor(getResources().getColor(R.color.scolor_purple_01));
                    gd.setStroke(1, getResources().getColor(R.color.scolor_purple_01));
                    break;
                case 3:
                    gd.setColor(getResources().getColor(R.color.color_btn_ltorange_highlight));
                    gd.setStroke(1, getResources().getColor(R.color.color_btn_ltorange_highlight));
                    break;
                case 4:
                    gd.setColor(getResources().getColor(R.color.color_primary));
                    gd.setStroke(1, getResources().getColor(R.color.color_primary));
                    break;
                case 5:
                    gd.setColor(getResources().getColor(R.color.scolor_red_01));
                    gd.setStroke(1, getResources().getColor(R.color.scolor_red_01));
                    break;
            }
        }
    }

}
