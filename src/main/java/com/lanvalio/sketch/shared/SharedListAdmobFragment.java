/*
 * Shows a screen of shared projects: a three-page pager on top and three horizontal project lists
 * that each load more rows as they are scrolled. loadProjects is the one entry point for a full
 * load. It resets views, lists, row offsets and scroll listeners, reloads two pager pages, then
 * runs InitialLoadTask, which fetches all three lists and fills them. Later pages come from
 * EditorChoiceTask, FavoriteProjectsTask and RecentProjectsTask, which each list's scroll listener
 * starts; they append rows not already present and advance that list's row offset. ProjectAdapter
 * renders project maps and native install ads from the same lists, and item clicks or see-more
 * links open other activities for result through the host activity.
 */
package com.lanvalio.sketch.shared;

import app.core.util.ClickGuard;
import app.core.util.NetworkChecker;
import app.core.util.StringResolver;
import app.core.util.ToastHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.lib.base.BaseFragment;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharedListAdmobFragment extends BaseFragment {
    /**
     * Static, so every instance shares it. updateIconSignature replaces it at the start of each
     * full load, and every icon request passes it to Glide, so one refresh invalidates all cached
     * icons at once.
     */
    private static StringSignature cacheSignature;
    /**
     * These are the same List objects the adapters hold, so clearing or appending here changes
     * what each adapter shows. Entries are server HashMaps; a NativeAppInstallAd entry is drawn as
     * an ad row.
     */
    List<Object> editorChoiceProjects = new ArrayList();
    List<Object> favoriteProjects = new ArrayList();
    List<Object> recentProjects = new ArrayList();
    List<NativeAd> nativeAds = new ArrayList();
    /**
     * Offset sent as row_start in the next page request of each list. After the initial load it
     * equals the list size; after each page it grows by the number of rows actually appended.
     */
    int editorRowStart = 0;
    int favoriteRowStart = 0;
    int recentRowStart = 0;
    /**
     * Added to the doubled column count when rowUnit is computed in initViews.
     */
    private final int extraRows = 5;
    private int adIndex = 0;
    LinearLayout recentLoadingLayout;
    LinearLayout favoriteLoadingLayout;
    LinearLayout editorLoadingLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    NestedScrollView nestedScrollView;
    private LinearLayout noConnectionLayout;
    /**
     * Page size sent as row_unit in every request, computed once from the screen width.
     */
    private int rowUnit;
    private int visibleThreshold;
    ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Set in instantiateItem and null until the pager creates that page, which is why loadProjects
     * checks it before calling reload.
     */
    private SharedPagerAdFbFragment adPagerFragment;
    private SharedPagerTrendingFragment trendingPagerFragment;
    private TextView editorGuideView;
    private TextView favoriteGuideView;
    private TextView recentGuideView;
    private LinearLayout contentLayout;
    View listPager;
    private LottieAnimationView recentAnimationView;
    private LottieAnimationView favoriteAnimationView;
    private LottieAnimationView editorAnimationView;
    ProjectPagerAdapter pagerAdapter;
    RecyclerView editorChoiceList;
    RecyclerView favoriteList;
    RecyclerView recentList;
    /**
     * Kept as fields so loadProjects can reset their paging state before a full reload.
     */
    EndlessRecyclerViewScrollListener editorScrollListener;
    EndlessRecyclerViewScrollListener favoriteScrollListener;
    EndlessRecyclerViewScrollListener recentScrollListener;
    /**
     * Number of pager pages; also the modulus for the saved start page and, through getCount, the
     * offscreen page limit.
     */
    private final int pageCount = 3;
    private final float thresholdRatio = 0.3f;
    SharedPreferenceUtil prefStore;
    int startPage;

    /**
     * Pauses each loading animation that is running. It is called when the fragment pauses and
     * when a full load finishes or fails, and each view is checked for null first.
     */
    private void pauseAnimations() {
        if (this.recentAnimationView != null && this.recentAnimationView.isAnimating()) {
            this.recentAnimationView.pauseAnimation();
        }
        if (this.favoriteAnimationView != null && this.favoriteAnimationView.isAnimating()) {
            this.favoriteAnimationView.pauseAnimation();
        }
        if (this.editorAnimationView != null && this.editorAnimationView.isAnimating()) {
            this.editorAnimationView.pauseAnimation();
        }
    }

    /**
     * Resumes each loading animation that is not running. It is called on resume and from the
     * InitialLoadTask constructor, so the animations play while a full load is in progress.
     */
    private void startAnimations() {
        if (this.recentAnimationView != null && !this.recentAnimationView.isAnimating()) {
            this.recentAnimationView.resumeAnimation();
        }
        if (this.favoriteAnimationView != null && !this.favoriteAnimationView.isAnimating()) {
            this.favoriteAnimationView.resumeAnimation();
        }
        if (this.editorAnimationView != null && !this.editorAnimationView.isAnimating()) {
            this.editorAnimationView.resumeAnimation();
        }
    }

    /**
     * Cancels running animations on destroy, whereas pauseAnimations only halts them so onResume
     * can continue them.
     */
    private void releaseAnimations() {
        if (this.recentAnimationView != null && this.recentAnimationView.isAnimating()) {
            this.recentAnimationView.cancelAnimation();
        }
        if (this.favoriteAnimationView != null && this.favoriteAnimationView.isAnimating()) {
            this.favoriteAnimationView.cancelAnimation();
        }
        if (this.editorAnimationView != null && this.editorAnimationView.isAnimating()) {
            this.editorAnimationView.cancelAnimation();
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * initViews must run first because it creates the pager and sets its adapter, which
     * setCurrentItem needs. A stored start page of 4 selects page 4 % 3 = 1.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_shared_list, container, false);
        initViews((ViewGroup) view);
        this.prefStore = new SharedPreferenceUtil(this.activity, "P1");
        this.startPage = this.prefStore.getInt("P1I14");
        this.viewPager.setCurrentItem(this.startPage % this.pageCount);
        return view;
    }

    /**
     * The first load starts here, after onCreateView has built every view and scroll listener that
     * loadProjects uses.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadProjects();
    }

    /**
     * Looks up every view, wires the refresh gesture, the retry button, the see-more links and the
     * three lists with their pagination listeners, and computes the page size. It must finish
     * before loadProjects, which uses these fields without null checks.
     */
    private void initViews(ViewGroup viewGroup) {
        this.nestedScrollView = (NestedScrollView) viewGroup.findViewById(R.id.nestedScrollView);
        this.swipeRefreshLayout = (SwipeRefreshLayout) viewGroup.findViewById(R.id.swipe_refresh);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        this.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The indicator is cleared at once, and loadProjects shows its own per-list
                // loading layouts instead. loadProjects ignores the request while a full load is
                // still running.
                SharedListAdmobFragment.this.swipeRefreshLayout.setRefreshing(false);
                SharedListAdmobFragment.this.loadProjects();
            }
        });
        this.noConnectionLayout = (LinearLayout) viewGroup.findViewById(R.id.no_connection);
        TextView textView = (TextView) viewGroup.findViewById(R.id.tv_check_network);
        StringResolver stringResolver = StringResolver.getInstance();
        Context context = getContext();
        // The message text comes from StringResolver rather than straight from the layout.
        textView.setText(stringResolver.getString(context, R.string.common_message_check_network));
        this.recentAnimationView = (LottieAnimationView) viewGroup.findViewById(R.id.aniview_recent);
        this.favoriteAnimationView = (LottieAnimationView) viewGroup.findViewById(R.id.aniview_favorite);
        this.editorAnimationView = (LottieAnimationView) viewGroup.findViewById(R.id.aniview_editor);
        // The number of 100-unit columns that fit the screen width, doubled, plus extraRows.
        // Example: if LayoutUtil.getDip returns 300 on a screen 1080 px wide, 1080 / 300 = 3 by
        // integer division, and 3 * 2 + 5 = 11 rows per request.
        this.rowUnit = (getResources().getDisplayMetrics().widthPixels / ((int) LayoutUtil.getDip(this.activity, 100.0f))) * 2 + this.extraRows;
        // Thirty percent of rowUnit, truncated: 11 * 0.3 = 3.3 becomes 3.
        this.visibleThreshold = (int) ((float) this.rowUnit * this.thresholdRatio);
        this.viewPager = (ViewPager) viewGroup.findViewById(R.id.shared_list_pager);
        this.tabLayout = (TabLayout) viewGroup.findViewById(R.id.tab_dots);
        this.pagerAdapter = new ProjectPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        // Keeps all three pages alive, so the page fragments captured in instantiateItem stay the
        // ones loadProjects reloads.
        this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
            }
        });
        // The tab layout works as a page indicator; passing true makes it follow later changes to
        // the adapter.
        this.tabLayout.setupWithViewPager(this.viewPager, true);
        this.editorGuideView = (TextView) viewGroup.findViewById(R.id.tv_guide_editor);
        this.favoriteGuideView = (TextView) viewGroup.findViewById(R.id.tv_guide_favorite);
        this.recentGuideView = (TextView) viewGroup.findViewById(R.id.tv_guide_recent);
        this.listPager = viewGroup.findViewById(R.id.list_pager);
        this.recentLoadingLayout = (LinearLayout) viewGroup.findViewById(R.id.list_recent_loading);
        this.favoriteLoadingLayout = (LinearLayout) viewGroup.findViewById(R.id.list_favorite_loading);
        this.editorLoadingLayout = (LinearLayout) viewGroup.findViewById(R.id.list_editor_loading);
        this.contentLayout = (LinearLayout) viewGroup.findViewById(R.id.linear_all);
        // fr_shared_list also holds the main version's sections: this screen shows its own only.
        viewGroup.findViewById(R.id.layout_editor_choice).setVisibility(View.VISIBLE);
        viewGroup.findViewById(R.id.layout_examples).setVisibility(View.GONE);
        viewGroup.findViewById(R.id.layout_my_shared).setVisibility(View.GONE);
        Button button = (Button) viewGroup.findViewById(R.id.try_again_btn);
        button.setText(StringResolver.getInstance().getString(getContext(), R.string.common_word_try_again));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Taps that ClickGuard reports as double clicks are ignored, so a quick second tap
                // does not start a second load.
                if (!ClickGuard.isDoubleClick()) {
                    SharedListAdmobFragment.this.loadProjects();
                }
            }
        });
        viewGroup.findViewById(R.id.tv_editor_see_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!ClickGuard.isDoubleClick()) {
                    // 3 is the type number the editor list's adapter also receives; favorites use
                    // 0 and recent uses 1, both here and in their adapters.
                    SharedListAdmobFragment.this.showAllProjects(3);
                }
            }
        });
        this.editorChoiceList = (RecyclerView) viewGroup.findViewById(R.id.list_editor_choice);
        // The list's own size does not depend on its content, so RecyclerView can update items
        // without measuring the list again.
        this.editorChoiceList.setHasFixedSize(true);
        LinearLayoutManager editorLayoutManager = new LinearLayoutManager(this.activity);
        editorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.editorChoiceList.setLayoutManager(editorLayoutManager);
        this.editorChoiceList.setAdapter(new ProjectAdapter(this.editorChoiceProjects, 3));
        this.editorScrollListener = new EndlessRecyclerViewScrollListener(editorLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Each trigger starts a page request from editorRowStart, and EditorChoiceTask
                // appends the result.
                new EditorChoiceTask(SharedListAdmobFragment.this.activity).execute(new Void[0]);
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Pull-to-refresh is off while the user drags this horizontal list and on again
                // once scrolling stops, so a sideways drag cannot start a refresh. The other two
                // lists do the same.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        this.editorChoiceList.addOnScrollListener(this.editorScrollListener);
        viewGroup.findViewById(R.id.tv_favorite_see_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!ClickGuard.isDoubleClick()) {
                    SharedListAdmobFragment.this.showAllProjects(0);
                }
            }
        });
        this.favoriteList = (RecyclerView) viewGroup.findViewById(R.id.list_favorite);
        this.favoriteList.setHasFixedSize(true);
        LinearLayoutManager favoriteLayoutManager = new LinearLayoutManager(this.activity);
        favoriteLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.favoriteList.setLayoutManager(favoriteLayoutManager);
        this.favoriteList.setAdapter(new ProjectAdapter(this.favoriteProjects, 0));
        this.favoriteScrollListener = new EndlessRecyclerViewScrollListener(favoriteLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Requests the next favorite page from favoriteRowStart.
                new FavoriteProjectsTask(SharedListAdmobFragment.this.activity).execute(new Void[0]);
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        this.favoriteList.addOnScrollListener(this.favoriteScrollListener);
        viewGroup.findViewById(R.id.tv_recent_see_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!ClickGuard.isDoubleClick()) {
                    SharedListAdmobFragment.this.showAllProjects(1);
                }
            }
        });
        this.recentList = (RecyclerView) viewGroup.findViewById(R.id.list_recent);
        this.recentList.setHasFixedSize(true);
        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(this.activity);
        recentLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recentList.setLayoutManager(recentLayoutManager);
        this.recentList.setAdapter(new ProjectAdapter(this.recentProjects, 1));
        this.recentScrollListener = new EndlessRecyclerViewScrollListener(recentLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Requests the next recent page from recentRowStart.
                new RecentProjectsTask(SharedListAdmobFragment.this.activity).execute(new Void[0]);
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setEnabled(true);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        this.recentList.addOnScrollListener(this.recentScrollListener);
    }

    /**
     * Opens the full list for one project type and passes the session's user id and alias.
     */
    private void showAllProjects(int projectType) {
        Intent intent = new Intent(this.activity, SharedProjectShowAllActivity.class);
        intent.putExtra("project_type", projectType);
        intent.putExtra("user_id", BaseSession.getUserId());
        intent.putExtra("user_alias", BaseSession.getUserAlias());
        // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top. The
        // activity is started from the host, so its result goes to the host activity under request
        // code 214.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivityForResult(intent, 214);
    }

    /**
     * Only delegates to the base class. Activities here are started through the host activity, so
     * their results arrive there.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resumes the animations paused in onPause and sends a screen view named after this class's
     * simple name through the tracker from the base class.
     */
    public void onResume() {
        super.onResume();
        startAnimations();
        this.mTracker.setScreenName(getClass().getSimpleName().toString());
        this.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onPause() {
        // Animations stop before the base class pauses.
        pauseAnimations();
        super.onPause();
    }

    public void onDestroy() {
        releaseAnimations();
        super.onDestroy();
    }

    /**
     * Binds either a project row or a native install ad from one shared list. getItemViewType
     * decides per position from the item's runtime class, so ads can sit among project maps.
     */
    public class ProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<Object> items;
        public int listType;
        /**
         * Position of the last clicked project, -1 until a click; the click handler reads it back
         * to find the map.
         */
        public int selectedPosition = -1;

        public ProjectAdapter(List<Object> items, int listType) {
            this.items = items;
            this.listType = listType;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Any view type other than 1 gets the project row layout. The ad layout is inflated
            // through a ContextThemeWrapper with AppTheme, so the ad view takes the app theme.
            if (viewType != 1) {
                return new ProjectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shared_project_list_item_whitebg, viewGroup, false));
            }
            return new AdViewHolder((NativeAppInstallAdView) LayoutUtil.inflate(new ContextThemeWrapper(viewGroup.getContext(), R.style.AppTheme), R.layout.shared_project_list_ad_whitebg));
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (getItemViewType(position) != 1) {
                ProjectViewHolder projectViewHolder = (ProjectViewHolder) viewHolder;
                HashMap hashMap = (HashMap) this.items.get(position);
                int sharedId = MapUtil.getInt(hashMap, "shared_id");
                // The icon path uses shared_id modulo 10 as a directory and then the id itself: id
                // 1234 gives .../4/1234/icon.png. The static signature makes Glide treat the icons
                // as new after each full load, and a failed load shows default_icon.
                Glide.with((Context) SharedListAdmobFragment.this.activity).load("http://projects.example/shared/" + (sharedId % 10) + "/" + sharedId + "/icon.png").signature(SharedListAdmobFragment.cacheSignature).error(R.drawable.default_icon).into(projectViewHolder.iconView);
                projectViewHolder.titleView.setText(MapUtil.getString(hashMap, "title"));
                projectViewHolder.likesView.setText(StringUtil.shortenNumber(MapUtil.getInt(hashMap, "like_counts")));
                projectViewHolder.commentsView.setText(StringUtil.shortenNumber(MapUtil.getInt(hashMap, "comment_counts")));
                // "Y".equals also works when on_noti is missing. INVISIBLE keeps the badge's
                // space, so rows stay aligned.
                if ("Y".equals(MapUtil.getString(hashMap, "on_noti"))) {
                    projectViewHolder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    projectViewHolder.badgeView.setVisibility(View.INVISIBLE);
                }
                // Only list type 2 shows the public or private label, chosen by proj_share_yn;
                // every other type removes the label from the layout.
                if (this.listType == 2) {
                    projectViewHolder.visibilityView.setVisibility(View.VISIBLE);
                    if ("Y".equals(MapUtil.getString(hashMap, "proj_share_yn"))) {
                        projectViewHolder.visibilityView.setText(StringResolver.getInstance().getString(SharedListAdmobFragment.this.getContext(), R.string.common_word_public));
                    } else {
                        projectViewHolder.visibilityView.setText(StringResolver.getInstance().getString(SharedListAdmobFragment.this.getContext(), R.string.common_word_private));
                    }
                } else {
                    projectViewHolder.visibilityView.setVisibility(View.GONE);
                }
            } else {
                // View type 1 means the item is a NativeAppInstallAd and the holder's view is the
                // ad view inflated for it.
                bindAd((NativeAppInstallAd) this.items.get(position), (NativeAppInstallAdView) viewHolder.itemView);
            }
        }

        public int getItemCount() {
            return this.items.size();
        }

        public int getItemViewType(int position) {
            // 1 marks ads; every other object gets type 0 and is cast to a HashMap when bound.
            return this.items.get(position) instanceof NativeAppInstallAd ? 1 : 0;
        }

        /**
         * Copies the icon, headline and rating into the views registered in AdViewHolder, then
         * hands the ad to the view through setNativeAd, which the ads library needs to link the ad
         * to its view. A missing rating hides the rating view but keeps its space; a rating of 4.5
         * shows as "4.5".
         */
        private void bindAd(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView nativeAppInstallAdView) {
            ((ImageView) nativeAppInstallAdView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
            ((TextView) nativeAppInstallAdView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
            if (nativeAppInstallAd.getStarRating() == null) {
                nativeAppInstallAdView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) nativeAppInstallAdView.getStarRatingView()).setText("" + nativeAppInstallAd.getStarRating().floatValue());
                nativeAppInstallAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }
            nativeAppInstallAdView.setNativeAd(nativeAppInstallAd);
        }

        /**
         * Registers the headline, icon and rating subviews with the ad view once per holder, so
         * bindAd can reach them through the ad view's getters.
         */
        public class AdViewHolder extends RecyclerView.ViewHolder {
            public AdViewHolder(View view) {
                super(view);
                NativeAppInstallAdView nativeAppInstallAdView = (NativeAppInstallAdView) view;
                nativeAppInstallAdView.setHeadlineView(nativeAppInstallAdView.findViewById(R.id.tv_title));
                nativeAppInstallAdView.setIconView(nativeAppInstallAdView.findViewById(R.id.img));
                nativeAppInstallAdView.setStarRatingView(nativeAppInstallAdView.findViewById(R.id.tv_rating));
            }
        }

        public class ProjectViewHolder extends RecyclerView.ViewHolder {
            public TextView badgeView;
            public TextView commentsView;
            public ImageView iconView;
            public View layoutItem;
            public TextView likesView;
            public TextView titleView;
            public TextView visibilityView;

            /**
             * Each field caches one subview, so binding does no repeated lookups.
             */
            public ProjectViewHolder(View view) {
                super(view);
                this.layoutItem = view.findViewById(R.id.layout_item);
                this.iconView = (ImageView) view.findViewById(R.id.img);
                this.titleView = (TextView) view.findViewById(R.id.tv_title);
                this.likesView = (TextView) view.findViewById(R.id.tv_cnt_likes);
                this.commentsView = (TextView) view.findViewById(R.id.tv_cnt_comments);
                this.badgeView = (TextView) view.findViewById(R.id.tv_badge);
                this.visibilityView = (TextView) view.findViewById(R.id.tv_visibility);
                this.layoutItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!ClickGuard.isDoubleClick()) {
                            // getLayoutPosition gives the position as currently laid out. Only
                            // project rows have this listener, so the item there is cast to a
                            // HashMap to read its shared_id.
                            ProjectAdapter.this.selectedPosition = ProjectViewHolder.this.getLayoutPosition();
                            SharedListAdmobFragment.this.openProjectDetail(MapUtil.getInt((HashMap) ProjectAdapter.this.items.get(ProjectAdapter.this.selectedPosition), "shared_id"));
                        }
                    }
                });
            }
        }
    }

    /**
     * True from the start of a full load until InitialLoadTask succeeds or fails; loadProjects
     * does nothing while it is set.
     */
    boolean isLoading;

    /**
     * A full reload of all three lists. actionTask makes the three requests and keeps the results
     * in fields, then actionAfterTask or actionFailTask updates the views. The constructor starts
     * the loading animations.
     */
    class InitialLoadTask extends BaseTaskThread {
        List<Object> editorChoiceResult;
        List<Object> favoriteResult;
        List<Object> recentResult;

        public InitialLoadTask(Context context) {
            super(context);
            SharedListAdmobFragment.this.startAnimations();
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver projectApi = new HttpReqReceiver();
            HashMap hashMap = new HashMap();
            // The initial requests always start at row 0 with the computed page size. One map is
            // reused: after the first request choice_type is removed and language added, so the
            // favorite and recent requests also carry proj_share_yn.
            hashMap.put("row_start", 0);
            hashMap.put("row_unit", Integer.valueOf(SharedListAdmobFragment.this.rowUnit));
            hashMap.put("sketchware_ver", NetworkChecker.getAppVersion(this.context));
            hashMap.put("choice_type", 1);
            hashMap.put("proj_share_yn", "Y");
            this.editorChoiceResult = projectApi.getEditorChoiceProjects(hashMap);
            hashMap.remove("choice_type");
            hashMap.put("language", NetworkChecker.getLocale(this.context).getLanguage());
            hashMap.put("sketchware_ver", NetworkChecker.getAppVersion(this.context));
            this.favoriteResult = projectApi.reqFavoriteSharedProject(hashMap);
            this.recentResult = projectApi.reqRecentSharedProject(hashMap);
        }

        @Override
        protected void actionAfterTask() {
            SharedListAdmobFragment.this.pauseAnimations();
            // Results go into the emptied lists, and each list's row offset becomes its size, so
            // the next page request continues after these rows.
            SharedListAdmobFragment.this.recentLoadingLayout.setVisibility(View.GONE);
            SharedListAdmobFragment.this.favoriteLoadingLayout.setVisibility(View.GONE);
            SharedListAdmobFragment.this.editorLoadingLayout.setVisibility(View.GONE);
            // A null or empty result shows the guide view in place of that list. The text is set
            // only while the fragment is added, since getContext returns null once it is detached,
            // but the guide view is shown either way.
            if (this.recentResult == null || this.recentResult.size() <= 0) {
                SharedListAdmobFragment.this.recentGuideView.setVisibility(View.VISIBLE);
                if (SharedListAdmobFragment.this.isAdded()) {
                    SharedListAdmobFragment.this.recentGuideView.setText(StringResolver.getInstance().getString(SharedListAdmobFragment.this.getContext(), R.string.shared_project_message_no_shared_projects));
                }
                SharedListAdmobFragment.this.recentList.setVisibility(View.GONE);
            } else {
                SharedListAdmobFragment.this.recentProjects.addAll(this.recentResult);
                // The whole list was filled in one step, so one full change notification covers
                // it.
                SharedListAdmobFragment.this.recentList.getAdapter().notifyDataSetChanged();
                SharedListAdmobFragment.this.recentRowStart = SharedListAdmobFragment.this.recentProjects.size();
                SharedListAdmobFragment.this.recentList.setVisibility(View.VISIBLE);
            }
            if (this.favoriteResult == null || this.favoriteResult.size() <= 0) {
                SharedListAdmobFragment.this.favoriteGuideView.setVisibility(View.VISIBLE);
                if (SharedListAdmobFragment.this.isAdded()) {
                    SharedListAdmobFragment.this.favoriteGuideView.setText(StringResolver.getInstance().getString(SharedListAdmobFragment.this.getContext(), R.string.shared_project_message_no_shared_projects));
                }
                SharedListAdmobFragment.this.favoriteList.setVisibility(View.GONE);
                SharedListAdmobFragment.this.favoriteLoadingLayout.setVisibility(View.GONE);
            } else {
                SharedListAdmobFragment.this.favoriteProjects.addAll(this.favoriteResult);
                SharedListAdmobFragment.this.favoriteList.getAdapter().notifyDataSetChanged();
                SharedListAdmobFragment.this.favoriteRowStart = SharedListAdmobFragment.this.favoriteProjects.size();
                SharedListAdmobFragment.this.favoriteList.setVisibility(View.VISIBLE);
            }
            if (this.editorChoiceResult == null || this.editorChoiceResult.size() <= 0) {
                SharedListAdmobFragment.this.editorGuideView.setVisibility(View.VISIBLE);
                if (SharedListAdmobFragment.this.isAdded()) {
                    SharedListAdmobFragment.this.editorGuideView.setText(StringResolver.getInstance().getString(SharedListAdmobFragment.this.getContext(), R.string.shared_project_message_no_shared_projects));
                }
                SharedListAdmobFragment.this.editorChoiceList.setVisibility(View.GONE);
            } else {
                SharedListAdmobFragment.this.editorChoiceProjects.addAll(this.editorChoiceResult);
                SharedListAdmobFragment.this.editorChoiceList.getAdapter().notifyDataSetChanged();
                SharedListAdmobFragment.this.editorRowStart = SharedListAdmobFragment.this.editorChoiceProjects.size();
                SharedListAdmobFragment.this.editorChoiceList.setVisibility(View.VISIBLE);
            }
            // Each list goes back to its first item, so a reloaded list starts from the beginning.
            SharedListAdmobFragment.this.editorChoiceList.scrollToPosition(0);
            SharedListAdmobFragment.this.favoriteList.scrollToPosition(0);
            SharedListAdmobFragment.this.recentList.scrollToPosition(0);
            // The refresh handler clears the indicator before it starts loading, so after a pull
            // this normally falls through to dismissProgress.
            if (SharedListAdmobFragment.this.swipeRefreshLayout.isRefreshing()) {
                SharedListAdmobFragment.this.swipeRefreshLayout.setRefreshing(false);
            } else {
                SharedListAdmobFragment.this.dismissProgress();
            }
            // Clearing the flag last lets the next pull, retry or start of the screen begin a new
            // full load.
            SharedListAdmobFragment.this.isLoading = false;
        }

        @Override
        protected void actionFailTask() {
            SharedListAdmobFragment.this.pauseAnimations();
            SharedListAdmobFragment.this.isLoading = false;
            SharedListAdmobFragment.this.contentLayout.setVisibility(View.GONE);
            try {
                SharedListAdmobFragment.this.noConnectionLayout.setVisibility(View.VISIBLE);
                if (SharedListAdmobFragment.this.swipeRefreshLayout.isRefreshing()) {
                    SharedListAdmobFragment.this.swipeRefreshLayout.setRefreshing(false);
                } else {
                    SharedListAdmobFragment.this.dismissProgress();
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Starts a full reload unless one is running. It first reloads the two captured pager pages,
     * if they exist, and puts every list area into its loading state.
     */
    public void loadProjects() {
        if (!this.isLoading) {
            if (this.adPagerFragment != null) {
                this.adPagerFragment.reload();
            }
            if (this.trendingPagerFragment != null) {
                this.trendingPagerFragment.reload(2);
            }
            this.contentLayout.setVisibility(View.VISIBLE);
            this.viewPager.setVisibility(View.VISIBLE);
            this.noConnectionLayout.setVisibility(View.GONE);
            // The lists stay hidden until results arrive, so their emptied contents are never
            // shown.
            this.editorChoiceList.setVisibility(View.GONE);
            this.favoriteList.setVisibility(View.GONE);
            this.recentList.setVisibility(View.GONE);
            this.recentLoadingLayout.setVisibility(View.VISIBLE);
            this.favoriteLoadingLayout.setVisibility(View.VISIBLE);
            this.editorLoadingLayout.setVisibility(View.VISIBLE);
            this.editorGuideView.setVisibility(View.GONE);
            this.favoriteGuideView.setVisibility(View.GONE);
            this.recentGuideView.setVisibility(View.GONE);
            // Icons get a new cache signature, the lists and the ad list are emptied, and the
            // pagination listeners are reset, so their counts match the empty lists before new
            // rows arrive.
            updateIconSignature();
            this.editorChoiceProjects.clear();
            this.favoriteProjects.clear();
            this.recentProjects.clear();
            this.nativeAds.clear();
            this.editorScrollListener.resetState();
            this.favoriteScrollListener.resetState();
            this.recentScrollListener.resetState();
            // Without a network only the no-connection layout is shown. isLoading stays false, so
            // a retry can start again at once.
            if (SysUtil.isNetworkAvailable(this.activity)) {
                this.isLoading = true;
                // If initState from the base class is not ready, the load starts after 500 ms
                // through a Handler on the calling thread's looper, without checking readiness
                // again. isLoading is already set in the meantime.
                if (this.initState.isReady()) {
                    new InitialLoadTask(this.activity).execute(new Void[0]);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            new InitialLoadTask(SharedListAdmobFragment.this.activity).execute(new Void[0]);
                        }
                    }, 500);
                }
            } else {
                this.noConnectionLayout.setVisibility(View.VISIBLE);
                this.contentLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the three pager pages by position. Every position from 2 up gets the third fragment
     * type, though getCount limits positions to 0, 1 and 2.
     */
    class ProjectPagerAdapter extends FragmentPagerAdapter {
        public ProjectPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SharedPagerAdFbFragment();
                case 1:
                    return new SharedPagerTrendingFragment();
                default:
                    return new SharedPagerRecommendFragment();
            }
        }

        public int getCount() {
            // Returns pageCount, which also sets the offscreen limit, so every page stays created.
            return SharedListAdmobFragment.this.pageCount;
        }

        /**
         * FragmentPagerAdapter may return a fragment that the FragmentManager restored instead of
         * calling getItem. The references loadProjects uses are therefore captured here rather
         * than in getItem. Page 2 is not kept.
         */
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(viewGroup, position);
            switch (position) {
                case 0:
                    SharedListAdmobFragment.this.adPagerFragment = (SharedPagerAdFbFragment) fragment;
                    break;
                case 1:
                    SharedListAdmobFragment.this.trendingPagerFragment = (SharedPagerTrendingFragment) fragment;
                    break;
            }
            return fragment;
        }
    }

    /**
     * Loads the next page of the editor list from editorRowStart and appends it.
     */
    class EditorChoiceTask extends BaseTaskThread {
        List<Object> result;

        public EditorChoiceTask(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver projectApi = new HttpReqReceiver();
            HashMap hashMap = new HashMap();
            hashMap.put("row_start", Integer.valueOf(SharedListAdmobFragment.this.editorRowStart));
            hashMap.put("row_unit", Integer.valueOf(SharedListAdmobFragment.this.rowUnit));
            // choice_type 1 and proj_share_yn Y match the initial load, so each page continues the
            // same list.
            hashMap.put("choice_type", 1);
            hashMap.put("proj_share_yn", "Y");
            hashMap.put("sketchware_ver", NetworkChecker.getAppVersion(this.context));
            this.result = projectApi.getEditorChoiceProjects(hashMap);
        }

        @Override
        protected void actionAfterTask() {
            int i = 0;
            // Each returned row is appended only if containsProject does not find its shared_id,
            // with one insert notification per row. editorRowStart grows by the rows actually
            // added: with offset 11 and 11 rows returned, 2 of them already present, 9 are
            // appended and the next offset is 20.
            if (this.result != null && this.result.size() > 0) {
                int addedCount = 0;
                while (i < this.result.size()) {
                    HashMap hashMap = (HashMap) this.result.get(i);
                    int sharedId = MapUtil.getInt(hashMap, "shared_id");
                    if (!SharedListAdmobFragment.this.containsProject(SharedListAdmobFragment.this.editorChoiceProjects, sharedId)) {
                        SharedListAdmobFragment.this.editorChoiceProjects.add(hashMap);
                        SharedListAdmobFragment.this.editorChoiceList.getAdapter().notifyItemInserted(SharedListAdmobFragment.this.editorChoiceProjects.size() - 1);
                        addedCount++;
                    }
                    i++;
                }
                SharedListAdmobFragment.this.editorRowStart = addedCount + SharedListAdmobFragment.this.editorRowStart;
            }
        }

        /**
         * A failed page leaves the offset unchanged, so the next load-more trigger asks for the
         * same rows again.
         */
        @Override
        protected void actionFailTask() {
        }
    }

    // Ads end the search, as only project entries carry a shared_id
    private boolean containsProject(List<Object> list, int sharedId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof NativeAd) {
                return false;
            }
            if (sharedId == MapUtil.getInt((HashMap) list.get(i), "shared_id")) {
                return true;
            }
        }
        // An empty list, or reaching the end without a match, reports the id as absent.
        return false;
    }

    /**
     * Same paging as EditorChoiceTask, but for the favorite list: the request sends the device
     * language, with no choice_type or proj_share_yn.
     */
    class FavoriteProjectsTask extends BaseTaskThread {
        List<Object> result;

        public FavoriteProjectsTask(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver projectApi = new HttpReqReceiver();
            HashMap hashMap = new HashMap();
            hashMap.put("row_start", Integer.valueOf(SharedListAdmobFragment.this.favoriteRowStart));
            hashMap.put("row_unit", Integer.valueOf(SharedListAdmobFragment.this.rowUnit));
            hashMap.put("language", NetworkChecker.getLocale(this.context).getLanguage());
            hashMap.put("sketchware_ver", NetworkChecker.getAppVersion(this.context));
            this.result = projectApi.reqFavoriteSharedProject(hashMap);
        }

        @Override
        protected void actionAfterTask() {
            int i = 0;
            if (this.result != null && this.result.size() > 0) {
                int addedCount = 0;
                while (i < this.result.size()) {
                    HashMap hashMap = (HashMap) this.result.get(i);
                    int sharedId = MapUtil.getInt(hashMap, "shared_id");
                    if (!SharedListAdmobFragment.this.containsProject(SharedListAdmobFragment.this.favoriteProjects, sharedId)) {
                        SharedListAdmobFragment.this.favoriteProjects.add(hashMap);
                        SharedListAdmobFragment.this.favoriteList.getAdapter().notifyItemInserted(SharedListAdmobFragment.this.favoriteProjects.size() - 1);
                        addedCount++;
                    }
                    i++;
                }
                // Advances by appended rows only, as in EditorChoiceTask; a null or empty result
                // leaves the offset as it was.
                SharedListAdmobFragment.this.favoriteRowStart = addedCount + SharedListAdmobFragment.this.favoriteRowStart;
            }
        }

        @Override
        protected void actionFailTask() {
        }
    }

    /**
     * Same paging for the recent list, sending the device language and proj_share_yn Y.
     */
    class RecentProjectsTask extends BaseTaskThread {
        List<Object> result;

        public RecentProjectsTask(Context context) {
            super(context);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver projectApi = new HttpReqReceiver();
            HashMap hashMap = new HashMap();
            hashMap.put("row_start", Integer.valueOf(SharedListAdmobFragment.this.recentRowStart));
            hashMap.put("row_unit", Integer.valueOf(SharedListAdmobFragment.this.rowUnit));
            hashMap.put("language", NetworkChecker.getLocale(this.context).getLanguage());
            hashMap.put("proj_share_yn", "Y");
            hashMap.put("sketchware_ver", NetworkChecker.getAppVersion(this.context));
            this.result = projectApi.reqRecentSharedProject(hashMap);
        }

        @Override
        protected void actionAfterTask() {
            int i = 0;
            if (this.result != null && this.result.size() > 0) {
                int addedCount = 0;
                while (i < this.result.size()) {
                    HashMap hashMap = (HashMap) this.result.get(i);
                    int sharedId = MapUtil.getInt(hashMap, "shared_id");
                    if (!SharedListAdmobFragment.this.containsProject(SharedListAdmobFragment.this.recentProjects, sharedId)) {
                        SharedListAdmobFragment.this.recentProjects.add(hashMap);
                        SharedListAdmobFragment.this.recentList.getAdapter().notifyItemInserted(SharedListAdmobFragment.this.recentProjects.size() - 1);
                        addedCount++;
                    }
                    i++;
                }
                // Advances by appended rows only; skipped duplicates do not move the offset.
                SharedListAdmobFragment.this.recentRowStart = addedCount + SharedListAdmobFragment.this.recentRowStart;
            }
        }

        @Override
        protected void actionFailTask() {
        }
    }

    /**
     * Opens a project's detail screen only when the network is available; otherwise it shows only
     * a check-network toast. The result goes to the host activity under request code 212.
     */
    private void openProjectDetail(int sharedId) {
        if (SysUtil.isNetworkAvailable(getContext())) {
            Intent intent = new Intent(getContext(), SharedProjectDetailActivity.class);
            intent.putExtra("shared_id", sharedId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivityForResult(intent, 212);
            return;
        }
        ToastHelper.makeText(this.activity, StringResolver.getInstance().getString(getContext(), R.string.common_message_check_network), Toast.LENGTH_SHORT).show();
    }

    // A new signature makes Glide reload the project icons instead of using cached ones
    public static void updateIconSignature() {
        // Using the current time in milliseconds as the key makes each signature differ from the
        // one before, so Glide stops matching earlier cache entries.
        cacheSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));
    }
}
