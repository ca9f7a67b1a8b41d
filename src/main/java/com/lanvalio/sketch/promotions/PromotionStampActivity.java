/*
 * Runs a two-week daily check-in promotion screen, with a grid of native ads and an interstitial
 * ad. The promotion map comes from the launching intent. onCreate builds 14 day entries from its
 * start date and wires both grids, then starts the ad loads and PromotionLoadTask, which fetches
 * reward rules and the user's stamps and passes them to updateStamps. Pressing check-in shows the
 * interstitial when it is loaded and runs CheckInTask once it closes, or runs the task at once.
 * The redeem button sends couponLevel through CouponRedeemTask, which hands the reward back to the
 * caller and finishes. stampDays is shared state: the tasks change it and StampAdapter reads it.
 */
package com.lanvalio.sketch.promotions;

import sketch.core.util.AdFailureTracker;
import sketch.core.util.AdIds;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import app.core.util.ToastHelper;
import app.core.util.ClickGuard;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import app.core.util.StringResolver;
import com.lanvalio.sketch.lib.utils.MapUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionStampActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Promotion map from the "promotion" intent extra. Keys read here are start_dt, end_dt
     * (yyyyMMddHHmmss), promotion_id and promotion_type.
     */
    private HashMap<String, Object> promotion;

    private DateUtil dateHelper;
    /**
     * Set only by a successful CheckInTask. onBackPressed then reports RESULT_OK to the caller.
     */
    private boolean checkedIn;
    /**
     * Fourteen maps, one per day, with index equal to the day offset from start_dt. Keys are
     * stamp, reg_dt (yyyyMMdd), day (dd) and, once updateStamps runs, reward_type.
     */
    private List<Object> stampDays;

    private RecyclerView stampsList;
    private RecyclerView adsList;

    private TextView periodText;
    private TextView joinCountText;
    private ImageView couponImage;
    private TextView couponText;
    private Button couponButton;

    private InterstitialAd interstitialAd;
    private NativeAdsManager adsManager;
    /**
     * Columns times three, so one grid of three rows is requested; 4 columns ask for 12 ads.
     */
    private int adCount;
    /**
     * True while a native-ad request is in flight, so loadAds ignores a second call until the
     * listener clears it.
     */
    private boolean adsLoading;

    /**
     * Stamp counts needed for the 20%, 30% and 50% coupons, taken from reward rules of type 3, 2
     * and 1; each stays 0 when its rule is absent.
     */
    private int redeem20Count;
    private int redeem30Count;
    private int redeem50Count;
    /**
     * Reached coupon level, numbered like reward_type (3 = 20%, 2 = 30%, 1 = 50%); -1 until
     * updateStamps picks one, and redeem only runs when it is above 0.
     */
    private int couponLevel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_stamp);

        dateHelper = new DateUtil();
        stampDays = new ArrayList<>();

        promotion = (HashMap<String, Object>) getIntent().getSerializableExtra("promotion");
        if (promotion == null) {
            finish();
        }

        ((TextView) findViewById(R.id.tv_checkin_rule)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_checkin_description_checkin_rule));

        periodText = findViewById(R.id.tv_period_time);
        joinCountText = findViewById(R.id.tv_join_cnt);
        couponImage = findViewById(R.id.img_my_coupon);
        couponText = findViewById(R.id.tv_my_coupon);

        stampsList = findViewById(R.id.stamps);
        // Seven columns lay the 14 days out as two week rows.
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 7);
        stampsList.setLayoutManager(layoutManager);
        stampsList.setAdapter(new StampAdapter());

        // Both ends are reparsed from yyyyMMddHHmmss into a short "MMM. dd" form for the period
        // label.
        String startDt = new DateUtil().getDate(MapUtil.getString(promotion, "start_dt"), "yyyyMMddHHmmss", "MMM. dd");
        String endDt = new DateUtil().getDate(MapUtil.getString(promotion, "end_dt"), "yyyyMMddHHmmss", "MMM. dd");
        String period = String.format("%s ~ %s GMT", startDt, endDt);
        periodText.setText(period);

        Button checkInButton = findViewById(R.id.btn_check_in);
        checkInButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_checkin_button_check_in));
        checkInButton.setOnClickListener(this);

        couponButton = findViewById(R.id.btn_use_coupon);
        couponButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_checkin_button_redeem_coupon));
        couponButton.setOnClickListener(this);

        // Fills stampDays before any server data arrives, so the grid first shows 14 unstamped
        // days.
        fillStampDays();

        adsList = findViewById(R.id.list_ads);
        // Uses the same dp-based column count for the ad grid's span and for the number of ads
        // requested.
        int columnCount = getAdColumns();
        adCount = columnCount * 3;
        GridLayoutManager adsLayoutManager = new GridLayoutManager(getBaseContext(), columnCount);
        adsList.setLayoutManager(adsLayoutManager);
        adsList.setAdapter(new AdAdapter());

        // The progress indicator is dismissed only by the native-ad listener, on load or on error;
        // the promotion task does not dismiss it.
        showProgress();
        loadInterstitial();
        loadAds();

        new PromotionLoadTask(getApplicationContext()).execute();
    }

    @Override
    public void onBackPressed() {
        // Tells the caller that a check-in happened during this visit; otherwise the result is
        // left as it was.
        if (checkedIn) {
            setResult(Activity.RESULT_OK);
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Debounces rapid taps so a double click cannot start two check-ins or two redeem
        // requests.
        if (!ClickGuard.isDoubleClick()) {
            switch (v.getId()) {
                case R.id.btn_check_in:
                    checkIn();
                    break;
                case R.id.btn_use_coupon:
                    // Redeem is sent only after updateStamps has set a reached level; while
                    // couponLevel is -1 the tap does nothing.
                    if(couponLevel > 0) {
                        new CouponRedeemTask(getApplicationContext()).execute();
                    }
                    break;
            }
        }
    }

    // One entry per day of the two-week promotion period
    private void fillStampDays() {
        // Every day entry is derived from this one start instant, so a start_dt that fails to
        // parse shifts all 14 dates.
        long startTime = dateHelper.parseToMillis(MapUtil.getString(promotion, "start_dt"), "yyyyMMddHHmmss");

        for (int i = 0; i < 14; i++) {
            // Adds whole days in milliseconds; the largest offset, 13 * 86,400,000 =
            // 1,123,200,000, still fits in an int before widening.
            long time = startTime + (i * 24 * 60 * 60 * 1000);
            String dateStr = dateHelper.format(time, "yyyyMMdd");
            String dayStr = dateHelper.format(time, "dd");

            HashMap<String, Object> stampDay = new HashMap<>();
            stampDay.put("stamp", false);
            stampDay.put("reg_dt", dateStr);
            stampDay.put("day", dayStr);

            stampDays.add(stampDay);
        }
    }

    // Number of 96dp wide ad cells that fit the screen width
    private int getAdColumns() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixels to dp, so for example 1080 px at density 2.625 gives 411 dp.
        int width = (int)(metrics.widthPixels / metrics.density);

        // Integer division drops the remainder: 411 / 96 gives 4 columns.
        int columns = width / 96;
        return columns;
    }

    private void loadAds() {
        // Returns without replacing adsManager while a request is still running.
        if (adsLoading) {
            return;
        }

        // Requests adCount ads for entry 9 of the placement table; the failure tracker below
        // records under the same index.
        adsManager = new NativeAdsManager(this, AdIds.placementIds[9], adCount);
        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                // Refreshes the grid, whose size comes from the manager's unique ad count once
                // loaded.
                adsList.getAdapter().notifyDataSetChanged();
                adsLoading = false;

                dismissProgress();
            }

            @Override
            public void onAdError(AdError adError) {
                AdFailureTracker.recordFailure(9);
                adsLoading = false;

                dismissProgress();
            }
        });

        // The flag is raised before the request starts, so a re-entrant call during loading is
        // ignored.
        adsLoading = true;
        adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        // Auto refresh is turned off so the loaded set stays the same while the screen is open.
        adsManager.disableAutoRefresh();
    }

    private boolean isInterstitialLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app through the ad ends this screen.
                finish();
            }

            @Override
            public void onAdClosed() {

                // When an interstitial was shown, the check-in request is sent only after the user
                // closes the ad.
                new CheckInTask(getApplicationContext()).execute();
            }

            @Override
            public void onAdFailedToLoad(int error) {

            }
        });

        requestInterstitial();
    }

    private void requestInterstitial() {
        if (interstitialAd == null) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports a screen view named after this class each time the screen resumes; mTracker
        // comes from the base activity.
        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    private void checkIn() {
        // Today's date as yyyyMMdd is matched against the day entries; no match means today is
        // outside the 14-day window.
        String regDt = dateHelper.getCurrentTime("yyyyMMdd");
        HashMap<String, Object> targetDay = findStampByDate(stampDays, regDt);

        if (targetDay != null) {
            if (MapUtil.getBoolean(targetDay, "stamp")) {
                ToastHelper.makeWarning(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_description_already_check_in), Toast.LENGTH_SHORT).show();
            } else {
                // A loaded interstitial defers the check-in to onAdClosed; without one, the
                // request goes out directly.
                if (isInterstitialLoaded()) {
                    interstitialAd.show();
                } else {
                    new CheckInTask(getApplicationContext()).execute();
                }
            }
        } else {
            ToastHelper.makeWarning(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_message_not_period), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes stamps, reward markers and coupon state from the given records. Days not in the
     * records end up unstamped, and the grid is refreshed at the end.
     */
    private void updateStamps(List<Object> stampRecords) {
        int lastTargetPosition = -1;
        int stampCount = 0;

        for (int i = 0; i < stampDays.size(); i++) {
            HashMap<String, Object> targetDay = (HashMap<String, Object>) stampDays.get(i);
            HashMap<String, Object> stampRecord = findStampByDate(stampRecords, MapUtil.getString(targetDay, "reg_dt"));

            // Each day is reset first, so stale stamps and reward markers from an earlier call do
            // not survive.
            targetDay.put("stamp", false);
            targetDay.put("reward_type", -1);

            if (stampRecord != null) {
                targetDay.put("stamp", true);

                stampCount += 1;
                lastTargetPosition = i;
            }
        }

        String textCheckedCount = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_checkin_description_x_days, stampCount);
        joinCountText.setText(textCheckedCount);

        // Mark the days on which the next reward levels would be reached
        if (redeem20Count > stampCount) {
            // Projects when the level would be reached by checking in every day after the last
            // stamp. With redeem20Count 5, stampCount 3 and the last stamp at index 6, index 8
            // gets reward_type 3.
            int targetPosition = lastTargetPosition + (redeem20Count - stampCount);

            // The target must lie inside the 14 days and past index 0; a target past the period
            // end gets no marker.
            if (stampDays.size() > targetPosition && targetPosition > 0) {
                HashMap<String, Object> targetDay = (HashMap<String, Object>) stampDays.get(targetPosition);
                targetDay.put("reward_type", 3);
            }
        }

        // Markers are written in 20%, 30%, 50% order, so when two targets fall on the same day the
        // higher discount overwrites the lower.
        if (redeem30Count > stampCount) {
            int targetPosition = lastTargetPosition + (redeem30Count - stampCount);

            if (stampDays.size() > targetPosition && targetPosition > 0) {
                HashMap<String, Object> targetDay = (HashMap<String, Object>) stampDays.get(targetPosition);
                targetDay.put("reward_type", 2);
            }
        }

        if (redeem50Count > stampCount) {
            int targetPosition = lastTargetPosition + (redeem50Count - stampCount);

            if (stampDays.size() > targetPosition && targetPosition > 0) {
                HashMap<String, Object> targetDay = (HashMap<String, Object>) stampDays.get(targetPosition);
                targetDay.put("reward_type", 1);
            }
        }

        // Picks the highest level reached. With thresholds 5, 10 and 14 and stampCount 10, the
        // second branch applies, giving couponLevel 2 and "30%".
        if (stampCount >= redeem20Count && stampCount < redeem30Count) {
            String textCanRedeem = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_can_redeem_coupon, "20%");
            couponText.setText(textCanRedeem);

            couponLevel = 3;
            couponButton.setVisibility(View.VISIBLE);
        } else if (stampCount >= redeem30Count && stampCount < redeem50Count) {
            String textCanRedeem = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_can_redeem_coupon, "30%");
            couponText.setText(textCanRedeem);

            couponLevel = 2;
            couponButton.setVisibility(View.VISIBLE);
        } else if (stampCount >= redeem50Count) {
            String textCanRedeem = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_can_redeem_coupon, "50%");
            couponText.setText(textCanRedeem);

            couponLevel = 1;
            couponButton.setVisibility(View.VISIBLE);
        } else {
            // Below every threshold, the redeem button is hidden and couponLevel keeps its earlier
            // value.
            String textCanRedeem = StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_description_check_in_did_you_check);
            couponText.setText(textCanRedeem);
            couponText.setTextColor(getResources().getColor(R.color.scolor_black_01));
            couponImage.setImageResource(R.drawable.emoji_surprised_96);

            couponButton.setVisibility(View.GONE);
        }

        RecyclerView.Adapter adapter = stampsList.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search returning the first map whose reg_dt equals regDt, or null if none does. regDt
     * must be non-null, and server records only match when they use the same yyyyMMdd string.
     */
    private HashMap<String, Object> findStampByDate(List<Object> dateList, String regDt) {
        for (int i = 0; i < dateList.size(); i++) {
            HashMap<String, Object> stampDay = (HashMap<String, Object>) dateList.get(i);

            if (regDt.equals(MapUtil.getString(stampDay, "reg_dt"))) {
                return stampDay;
            }
        }

        return null;
    }

    private void animateStamp(View view) {
        // Both axes shrink from 1.5x to normal size together over 300 ms, giving a stamping
        // effect.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.5f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    /**
     * Fills the ad grid from adsManager. Before the manager has loaded, it reports zero items.
     */
    public class AdAdapter extends RecyclerView.Adapter<AdAdapter.AdViewHolder> {
        class AdViewHolder extends RecyclerView.ViewHolder {
            public View adLayout;
            public ImageView iconImage;
            public TextView titleText;
            public TextView ctaButton;
            public TextView sponsoredText;
            public LinearLayout adChoicesContainer;

            public AdViewHolder(View itemView) {
                super(itemView);

                adLayout = itemView.findViewById(R.id.layout_ads);
                iconImage = itemView.findViewById(R.id.img);
                titleText = itemView.findViewById(R.id.tv_title);
                ctaButton = itemView.findViewById(R.id.ad_btn);
                adChoicesContainer = itemView.findViewById(R.id.ad_choice);
                sponsoredText = itemView.findViewById(R.id.tv_sponsored);
                // Every ad cell shows the same fixed sponsor label.
                sponsoredText.setText("Ad");
            }
        }

        @Override
        public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAdHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AdViewHolder viewHolder, int position) {
            bindAdHolder(viewHolder, position);
        }

        public AdViewHolder createAdHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_adfb_grid, parent, false);

            AdViewHolder holder = new AdViewHolder(view);
            return holder;
        }

        public void bindAdHolder(AdViewHolder viewHolder, int position) {
            // Before loading finishes, the holder is left as inflated.
            if (adsManager != null && adsManager.isLoaded()) {
                // Each bind takes the next ad from the manager rather than one tied to position.
                NativeAd nativeAd = adsManager.nextNativeAd();
                if (nativeAd != null) {
                    NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), viewHolder.iconImage);
                    viewHolder.titleText.setText(nativeAd.getAdTitle());
                    viewHolder.ctaButton.setText(nativeAd.getAdCallToAction());

                    AdChoicesView adChoicesView = new AdChoicesView(getApplicationContext(), nativeAd, true);
                    // Cleared first because holders are recycled, so a rebind would otherwise
                    // stack a second AdChoices view.
                    viewHolder.adChoicesContainer.removeAllViews();
                    viewHolder.adChoicesContainer.addView(adChoicesView);

                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(viewHolder.iconImage);
                    clickableViews.add(viewHolder.ctaButton);

                    // The whole ad layout is registered, but only the icon and the call-to-action
                    // text act as click targets.
                    nativeAd.registerViewForInteraction(viewHolder.adLayout, clickableViews);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts distinct loaded ads, so fewer than adCount cells appear if fewer ads came
            // back.
            return adsManager != null ? adsManager.getUniqueNativeAdCount() : 0;
        }
    }

    /**
     * Draws one cell per entry of stampDays. Each cell shows a stamp, a pending reward marker, or
     * only the day number.
     */
    class StampAdapter extends RecyclerView.Adapter<StampAdapter.StampViewHolder> {
        class StampViewHolder extends RecyclerView.ViewHolder {
            TextView dayText;
            ImageView stampImage;
            TextView rewardText;

            public StampViewHolder(View itemView) {
                super(itemView);
                dayText = itemView.findViewById(R.id.tv_day);
                stampImage = itemView.findViewById(R.id.img_stamp);
                rewardText = itemView.findViewById(R.id.tv_stamp);
            }
        }

        @Override
        public StampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStampHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(StampViewHolder viewHolder, int position) {
            bindStampHolder(viewHolder, position);
        }

        public StampViewHolder createStampHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotion_stamp_item, parent, false);

            StampViewHolder holder = new StampViewHolder(view);
            return holder;
        }

        public void bindStampHolder(StampViewHolder viewHolder, int position) {
            final HashMap<String, Object> stampDay = (HashMap<String, Object>) stampDays.get(position);

            viewHolder.dayText.setText(MapUtil.getString(stampDay, "day"));
            // Both views are made visible again on each bind, because a recycled holder may have
            // hidden them earlier.
            viewHolder.rewardText.setVisibility(View.VISIBLE);
            viewHolder.stampImage.setVisibility(View.VISIBLE);

            if (MapUtil.getBoolean(stampDay, "stamp")) {
                viewHolder.stampImage.setImageResource(R.drawable.circle_stamp);

                // Only today's stamp animates, and it animates again on every rebind, such as
                // after notifyDataSetChanged.
                String todayStr = dateHelper.getCurrentTime("yyyyMMdd");
                if (todayStr.equals(MapUtil.getString(stampDay, "reg_dt"))) {
                    animateStamp(viewHolder.stampImage);
                }

                viewHolder.rewardText.setVisibility(View.GONE);
            } else {
                // reward_type: 1 = 50%, 2 = 30%, 3 = 20% discount
                int rewardType = MapUtil.getInt(stampDay, "reward_type");
                String rewardText = null;
                switch (rewardType) {
                    case 3:
                        rewardText = "20%";
                        break;
                    case 2:
                        rewardText = "30%";
                        break;
                    case 1:
                        rewardText = "50%";
                        break;
                }

                // An unstamped day with no reward marker hides both the image and the label,
                // leaving only the day number.
                if (rewardText != null) {
                    viewHolder.rewardText.setTextColor(getResources().getColor(R.color.scolor_red_02));
                    viewHolder.rewardText.setText(rewardText);

                    viewHolder.stampImage.setImageResource(R.drawable.discount_line_gray_96);
                } else {
                    viewHolder.rewardText.setVisibility(View.GONE);

                    viewHolder.stampImage.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return stampDays.size();
        }
    }

    /**
     * Loads the reward thresholds and the user's stamp records for this promotion, then applies
     * them to the screen.
     */
    class PromotionLoadTask extends BaseTaskThread {
        List<Object> rewardRules;
        List<Object> stampRecords;

        public PromotionLoadTask(Context context) {
            super(context);
            // Registers this task with the base task machinery; the caller then starts it with
            // execute().
            addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            // The same parameter map is reused, so the joins request carries promotion_id as well
            // as user_id.
            param.put("promotion_id", MapUtil.getInt(promotion, "promotion_id"));
            rewardRules = api.getPromotionRewards(param);

            param.put("user_id", BaseSession.getUserId());
            stampRecords = api.getPromotionJoins(param);
        }

        @Override
        protected void actionAfterTask() {
            // Thresholds are read before updateStamps runs, because its marker and coupon
            // decisions depend on them.
            if (rewardRules != null) {
                for (int i = 0; i < rewardRules.size(); i++) {
                    HashMap<String, Object> rewardRule = (HashMap<String, Object>) rewardRules.get(i);

                    switch (MapUtil.getInt(rewardRule, "reward_type")) {
                        case 3:
                            redeem20Count = MapUtil.getInt(rewardRule, "count");
                            break;
                        case 2:
                            redeem30Count = MapUtil.getInt(rewardRule, "count");
                            break;
                        case 1:
                            redeem50Count = MapUtil.getInt(rewardRule, "count");
                            break;
                    }
                }
            }

            // Without stamp records, updateStamps is never called, so the grid stays unstamped and
            // couponLevel remains -1.
            if (stampRecords != null) {
                updateStamps(stampRecords);
            }
        }

        @Override
        protected void actionFailTask() {

        }
    }

    /**
     * Sends one check-in for the current user. On success, it marks the returned day and
     * recomputes the screen.
     */
    class CheckInTask extends BaseTaskThread {
        List<Object> checkInResult;

        public CheckInTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("user_id", BaseSession.getUserId());
            param.put("promotion_id", MapUtil.getInt(promotion, "promotion_id"));
            param.put("promotion_type", MapUtil.getInt(promotion, "promotion_type"));
            // Each request records a single check-in.
            param.put("join_cnt", 1);

            checkInResult = api.joinPromotion(param);
        }

        @Override
        protected void actionAfterTask() {
            if (checkInResult != null) {
                checkedIn = true;

                ToastHelper.makeText(context, StringResolver.getInstance().getString(context, R.string.promotion_message_checked_in_today), Toast.LENGTH_LONG).show();

                // The first returned record supplies the reg_dt of the day just stamped.
                HashMap<String, Object> stampRecord = (HashMap<String, Object>) checkInResult.get(0);
                String regDt = MapUtil.getString(stampRecord, "reg_dt");
                HashMap<String, Object> targetDay = findStampByDate(stampDays, regDt);
                if (targetDay != null) {
                    targetDay.put("stamp", true);
                }

                // updateStamps then recounts stamps and coupon level from the returned records,
                // resetting any day not among them.
                updateStamps(checkInResult);

                RecyclerView.Adapter adapter = stampsList.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void actionFailTask() {

        }
    }

    /**
     * Redeems the coupon for the current couponLevel, then returns the reward to the caller.
     */
    class CouponRedeemTask extends BaseTaskThread {
        List<Object> redeemResult;

        public CouponRedeemTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();

            HashMap<String, Object> param = new HashMap<>();
            param.put("user_id", BaseSession.getUserId());
            param.put("promotion_id", MapUtil.getInt(promotion, "promotion_id"));
            // Sends couponLevel as reward_type, since both use the same 3/2/1 numbering.
            param.put("reward_type", couponLevel);

            redeemResult = api.redeemPromotionReward(param);
        }

        @Override
        protected void actionAfterTask() {
            // Only a single returned reward is accepted. It travels back with action "purchase" in
            // a RESULT_OK intent before the screen closes.
            if (redeemResult != null && redeemResult.size() == 1) {
                HashMap<String, Object> reward = (HashMap<String, Object>) redeemResult.get(0);

                Intent data = new Intent();
                data.putExtra("action", "purchase");
                data.putExtra("reward", reward);

                setResult(Activity.RESULT_OK, data);

                finish();
            }
        }

        @Override
        protected void actionFailTask() {

        }
    }
}
