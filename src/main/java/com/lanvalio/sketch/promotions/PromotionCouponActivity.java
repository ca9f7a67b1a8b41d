/*
 * Runs a ticket-draw promotion screen: four face-down tickets worth 1, 2, 3 and 5 are dealt in
 * random order, the user picks one, and the pick is sent to the server, whose join counts are
 * summed into a pulsing total. A countdown to the promotion's end refreshes once a second while
 * the screen is resumed. If an interstitial has loaded, it appears between the tap and the card
 * flip. A grid of native ads sized to the screen width fills the lower list. The chosen index, the
 * pick flag and the opened flags live in the shared tickets maps, which the ticket adapter reads
 * on every bind.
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
import com.lanvalio.sketch.lib.utils.StringUtil;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import java.util.Map;
import java.util.Random;

public class PromotionCouponActivity extends BaseAppCompatActivity {

    /**
     * Read from the intent with 0 as the default and sent with both server requests.
     */
    private int promotionId;
    /**
     * Expected in yyyyMMddHHmmss form; onCreate parses it into endTime once.
     */
    private String endDate;

    private InterstitialAd interstitialAd;
    /**
     * Recreated on each resume and cancelled on pause, so only one timer writes to the countdown
     * views at a time.
     */
    private RemainingTimer countDownTimer;
    private NativeAdsManager adsManager;

    private TextView remainingDayView;
    private TextView remainingTimeView;
    private TextView joinCountView;

    private RecyclerView adList;
    private RecyclerView ticketList;

    /**
     * One map per ticket with keys ticket_no, ticket_opened and, once chosen, pick; list order is
     * the on-screen order, and selectedTicket indexes into it.
     */
    private List<Map> tickets;
    /**
     * Stays -1 until the user taps a ticket; ReceiveTicketTask reads tickets at this index, so it
     * must be set before that task starts.
     */
    private int selectedTicket = -1;
    /**
     * Latches on the first tap so only one ticket can ever be chosen, and decides whether back
     * reports RESULT_OK.
     */
    private boolean ticketSelected;
    private Button showResultButton;

    /**
     * Values still to deal; initTickets moves each one into a ticket and leaves this list empty.
     */
    private List<Integer> ticketPool;
    /**
     * Fixed end instant in millis; onResume subtracts the current time from it to get the
     * countdown length.
     */
    private long endTime;
    private long remainingMillis;
    private DateUtil timeHelper;
    /**
     * Number of native ads requested: three rows of the ad grid's column count.
     */
    private int adCount;
    /**
     * Keeps loadNativeAds from starting a second request before the listener reports success or
     * error.
     */
    private boolean adsLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.promotion_coupon);

        TextView tvMyTickets = (TextView) findViewById(R.id.tv_my_tickets);
        tvMyTickets.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_ticket_title_my_tickets));
        TextView tvChooseTicket = (TextView) findViewById(R.id.tv_title_choose_ticket);
        tvChooseTicket.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_ticket_title_choose_tickets));


        timeHelper = new DateUtil();

        promotionId = getIntent().getIntExtra("promotion_id", 0);
        endDate = getIntent().getStringExtra("end_dt");

        endTime = timeHelper.parseToMillis(endDate, "yyyyMMddHHmmss");


        remainingDayView = (TextView) findViewById(R.id.tv_remaining_day);
        remainingTimeView = (TextView) findViewById(R.id.tv_remaining_time);

        // The chosen value is later sent as join_cnt and shown in the received-tickets toast.
        ticketPool = new ArrayList<>();
        ticketPool.add(1);
        ticketPool.add(2);
        ticketPool.add(3);
        ticketPool.add(5);

        // Must run after ticketPool is filled and before the grid is built, because the column
        // count comes from the ticket count.
        initTickets();


        ticketList = (RecyclerView) findViewById(R.id.list_tickets);
        ticketList.setHasFixedSize(true);
        // One column per ticket, so all four tickets sit in a single row.
        GridLayoutManager ticketListManager = new GridLayoutManager(this.getApplicationContext(), tickets.size());

        ticketList.setLayoutManager(ticketListManager);

        ticketList.setAdapter(new TicketAdapter());

        showResultButton = (Button) findViewById(R.id.btn_show_result);
        showResultButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_ticket_button_show_result));
        // Reveals every ticket: marking each one as opened makes the rebind flip its card, and
        // disabling the button keeps the reveal to one press.
        showResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickGuard.isDoubleClick()) {
                    return;
                }

                for (Map ticket : tickets) {
                    ticket.put("ticket_opened", true);
                }

                ticketList.getAdapter().notifyDataSetChanged();
                showResultButton.setEnabled(false);
            }
        });

        joinCountView = (TextView) findViewById(R.id.tv_join_cnt);


        adList = (RecyclerView) findViewById(R.id.list_ads);
        // Example: a 360dp-wide screen gives 3 columns, so adCount becomes 9.
        int adSpanCount = getSpanCount();
        adCount = adSpanCount * 3;
        GridLayoutManager adListManager = new GridLayoutManager(this.getBaseContext(), adSpanCount);
        adList.setLayoutManager(adListManager);
        adList.setAdapter(new NativeAdAdapter());

        // The progress indicator stays up until the native ad listener reports either loaded ads
        // or an error.
        showProgress();

        setupInterstitialAd();
        loadNativeAds();

        // Fetches the current total at once, so the counter is filled before any ticket is picked.
        new JoinCountTask(getApplicationContext()).execute();
    }

    /**
     * Pulses the join count from 1.5x back to normal size over 500 ms, scaling both axes together;
     * it does nothing if the view is not yet bound.
     */
    private void animateJoinCount() {
        if (joinCountView == null) {
            return;
        }

        ObjectAnimator animX = ObjectAnimator.ofFloat(joinCountView, View.SCALE_X, 1.5f, 1.0f);
        ObjectAnimator animY = ObjectAnimator.ofFloat(joinCountView, View.SCALE_Y, 1.5f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.play(animX).with(animY);
        set.setDuration(500);
        set.setInterpolator(new AccelerateInterpolator());
        set.start();
    }

    /**
     * Deals ticketPool in random order: j fixes the loop at the starting size of 4, and each pass
     * removes a random remaining value, so every value lands in exactly one ticket. Example:
     * removing index 2 from [1, 2, 3, 5] makes a ticket numbered 3 and leaves [1, 2, 5].
     */
    private void initTickets() {
        tickets = new ArrayList();
        for (int i = 0, j = ticketPool.size(); i < j; i++) {
            int pos = new Random().nextInt(ticketPool.size());
            Map ticket = new HashMap();
            ticket.put("ticket_no", ticketPool.remove(pos));
            ticket.put("ticket_opened", false);
            tickets.add(ticket);
        }
    }

    /**
     * Sums join_cnt over every entry of a server response and shows the total in shortened form; a
     * null list leaves the current total on screen. Example: entries holding 120 and 30 show 150.
     */
    private void updateJoinCount(List<Object> dataList) {
        if (dataList == null) {
            return;
        }
        int totalJoinCount = 0;
        for (int i = 0; i < dataList.size(); i++) {
            HashMap data = (HashMap) dataList.get(i);
            totalJoinCount += MapUtil.getInt(data, "join_cnt");
        }

        joinCountView.setText(StringUtil.shortenNumber(totalJoinCount));
        animateJoinCount();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 시간 설정
        long currentTime = timeHelper.getCurrentMillis();
        // Recomputed from the fixed end time on each resume, so the countdown stays correct after
        // a pause; any earlier timer is cancelled before the new one starts.
        remainingMillis = endTime - currentTime;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new RemainingTimer(remainingMillis, 1000);
        countDownTimer.start();

        // Reports a screen view under the class's simple name every time the screen returns to the
        // front.
        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Only a visit in which a ticket was picked reports RESULT_OK to the caller.
        if (ticketSelected) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Loading starts right away so the ad may be ready when a ticket is tapped. Closing the ad
     * triggers the rebind that flips the chosen card, and leaving the app through the ad finishes
     * this screen. Load failures are ignored, so isAdLoaded stays false and the tap path rebinds
     * directly.
     */
    private void setupInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                ticketList.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
                finish();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        if (interstitialAd == null) {
            return;
        }

        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Requests adCount ads for placement index 9, the same index that is reported to
     * AdFailureTracker on error. Both listener paths clear adsLoading and dismiss the progress
     * shown in onCreate. On success the ad grid is refreshed so getItemCount picks up the loaded
     * ads.
     */
    private void loadNativeAds() {
        if (adsLoading) {
            return;
        }

        adsManager = new NativeAdsManager(this, AdIds.placementIds[9], adCount);
        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError adError) {
                AdFailureTracker.recordFailure(9);

                adsLoading = false;
                dismissProgress();
            }

            @Override
            public void onAdsLoaded() {
                adList.getAdapter().notifyDataSetChanged();

                adsLoading = false;
                dismissProgress();
            }
        });
        // Set before loadAds, so a call made while the request is running returns early.
        adsLoading = true;
        adsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        adsManager.disableAutoRefresh();
    }

    /**
     * Example: 1080 px at density 3.0 is 360 dp, which gives 3 columns.
     */
    private int getSpanCount() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // one column per 96dp of screen width
        int spanCount = ((int) (((float) displayMetrics.widthPixels) / density)) / 96;
        return spanCount;
    }


    /**
     * Shows as many cells as the manager has unique ads; the count is zero until loading succeeds.
     */
    public class NativeAdAdapter extends RecyclerView.Adapter {

        class NativeAdViewHolder extends RecyclerView.ViewHolder {
            public View adContainer;
            public ImageView adIcon;
            public TextView adTitle;
            public TextView adButton;
            public LinearLayout adChoicesContainer;

            public NativeAdViewHolder(View adContainerView) {

                super(adContainerView);


                adContainer = adContainerView.findViewById(R.id.layout_ads);
                adIcon = (ImageView) adContainerView.findViewById(R.id.img);
                adTitle = (TextView) adContainerView.findViewById(R.id.tv_title);
                adButton = (TextView) adContainerView.findViewById(R.id.ad_btn);
                adChoicesContainer = (LinearLayout) adContainerView.findViewById(R.id.ad_choice);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAdViewHolder((NativeAdViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createAdViewHolder(parent, viewType);
        }

        public NativeAdViewHolder createAdViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.promotion_adfb_grid, parent, false);
            NativeAdViewHolder adViewHolder = new NativeAdViewHolder(view);

            return adViewHolder;
        }

        /**
         * Each bind takes the manager's next ad rather than one tied to the position, so a rebound
         * cell may show a different ad. Nothing is drawn while the ads are not loaded or when no
         * ad is returned.
         */
        public void bindAdViewHolder(NativeAdViewHolder adViewHolder, int position) {
            if (adsManager == null || !adsManager.isLoaded()) {
                return;
            }

            NativeAd ad = adsManager.nextNativeAd();
            if (ad == null) {
                return;
            }

            NativeAd.downloadAndDisplayImage(ad.getAdIcon(), adViewHolder.adIcon);
            adViewHolder.adTitle.setText(ad.getAdTitle());
            adViewHolder.adButton.setText(ad.getAdCallToAction());

            AdChoicesView adChoicesView = new AdChoicesView(getApplicationContext(), ad, true);
            // Earlier AdChoices views are cleared first because a recycled holder already carries
            // one from a previous bind.
            adViewHolder.adChoicesContainer.removeAllViews();
            adViewHolder.adChoicesContainer.addView(adChoicesView);

            // Only the icon and the call-to-action text are clickable, while the whole container
            // is registered as the ad's view.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adViewHolder.adIcon);
            clickableViews.add(adViewHolder.adButton);
            ad.registerViewForInteraction(adViewHolder.adContainer, clickableViews);
        }

        @Override
        public int getItemCount() {
            int nativeAdCount = 0;
            if (adsManager != null) {
                nativeAdCount = adsManager.getUniqueNativeAdCount();
            }
            return nativeAdCount;
        }
    }


    class TicketAdapter extends RecyclerView.Adapter {


        class TicketViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public ImageView ticketIcon;
            public TextView ticketNoView;
            public View hiddenView;
            public View ticketLayout;
            /**
             * Each holder loads its own pair of flip animators, so cards flipping at the same time
             * do not share animator state.
             */
            AnimatorSet showAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.flip_left_in);
            AnimatorSet hideAnim = (AnimatorSet) AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.flip_left_out);

            public TicketViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.tv_title_ticket);
                titleView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_ticket_title));

                ticketIcon = (ImageView) itemView.findViewById(R.id.img_ticket);
                ticketNoView = (TextView) itemView.findViewById(R.id.ticket_no);
                hiddenView = itemView.findViewById(R.id.hidden);
                ticketLayout = itemView.findViewById(R.id.layout_ticket);

                // A tap is ignored once any ticket is chosen. Otherwise it records the position,
                // then either shows the interstitial, whose close callback rebinds, or rebinds at
                // once; the pick itself is handled in onBindViewHolder.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ClickGuard.isDoubleClick()) {
                            return;
                        }

                        if (ticketSelected) {
                            return;
                        }

                        ticketSelected = true;
                        selectedTicket = getLayoutPosition();

                        if (isAdLoaded()) {
                            interstitialAd.show();
                        } else {
                            notifyDataSetChanged();
                        }

                    }
                });
            }

            /**
             * Plays the hide animation on the card back and the show animation on the ticket face
             * at the same time.
             */
            public void flipCard() {
                hideAnim.setTarget(hiddenView);
                showAnim.setTarget(ticketLayout);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(hideAnim).with(showAnim);

                animatorSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                    }
                });

                animatorSet.start();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            TicketViewHolder ticketHolder = (TicketViewHolder) holder;

            Map ticket = tickets.get(position);
            int ticketNo = MapUtil.getInt(ticket, "ticket_no");

            ticketHolder.ticketNoView.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_title_tickets, ticketNo));


            // The pick flag lets this branch run only once for the chosen ticket, so later
            // rebinds, such as the one after show result, do not repeat the server request.
            if (selectedTicket == position && !MapUtil.getBoolean(ticket, "pick")) {
                ticket.put("pick", true);
                ticketHolder.ticketIcon.setImageResource(R.drawable.clover_96);
                ticketHolder.ticketNoView.setTextColor(0xFF008DCD);
                ticketHolder.flipCard();

                showResultButton.setVisibility(View.VISIBLE);
                showResultButton.setEnabled(true);

                // Started from the bind rather than the tap, so with an interstitial the request
                // waits until the ad is closed.
                new ReceiveTicketTask(getApplicationContext()).execute();

            } else if (MapUtil.getBoolean(ticket, "ticket_opened")) {
                ticketHolder.flipCard();
            }


        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTicketViewHolder(parent, viewType);
        }

        public TicketViewHolder createTicketViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.promotion_coupon_item, parent, false);

            TicketViewHolder holder = new TicketViewHolder(itemView);
            return holder;
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }
    }


    /**
     * Fetches join counts for this user and promotion; joinCounts holds the response between
     * actionTask and actionAfterTask, and a failure leaves the counter unchanged.
     */
    class JoinCountTask extends BaseTaskThread {

        List<Object> joinCounts;

        public JoinCountTask(Context context) {
            super(context);
            addTask(this);
        }


        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", BaseSession.getUserId());
            params.put("promotion_id", promotionId);
            joinCounts = api.getPromotionJoinCounts(params);

        }

        @Override
        protected void actionAfterTask() {
            updateJoinCount(joinCounts);
        }

        @Override
        protected void actionFailTask() {
        }


    }


    /**
     * Reports the chosen ticket to the server. On a non-null reply, a toast names the count, using
     * the singular text only for 1, and the reply is summed into the counter. Example: picking
     * ticket 5 sends join_cnt 5 and shows the plural message.
     */
    class ReceiveTicketTask extends BaseTaskThread {

        List<Object> result;
        int ticketNo;

        public ReceiveTicketTask(Context context) {
            super(context);
            addTask(this);

        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", BaseSession.getUserId());
            params.put("promotion_id", promotionId);


            // Relies on selectedTicket already holding the tapped position, which the click
            // handler sets before the rebind that starts this task.
            Map ticket = tickets.get(selectedTicket);
            ticketNo = MapUtil.getInt(ticket, "ticket_no");
            params.put("join_cnt", ticketNo);
            result = api.addPromotionJoinCount(params);
        }

        @Override
        protected void actionAfterTask() {
            if (result != null) {
                if (ticketNo == 1) {
                    ToastHelper.makeText(context, StringResolver.getInstance().getFormattedString(context, R.string.promotion_ticket_description_received_ticket, ticketNo), Toast.LENGTH_SHORT).show();
                } else {
                    ToastHelper.makeText(context, StringResolver.getInstance().getFormattedString(context, R.string.promotion_ticket_description_received_tickets, ticketNo), Toast.LENGTH_SHORT).show();
                }

                // update join count
                updateJoinCount(result);
            }
        }

        @Override
        protected void actionFailTask() {

        }


    }

    /**
     * Splits each tick's remaining milliseconds into days, hours, minutes and seconds for the two
     * countdown views; onFinish is empty, so the last values shown stay on screen.
     */
    class RemainingTimer extends CountDownTimer {

        final long secondMillis = 1000;
        final long minuteMillis = 60 * secondMillis;
        final long hourMillis = 60 * minuteMillis;
        final long dayMillis = 24 * hourMillis;

        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;


        public RemainingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long time) {
            // Example: 90,061,000 ms is 1 day, leaving 3,661,000, which is 1 hour, leaving 61,000,
            // which is 1 minute and 1 second, shown as "1 day" and "01:01:01".
            days = (int) (time / dayMillis);
            time = time % dayMillis;
            hours = (int) (time / hourMillis);
            time = time % hourMillis;
            minutes = (int) (time / minuteMillis);
            time = time % minuteMillis;
            seconds = (int) (time / secondMillis);

            // Text updates go through runOnUiThread so the views are changed on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remainingDayView.setText(days + (days <= 1 ? " day" : " days"));
                    String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    remainingTimeView.setText(text);
                }
            });
        }
    }


}
