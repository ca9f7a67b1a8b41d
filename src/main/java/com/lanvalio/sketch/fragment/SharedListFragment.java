/*
 * Shows four horizontal rows: example items from ScManager's list, and three lists of shared
 * projects from the server (favorite, recent and the session user's own). refreshAllData empties
 * every list, increments refreshCount and starts a LoadAllDataThread that fetches the first
 * UNIT_FOR_LOAD rows of each list. After that, each endless listener's onLoadMore starts a
 * per-list thread. That thread asks for the next page from the list's currentUnit offset and
 * appends only rows whose shared_id is not already present. Every load thread records refreshCount
 * when it is created and drops its result if a refresh has happened since. Taps open detail or
 * show-all activities through the host activity.
 */
package com.lanvalio.sketch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.ScDetailActivity;
import com.lanvalio.sketch.SharedProjectDetailActivity;
import com.lanvalio.sketch.ShowAllSharedProjectActivity;
import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.manager.BadgeManager;
import com.lanvalio.sketch.manager.ScManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharedListFragment extends BaseFragment {

    private final int visibleThreshold = 5;
    /**
     * Static, so every instance of this fragment shares it. Glide includes it in the cache key of
     * each project icon, so renewing it in refreshAllData makes icons bound after a refresh load
     * again instead of reusing earlier cached entries.
     */
    private static StringSignature signature;
    /**
     * Set once in initView from the screen width. For example, a 1080px-wide screen where 100dp is
     * 300px gives 1080 / 300 = 3 by integer division, then 3 * 2 + 5 = 11 rows per request. It is
     * sent as row_unit by the full load and by every page load.
     */
    private int UNIT_FOR_LOAD;
    private LinearLayout linearAll;
    SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvGuideFavorite;
    private TextView tvGuideRecent;
    private TextView tvGuideMyShared;
    private TextView tvGuideNetwork;
    /**
     * Backing data for ExampleListAdapter, taken from ScManager in initView. Each map supplies the
     * sc_app_icon, sc_name and sc_id keys read by that adapter.
     */
    ArrayList<HashMap<String, Object>> scList;
    RecyclerView listExamples;
    RecyclerView listFavorite;
    RecyclerView listRecent;
    RecyclerView listMyShared;
    EndlessRecyclerViewScrollListener scrollListenerFavorite;
    EndlessRecyclerViewScrollListener scrollListenerRecent;
    EndlessRecyclerViewScrollListener scrollListenerMyShared;
    TextView tvFavoriteSeeMore;
    TextView tvRecentSeeMore;
    TextView tvMySharedSeeMore;
    /**
     * These three lists are the data sets the SharedListAdapter instances hold directly. They are
     * cleared in place and filled in place, never replaced, so each adapter keeps seeing the live
     * list and only needs a notify call.
     */
    List<Object> arrFavorite = new ArrayList<>();
    List<Object> arrRecent = new ArrayList<>();
    List<Object> arrMyShared = new ArrayList<>();
    /**
     * Row offsets sent as row_start by the page threads. The full load sets each one to the list
     * size, and each page adds only the rows it actually appended.
     */
    int currentUnitFavorite = 0, currentUnitRecent = 0, currentUnitMyShared = 0;
    /** Counts the refreshes: a load or page that was asked for before the latest refresh is dropped. */
    int refreshCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fr_shared_list, container, false);
        initView(rootView);
        return rootView;
    }

    /**
     * Must run before refreshAllData, because refreshAllData uses the views, adapters and scroll
     * listeners created here.
     */
    private void initView(ViewGroup rootView) {
        scList = ScManager.getScList();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAllData();
            }
        });
        // rows per request: two screen widths of 100dp items plus a margin
        UNIT_FOR_LOAD = ((getResources().getDisplayMetrics().widthPixels / (int) LayoutUtil.getDip(context, 100.0F)) * 2) + 5;
        tvGuideFavorite = (TextView) rootView.findViewById(R.id.tv_guide_favorite);
        tvGuideRecent = (TextView) rootView.findViewById(R.id.tv_guide_recent);
        tvGuideMyShared = (TextView) rootView.findViewById(R.id.tv_guide_my_shared);
        linearAll = (LinearLayout) rootView.findViewById(R.id.linear_all);
        tvGuideNetwork = (TextView) rootView.findViewById(R.id.tv_guide_network);
        listExamples = (RecyclerView) rootView.findViewById(R.id.list_examples);
        listExamples.setHasFixedSize(true);
        LinearLayoutManager lmExamples = new LinearLayoutManager(context);
        lmExamples.setOrientation(LinearLayoutManager.HORIZONTAL);
        listExamples.setLayoutManager(lmExamples);
        listExamples.setAdapter(new ExampleListAdapter());
        // Each of the four horizontal lists turns pull-to-refresh off while it is being dragged
        // and back on when it settles. A horizontal drag therefore cannot start a refresh, and the
        // refresh stays off through fling and settling until the idle state arrives.
        listExamples.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        tvFavoriteSeeMore = (TextView) rootView.findViewById(R.id.tv_favorite_see_more);
        tvFavoriteSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show-all type 0 is the favorite list, 1 the recent list and 2 the user's own
                // list, matching the three see-more labels.
                showAllProject(0);
            }
        });
        listFavorite = (RecyclerView) rootView.findViewById(R.id.list_favorite);
        listFavorite.setHasFixedSize(true);
        LinearLayoutManager lmFavorite = new LinearLayoutManager(context);
        lmFavorite.setOrientation(LinearLayoutManager.HORIZONTAL);
        listFavorite.setLayoutManager(lmFavorite);
        listFavorite.setAdapter(new SharedListAdapter(arrFavorite));
        // onLoadMore ignores the page and count arguments. The next offset comes from
        // currentUnitFavorite instead, which only counts rows that were actually added.
        scrollListenerFavorite = new EndlessRecyclerViewScrollListener(lmFavorite) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                new LoadFavoriteThread(context).execute();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        listFavorite.addOnScrollListener(scrollListenerFavorite);

        tvRecentSeeMore = (TextView) rootView.findViewById(R.id.tv_recent_see_more);
        tvRecentSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllProject(1);
            }
        });
        listRecent = (RecyclerView) rootView.findViewById(R.id.list_recent);
        listRecent.setHasFixedSize(true);
        LinearLayoutManager lmRecent = new LinearLayoutManager(context);
        lmRecent.setOrientation(LinearLayoutManager.HORIZONTAL);
        listRecent.setLayoutManager(lmRecent);
        listRecent.setAdapter(new SharedListAdapter(arrRecent));
        scrollListenerRecent = new EndlessRecyclerViewScrollListener(lmRecent) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                new LoadRecentThread(context).execute();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        listRecent.addOnScrollListener(scrollListenerRecent);

        // The click listener for this label is not set here. refreshAllData sets or clears it on
        // every refresh, depending on whether a user is signed in.
        tvMySharedSeeMore = (TextView) rootView.findViewById(R.id.tv_myshared_see_more);
        listMyShared = (RecyclerView) rootView.findViewById(R.id.list_my_shared);
        listMyShared.setHasFixedSize(true);
        LinearLayoutManager lmMyShared = new LinearLayoutManager(context);
        lmMyShared.setOrientation(LinearLayoutManager.HORIZONTAL);
        listMyShared.setLayoutManager(lmMyShared);
        listMyShared.setAdapter(new SharedListAdapter(arrMyShared));
        scrollListenerMyShared = new EndlessRecyclerViewScrollListener(lmMyShared) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                new LoadMySharedThread(context).execute();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        listMyShared.addOnScrollListener(scrollListenerMyShared);

    }

    /**
     * Runs the first full load once the host activity exists, so every later refresh goes through
     * the same refreshAllData path.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAllData();
    }

    /**
     * Creates the signature lazily on first use. onBindViewHolder reads the field directly, and
     * refreshAllData always renews it before any rows are loaded.
     */
    public static StringSignature getSignature() {
        if (signature == null) {
            updateSignature();
        }
        return signature;
    }

    /**
     * Uses the current time as the key, so each call gives a signature that differs from the
     * previous one. Icons cached under the old key are then not matched.
     */
    public static void updateSignature() {
        signature = new StringSignature(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Called both from onActivityCreated and from the swipe gesture. It puts every section back
     * into its visible state before loading, because a previous load may have hidden lists, shown
     * guides or shown the network error.
     */
    public void refreshAllData() {
        linearAll.setVisibility(View.VISIBLE);
        tvGuideNetwork.setVisibility(View.GONE);
        listFavorite.setVisibility(View.VISIBLE);
        listMyShared.setVisibility(View.VISIBLE);
        listRecent.setVisibility(View.VISIBLE);

        tvGuideFavorite.setVisibility(View.GONE);
        tvGuideRecent.setVisibility(View.GONE);
        tvGuideMyShared.setVisibility(View.GONE);
        updateSignature();
        // The increment comes before the lists are cleared and before the new thread is built. Any
        // page thread still running then holds an older count and drops its rows instead of
        // appending them to the emptied lists. The new LoadAllDataThread records the incremented
        // value.
        refreshCount++;
        arrFavorite.clear();
        listFavorite.getAdapter().notifyDataSetChanged();
        arrRecent.clear();
        listRecent.getAdapter().notifyDataSetChanged();
        arrMyShared.clear();
        listMyShared.getAdapter().notifyDataSetChanged();
        // The endless listeners are reset along with the cleared lists, so paging starts again
        // from the freshly loaded first rows.
        scrollListenerFavorite.resetState();
        scrollListenerRecent.resetState();
        scrollListenerMyShared.resetState();
        // A positive session user id is the only case in which the user's own list is loaded and
        // its see-more label responds. Otherwise the label's listener is removed and the list is
        // replaced by the R.string.desc_need_login guide.
        if (BaseSession.getUserId() > 0) {
            tvMySharedSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllProject(2);
                }
            });
        } else {
            tvMySharedSeeMore.setOnClickListener(null);
            tvGuideMyShared.setVisibility(View.VISIBLE);
            tvGuideMyShared.setText(getString(R.string.desc_need_login));
            listMyShared.setVisibility(View.GONE);
        }
        // The constructor of this thread checks isRefreshing, so whether a progress indicator
        // appears depends on whether the swipe gesture started this refresh.
        new LoadAllDataThread(context).execute();
    }

    /**
     * Linear scan comparing each map's shared_id with the given id. Returns false for an empty
     * list. Page threads call it once per fetched row, so the cost grows with the list length
     * times the page size.
     */
    private boolean isExistSharedId(List<Object> source, int id) {
        boolean exist = false;
        for (int i = 0; i < source.size(); i++) {
            if (id == MapUtil.getInt((HashMap<String, Object>) source.get(i), "shared_id")) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * SINGLE_TOP avoids stacking a second copy if that activity is already on top. The request is
     * started from the host activity with code 212, so the activity's onActivityResult receives
     * it, not this fragment's.
     */
    private void startSharedProjectDetailActivity(int sharedId) {
        Intent intent = new Intent(context, SharedProjectDetailActivity.class);
        intent.putExtra("shared_id", sharedId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivityForResult(intent, 212);
        getActivity().overridePendingTransition(R.anim.ani_slide_left_in, R.anim.ani_slide_left_out);
    }

    /**
     * Opens the show-all screen for the given project type, using the codes set by the see-more
     * labels. Request code 211 also goes to the host activity, and no slide animation is applied
     * here, unlike the detail screens.
     */
    private void showAllProject(int projectType) {
        Intent intent = new Intent(context, ShowAllSharedProjectActivity.class);
        intent.putExtra("project_type", projectType);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivityForResult(intent, 211);
    }

    /**
     * Static row of example items drawn from scList. Unlike the three shared lists, it is not
     * cleared or reloaded by refreshAllData.
     */
    public class ExampleListAdapter extends RecyclerView.Adapter<ExampleListAdapter.ViewHolder> {
        int selectedIndex = -1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.shared_examples_list_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            HashMap<String, Object> scMap = scList.get(position);
            // sc_app_icon holds a resource name that SysUtil resolves to a drawable id. sc_name
            // holds a string resource id that getString turns into the title.
            int resId = SysUtil.getResId(context, MapUtil.getString(scMap, "sc_app_icon"));
            viewHolder.img.setImageResource(resId);
            viewHolder.tvTitle.setText(getString(MapUtil.getInt(scMap, "sc_name")));
        }

        @Override
        public int getItemCount() {
            return scList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public View layoutItem;
            public ImageView img;
            public TextView tvTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                layoutItem = itemView.findViewById(R.id.layout_item);
                img = (ImageView) itemView.findViewById(R.id.img);
                tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
                layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition gives the row's current position in the layout, which
                        // selects the matching map in scList. The detail activity receives that
                        // row's sc_id with start_option true, and request code 201 goes to the
                        // host activity.
                        selectedIndex = getLayoutPosition();
                        HashMap<String, Object> scMap = scList.get(selectedIndex);
                        Intent intent = new Intent(context, ScDetailActivity.class);
                        intent.putExtra("sc_id", MapUtil.getString(scMap, "sc_id"));
                        intent.putExtra("start_option", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        getActivity().startActivityForResult(intent, 201);
                        getActivity().overridePendingTransition(R.anim.ani_slide_left_in, R.anim.ani_slide_left_out);
                    }
                });
            }
        }
    }

    /**
     * One instance serves each of the three shared-project lists. It keeps a reference to the list
     * it is given rather than a copy, so all changes made by the load threads show through after a
     * notify call.
     */
    public class SharedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int selectedIndex = -1;
        public List<Object> mDataSet;

        public SharedListAdapter(List<Object> dataSet) {
            mDataSet = dataSet;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.shared_project_list_item, viewGroup, false);
            return new ProjectViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ProjectViewHolder projectViewHolder = (ProjectViewHolder) viewHolder;
            // Each entry is expected to be a HashMap. The cast fails at bind time if another kind
            // of object is added to a backing list.
            HashMap<String, Object> projData = (HashMap<String, Object>) mDataSet.get(position);

            int sharedId = MapUtil.getInt(projData, "shared_id");
            // The icon path uses the last decimal digit of the id as a folder, then the id itself.
            // For example, shared id 1234 gives the path segments 4/1234/icon.png. If the load
            // fails, Glide shows default_icon.
            String iconUrl = "http://www.sharehost.example/shared/" + (sharedId % 10) + "/" + sharedId + "/icon.png";
            Glide.with(context).load(iconUrl).signature(signature)
                    .error(R.drawable.default_icon).into(projectViewHolder.img);
            projectViewHolder.tvTitle.setText(MapUtil.getString(projData, "title"));
            projectViewHolder.tvCntLikes.setText(StringUtil.shortenNumber(MapUtil.getInt(projData, "like_counts")));
            projectViewHolder.tvCntComments.setText(StringUtil.shortenNumber(MapUtil.getInt(projData, "comment_counts")));

            // on_noti is set to "Y" only by the my-shared load threads, from BadgeManager's notify
            // map, so the badge can appear only in that list. INVISIBLE rather than GONE keeps the
            // badge's space in the layout for every row.
            if ("Y".equals(MapUtil.getString(projData, "on_noti"))) {
                projectViewHolder.tvBadge.setVisibility(View.VISIBLE);
            } else {
                projectViewHolder.tvBadge.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ProjectViewHolder extends RecyclerView.ViewHolder {
            public View layoutItem;
            public ImageView img;
            public TextView tvTitle;
            public TextView tvCntLikes;
            public TextView tvCntComments;
            public TextView tvBadge;

            public ProjectViewHolder(View itemView) {
                super(itemView);
                layoutItem = itemView.findViewById(R.id.layout_item);
                img = (ImageView) itemView.findViewById(R.id.img);
                tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
                tvCntLikes = (TextView) itemView.findViewById(R.id.tv_cnt_likes);
                tvCntComments = (TextView) itemView.findViewById(R.id.tv_cnt_comments);
                tvBadge = (TextView) itemView.findViewById(R.id.tv_badge);

                layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click uses the live layout position to find the row in mDataSet,
                        // then opens the project detail screen for that row's shared_id.
                        selectedIndex = getLayoutPosition();
                        startSharedProjectDetailActivity(MapUtil.getInt(
                                (HashMap<String, Object>) mDataSet.get(selectedIndex), "shared_id"));
                    }
                });
            }
        }
    }

    /**
     * Fetches the first page of all three lists in one background task, then fills or hides each
     * section on completion. Only refreshAllData creates it.
     */
    class LoadAllDataThread extends BaseTaskThread {

        List<Object> resultFavorite, resultRecent, resultMyShared;
        /**
         * A field initializer, so it records refreshCount when the thread object is constructed,
         * which in refreshAllData is right after the increment.
         */
        int refresh = refreshCount;

        public LoadAllDataThread(Context context) {
            super(context);
            SharedListFragment.this.addTask(this);
            // Registers the task with the fragment through addTask. The progress indicator is
            // shown only if the swipe spinner is not already running, so only one of the two is
            // ever visible for this load.
            if (!swipeRefreshLayout.isRefreshing()) SharedListFragment.this.showProgress();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();
            HashMap<String, Object> param = new HashMap<>();

            param.put("row_start", 0);
            param.put("row_unit", UNIT_FOR_LOAD);

            resultFavorite = req.reqFavoriteSharedProject(param);
            resultRecent = req.reqRecentSharedProject(param);
            if (BaseSession.getUserId() > 0) {
                resultMyShared = req.reqMySharedProject(param);
            }
        }

        @Override
        protected void actionAfterTask() {
            // A load that a later refresh replaced leaves the lists to that refresh's load.
            if (refresh != refreshCount) return;
            // A null or empty result hides the list and shows the no-projects guide in its place.
            // The offset is left at its previous value in that case.
            if (null != resultFavorite && resultFavorite.size() > 0) {
                arrFavorite.addAll(resultFavorite);
                listFavorite.getAdapter().notifyDataSetChanged();
                // After a refresh the list was empty, so its size equals the number of rows
                // received. That size becomes the row_start for the first page request.
                currentUnitFavorite = arrFavorite.size();
            } else {
                tvGuideFavorite.setVisibility(View.VISIBLE);
                tvGuideFavorite.setText(getString(R.string.desc_no_share_project));
                listFavorite.setVisibility(View.GONE);
            }

            if (null != resultRecent && resultRecent.size() > 0) {
                arrRecent.addAll(resultRecent);
                listRecent.getAdapter().notifyDataSetChanged();
                currentUnitRecent = arrRecent.size();
            } else {
                tvGuideRecent.setVisibility(View.VISIBLE);
                tvGuideRecent.setText(getString(R.string.desc_no_share_project));
                listRecent.setVisibility(View.GONE);
            }

            if (BaseSession.getUserId() > 0) {
                if (null != resultMyShared && resultMyShared.size() > 0) {
                    arrMyShared.addAll(resultMyShared);
                    // Marks every own project whose shared_id appears as a string key in
                    // BadgeManager's notify map, so SharedListAdapter shows its badge. The whole
                    // list can be scanned because it held only this result.
                    HashMap<String, Object> notiMap = new BadgeManager(context).getNotifyMap();
                    for (int i = 0; i < arrMyShared.size(); i++) {
                        HashMap<String, Object> data = (HashMap<String, Object>) arrMyShared.get(i);
                        int sharedId = MapUtil.getInt(data, "shared_id");
                        if (notiMap.containsKey(String.valueOf(sharedId))) {
                            data.put("on_noti", "Y");
                        }
                    }
                    listMyShared.getAdapter().notifyDataSetChanged();
                    currentUnitMyShared = arrMyShared.size();
                } else {
                    tvGuideMyShared.setVisibility(View.VISIBLE);
                    tvGuideMyShared.setText(getString(R.string.desc_no_share_project));
                    listMyShared.setVisibility(View.GONE);
                }
            }

            // Returns each list to its first item, since the scroll position kept from before the
            // refresh would not match the new contents.
            listFavorite.scrollToPosition(0);
            listRecent.scrollToPosition(0);
            listMyShared.scrollToPosition(0);

            // Stops whichever indicator the constructor chose: the swipe spinner if a swipe
            // started the load, otherwise the progress indicator shown by showProgress.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                SharedListFragment.this.dismissProgress();
            }

        }

        /**
         * Runs only for the latest refresh's load. It hides the whole section container and shows
         * the loading-error text, then stops the spinner or progress indicator in the same way as
         * on success.
         */
        @Override
        protected void actionFailTask() {
            if (refresh != refreshCount) return;
            linearAll.setVisibility(View.GONE);
            tvGuideNetwork.setText(getString(R.string.err_failure_loading_data));
            tvGuideNetwork.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                SharedListFragment.this.dismissProgress();
            }
        }
    }

    /**
     * Loads the next page of the favorite list from currentUnitFavorite. Unlike the full load, it
     * does not call addTask or show any progress.
     */
    class LoadFavoriteThread extends BaseTaskThread {

        List<Object> result;
        int refresh = refreshCount;

        public LoadFavoriteThread(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();
            HashMap<String, Object> param = new HashMap<>();

            // The page threads read the offset on the background thread, and the completion step
            // advances it.
            param.put("row_start", currentUnitFavorite);
            param.put("row_unit", UNIT_FOR_LOAD);
            result = req.reqFavoriteSharedProject(param);
        }

        @Override
        protected void actionAfterTask() {
            // Rows are appended only for a non-empty result and only if no refresh has happened
            // since this thread was created. A stale page is therefore dropped rather than mixed
            // into a newer list.
            if (null != result && result.size() > 0 && refresh == refreshCount) {
                int addCount = 0;
                for (int i = 0; i < result.size(); i++) {
                    HashMap<String, Object> data = (HashMap<String, Object>) result.get(i);
                    int sharedId = MapUtil.getInt(data, "shared_id");
                    // Rows whose shared_id is already present are skipped, so overlap between
                    // pages does not create duplicates.
                    if (!isExistSharedId(arrFavorite, sharedId)) {
                        arrFavorite.add(data);
                        // The position of each insert is the new last index, announced one row at
                        // a time as each row is appended.
                        listFavorite.getAdapter().notifyItemInserted(arrFavorite.size() - 1);
                        addCount++;
                    }
                }
                // Only appended rows move the offset. For example, with an offset of 11 and a page
                // of 11 rows where 2 were already shown, 9 rows are added and the next request
                // starts at 20.
                currentUnitFavorite += addCount;
            }
        }

        /**
         * A failed page leaves the list and the offset unchanged, and no message is shown.
         */
        @Override
        protected void actionFailTask() {
        }
    }

    /**
     * Same paging steps as the favorite thread, applied to arrRecent, listRecent and
     * currentUnitRecent with the recent-projects request.
     */
    class LoadRecentThread extends BaseTaskThread {

        List<Object> result;
        int refresh = refreshCount;

        public LoadRecentThread(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();
            HashMap<String, Object> param = new HashMap<>();

            param.put("row_start", currentUnitRecent);
            param.put("row_unit", UNIT_FOR_LOAD);
            result = req.reqRecentSharedProject(param);
        }

        @Override
        protected void actionAfterTask() {
            if (null != result && result.size() > 0 && refresh == refreshCount) {
                int addCount = 0;
                for (int i = 0; i < result.size(); i++) {
                    HashMap<String, Object> data = (HashMap<String, Object>) result.get(i);
                    int sharedId = MapUtil.getInt(data, "shared_id");
                    if (!isExistSharedId(arrRecent, sharedId)) {
                        arrRecent.add(data);
                        listRecent.getAdapter().notifyItemInserted(arrRecent.size() - 1);
                        addCount++;
                    }
                }
                currentUnitRecent += addCount;
            }
        }

        @Override
        protected void actionFailTask() {
        }
    }

    /**
     * Same paging steps for the user's own list. New rows are also checked against the
     * notification map before they are added.
     */
    class LoadMySharedThread extends BaseTaskThread {

        List<Object> result;
        int refresh = refreshCount;

        public LoadMySharedThread(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver req = new HttpReqReceiver();
            HashMap<String, Object> param = new HashMap<>();

            param.put("row_start", currentUnitMyShared);
            param.put("row_unit", UNIT_FOR_LOAD);
            result = req.reqMySharedProject(param);
        }

        @Override
        protected void actionAfterTask() {
            if (null != result && result.size() > 0 && refresh == refreshCount) {
                int addCount = 0;
                // The notify map is read once per page and applies only to the rows this page
                // adds. The flag is set before the insert is announced, so the badge shows on the
                // row's first bind.
                HashMap<String, Object> notiMap = new BadgeManager(context).getNotifyMap();
                for (int i = 0; i < result.size(); i++) {
                    HashMap<String, Object> data = (HashMap<String, Object>) result.get(i);
                    int sharedId = MapUtil.getInt(data, "shared_id");
                    if (!isExistSharedId(arrMyShared, sharedId)) {
                        if (notiMap.containsKey(String.valueOf(sharedId))) {
                            data.put("on_noti", "Y");
                        }
                        arrMyShared.add(data);
                        listMyShared.getAdapter().notifyItemInserted(arrMyShared.size() - 1);
                        addCount++;
                    }
                }
                currentUnitMyShared += addCount;
            }
        }

        /**
         * A failed page of the user's own list also leaves the list and the offset as they were.
         */
        @Override
        protected void actionFailTask() {
        }
    }

}
