/*
 * Shows one tutorial group, chosen by the "tutorial_group_id" intent extra, as two pages, basic
 * and advanced, in a ViewPager with hand-made tab views kept in step with the pager.
 * TutorialLoader builds a single TutorialBean, and the pager adapter hands it to whichever
 * fragment instance it places on each page. When online, StartedCountLoader writes server
 * "started" counts into the bean's row maps and then refreshes both fragments. The reset menu
 * clears the stored completion list and the bean. resultChanged is set by that reset or by the
 * list fragment after a completed tutorial, and it decides whether back returns RESULT_OK.
 */
package com.lanvalio.sketch.tutorial;

import sketch.core.util.AdBannerView;
import sketch.core.util.AdFailureTracker;
import sketch.core.util.TutorialLoader;
import sketch.core.util.AdIds;
import app.core.util.DialogBuilder;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.TutorialBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Listens for clicks on the two tab views and turns them into pager moves; page changes flow back
 * through updateTabs.
 */
public class TutorialListActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private View advancedTab;
    private ImageView advancedTabIcon;
    private TextView advancedTabText;
    private View basicTab;
    private ImageView basicTabIcon;
    private TextView basicTabText;
    protected CoordinatorLayout coordinatorLayout;
    /**
     * A missing extra falls back to -1, which makes onCreate finish before anything is loaded.
     */
    int groupId;
    private NativeAd nativeAd;
    private AdBannerView adView;
    private LinearLayout adLayout;

    /**
     * Both fragment references are assigned only in the adapter's instantiateItem, so they stay
     * null until the pager has created each page.
     */
    TutorialListFragment listFragment;
    TutorialAdvancedFragment advancedFragment;
    /**
     * Set by the reset dialog here and by TutorialListFragment.onActivityResult; onBackPressed
     * reads it to choose the result.
     */
    boolean resultChanged;

    private ViewPager viewPager;
    /**
     * Uses the same "P99" store the fragment uses, where "P99I" plus the group id holds the
     * comma-separated list of completed sc_ids.
     */
    SharedPreferenceUtil prefs;
    private TutorialBean tutorialBean;
    final int TAB_BASIC_INDEX = 0;
    final int TAB_ADVANCED_INDEX = 1;
    final int PAGE_COUNT = 2;
    final boolean isEnabled = true;
    protected Snackbar snackbar;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        groupId = getIntent().getIntExtra("tutorial_group_id", -1);
        if (this.groupId < 0) {
            finish();
            return;
        }

        // This one bean instance is shared by both fragments; its row HashMaps are changed in
        // place by the count loader and by resetTutorial.
        this.tutorialBean = new TutorialLoader().loadGroup(getApplicationContext(), groupId);
        findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
        getSupportActionBar().setTitle(this.tutorialBean.groupTitle);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout_coordinator);

        this.basicTab = findViewById(R.id.tbasic);
        this.advancedTab = findViewById(R.id.tadvanced);

        this.basicTabText = (TextView) findViewById(R.id.tv_tbasic);
        this.advancedTabText = (TextView) findViewById(R.id.tv_tadvanced);

        this.basicTabIcon = (ImageView) findViewById(R.id.img_tbasic);
        this.advancedTabIcon = (ImageView) findViewById(R.id.img_tadvanced);

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 keeps both pages created and retained, so both fragment references stay
        // valid for refreshFragments.
        this.viewPager.setOffscreenPageLimit(PAGE_COUNT);

        this.basicTab.setOnClickListener(this);
        this.advancedTab.setOnClickListener(this);

        this.viewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 counts as the advanced tab.
                if (position != TAB_BASIC_INDEX) {
                    TutorialListActivity.this.updateTabs(false);
                } else {
                    TutorialListActivity.this.updateTabs(true);
                }
            }
        });
        // Starts with the basic tab highlighted, matching the pager's initial item 0.
        updateTabs(true);
        prefs = new SharedPreferenceUtil(getApplicationContext(), "P99");
        // Counts are only fetched when online. Offline, rows keep whatever "tv_started_cnt" they
        // have, and the fragment shows its fallback text for zero. They are asked for once the
        // pager's first layout has made both pages, which their answer refreshes.
        if (SysUtil.isNetworkAvailable(getApplicationContext())) {
            viewPager.post(() -> new StartedCountLoader(getApplicationContext()).execute(new Void[0]));
        }

        this.adLayout = (LinearLayout) findViewById(R.id.layout_ads);
        adView = new AdBannerView(this);
        this.adLayout.addView(adView);
        // The ad loads only when the user isn't ad-free and AdFailureTracker allows index 3, the
        // same index used for the placement id and for recording failures.
        if (!purchaseManager.isAdFree()) {
            if (AdFailureTracker.canShow(3)) {
                loadNativeAd();
            }
        }
    }

    /**
     * Does nothing while offline; otherwise the ad layout is shown and bound only from onAdLoaded,
     * and is hidden on error.
     */
    private void loadNativeAd() {
        if (!SysUtil.isNetworkAvailable(getApplicationContext())) {
            return;
        }

        nativeAd = new NativeAd(context, AdIds.placementIds[3]);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                nativeAd.unregisterView();
                adLayout.setVisibility(View.GONE);
                // Records the failure against index 3, which canShow(3) checks before the next
                // load.
                AdFailureTracker.recordFailure(3);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adLayout.setVisibility(View.VISIBLE);
                adView.bindAd(nativeAd);
            }
        });
        nativeAd.loadAd();
    }

    public void showPermissionSnackbar() {
        // Keeps a visible snackbar from being stacked with another one.
        if (snackbar != null && snackbar.isShown()) return;

        snackbar = Snackbar.make(coordinatorLayout, "Permission denied", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.common_word_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
                // The Settings action asks again for both storage permissions under request code
                // 221.
                ActivityCompat.requestPermissions(TutorialListActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        221);
            }
        });
        snackbar.getView().setAlpha(0.5f);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    private void updateTabs(boolean isBasicSelected) {
        basicTab.setSelected(isBasicSelected);
        basicTabIcon.setSelected(isBasicSelected);
        // The selected tab gets white text and the other gets 0xFF008DCD; the advanced line below
        // mirrors this with the flag inverted.
        basicTabText.setTextColor(isBasicSelected ? Color.WHITE : 0xFF008DCD);

        advancedTab.setSelected(!isBasicSelected);
        advancedTabIcon.setSelected(!isBasicSelected);
        advancedTabText.setTextColor(!isBasicSelected ? Color.WHITE : 0xFF008DCD);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Unknown view ids fall through and leave the pager unchanged.
        if (id != R.id.tadvanced) {
            if (id == R.id.tbasic) {
                this.viewPager.setCurrentItem(TAB_BASIC_INDEX);
            }
        } else {
            this.viewPager.setCurrentItem(TAB_ADVANCED_INDEX);
        }
    }

    @Override
    public void onBackPressed() {
        // With resultChanged set, the caller gets RESULT_OK and the original intent; otherwise no
        // result is set before the default back handling.
        if (resultChanged) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a purchase made after onCreate hides the ad layout.
        if (purchaseManager.isAdFree()) {
            this.adLayout.setVisibility(View.GONE);
        }
        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tutorial_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.menu_reset_tutorial) {
            showResetDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each fragment is refreshed only if the pager has already instantiated it.
     */
    private void refreshFragments() {
        if (this.listFragment != null) {
            this.listFragment.refreshList();
        }
        if (this.advancedFragment != null) {
            this.advancedFragment.refreshList();
        }
    }

    private void showResetDialog() {
        final DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogImage(R.drawable.rollback_96);
        dialog.setDialogMessage(getString(R.string.tutorial_option_menu_message_confirm_reset_tutorial));
        dialog.setPositiveButton(getString(R.string.common_word_reset), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order matters: flag the result, drop the stored completed list, reset the
                // bean's rows, then redraw both lists from the reset bean.
                resultChanged = true;
                prefs.clear("P99I"+tutorialBean.groupId);
                tutorialBean.resetTutorial();
                refreshFragments();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(R.string.common_word_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Registers itself with the activity's task list on construction. actionTask queries
     * per-tutorial statistics for this group, and actionAfterTask copies each "started_cnt" into
     * the matching rows of both lists.
     */
    class StartedCountLoader extends BaseTaskThread {
        List<Object> results;

        public StartedCountLoader(Context context) {
            super(context);
            TutorialListActivity.this.addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> params = new HashMap();
            params.put("tuto_group_id", tutorialBean.groupId);
            // Any exception leaves results null, so actionAfterTask changes nothing.
            try {
                this.results = api.getTutorialStats(params);
            } catch (Exception e) {
            }
        }

        @Override
        protected void actionAfterTask() {
            // A null or empty result leaves every row and both lists untouched.
            if (this.results != null && this.results.size() > 0) {
                for (int i = 0; i < this.results.size(); i++) {
                    HashMap stat = (HashMap) this.results.get(i);
                    // Matching is done by text: a stat with tuto_id 12 matches the first row whose
                    // "sc_id" is "12". Only that first match is updated, and a missing
                    // "started_cnt" is stored as 0.
                    int tutorialId = MapUtil.getInt(stat, "tuto_id");
                    Iterator<HashMap<String, Object>> it = tutorialBean.listHash.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            HashMap<String, Object> row = it.next();
                            if (MapUtil.getString(row, "sc_id").equals(String.valueOf(tutorialId))) {
                                row.put("tv_started_cnt", MapUtil.getIntOrDefault(stat, "started_cnt", 0));
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // The advanced list is searched separately, so one tutorial id present in both
                    // lists updates a row in each.
                    Iterator<HashMap<String, Object>> it2 = tutorialBean.listAdvancedHash.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            HashMap<String, Object> advancedRow = it2.next();
                            if (MapUtil.getString(advancedRow, "sc_id").equals(String.valueOf(tutorialId))) {
                                advancedRow.put("tv_started_cnt", MapUtil.getIntOrDefault(stat, "started_cnt", 0));
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                // The fragments already hold this same bean; passing it again and refreshing makes
                // the new counts appear in both lists.
                TutorialListActivity.this.listFragment.setTutorialBean(tutorialBean);
                TutorialListActivity.this.advancedFragment.setTutorialBean(tutorialBean);
                TutorialListActivity.this.refreshFragments();
            }
        }

        @Override
        protected void actionFailTask() {
        }
    }

    /**
     * Two pages, position 0 basic and any other advanced; each page title is empty because the tab
     * views are custom.
     */
    class TutorialPagerAdapter extends FragmentPagerAdapter {
        final int pageCount = 2;

        @Override
        public int getCount() {
            return pageCount;
        }

        public TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Overridden instead of getItem so that fragments restored by the FragmentManager after
         * recreation are also captured and given the bean, not only newly created ones.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == TAB_BASIC_INDEX) {
                TutorialListActivity.this.listFragment = (TutorialListFragment) fragment;
                TutorialListActivity.this.listFragment.setTutorialBean(tutorialBean);
            } else {
                TutorialListActivity.this.advancedFragment = (TutorialAdvancedFragment) fragment;
                TutorialListActivity.this.advancedFragment.setTutorialBean(tutorialBean);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (position != TAB_BASIC_INDEX) {
                return new TutorialAdvancedFragment();
            }
            return new TutorialListFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
