/*
 * Shows one promotion, passed in as a serialized map in the promotion extra, with its period, a
 * description chosen by promotion_type, a banner image and a list of rewards fetched from the
 * server. Each reward either fills the first-reward title or becomes a RewardView row with a
 * discount label. Enroll returns RESULT_OK to the caller and closes the screen, while try again
 * repeats the reward and image loading.
 */
package com.lanvalio.sketch.promotions;

import com.lanvalio.sketch.lib.base.BaseTaskThread;
import app.core.util.ClickGuard;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import app.core.util.StringResolver;
import com.lanvalio.sketch.lib.utils.MapUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class PromotionDetailActivity extends BaseAppCompatActivity implements View.OnClickListener {


    private Toolbar toolbar;
    private ImageView promotionImage;
    private TextView periodView;
    private View firstRewardLayout;
    private TextView firstRewardTitle;
    private TextView descView;
    private LinearLayout rewardsLayout;
    private View loadingView;
    /**
     * Supplied by the caller; onCreate, addReward, loadPromotionImage and the reward request all
     * read it, so it must be set before loadRewards runs.
     */
    HashMap<String, Object> promotion;
    private DateUtil timeHelper;
    View noConnectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeHelper = new DateUtil();

        setContentView(R.layout.promotions_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Promotion Details");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickGuard.isDoubleClick()) {
                    return;
                }
                onBackPressed();
            }
        });

        promotionImage = (ImageView) findViewById(R.id.promotion_img);
        rewardsLayout = (LinearLayout) findViewById(R.id.layout_rewards);
        loadingView = findViewById(R.id.loading_3balls);
        firstRewardTitle = (TextView) findViewById(R.id.tv_reward_1st_title);


        promotion = (HashMap) getIntent().getSerializableExtra("promotion");

        noConnectionView = findViewById(R.id.no_connection);

        TextView tvCheckNetwork = (TextView) findViewById(R.id.tv_check_network);
        tvCheckNetwork.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_check_network));

        Button tryAgainBtn = (Button) findViewById(R.id.try_again_btn);
        tryAgainBtn.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_try_again));
        tryAgainBtn.setOnClickListener(this);


        Button enrollBtn = (Button) findViewById(R.id.btn_enroll);
        enrollBtn.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_enroll));
        enrollBtn.setOnClickListener(this);

        TextView tvRewardDetail = (TextView) findViewById(R.id.tv_title_reward_detail);
        tvRewardDetail.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_reward_details));

        TextView tvDiscountCoupons = (TextView) findViewById(R.id.tv_title_discount_coupons);
        tvDiscountCoupons.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_title_discount_coupons));


        TextView tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDescription.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_description));


        TextView tvEarlyEnd = (TextView) findViewById(R.id.tv_early_end);
        tvEarlyEnd.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_description_early_end));

        firstRewardLayout = findViewById(R.id.layout_reward_1st);

        descView = (TextView) findViewById(R.id.tv_promotion_desc);


        String startDate = MapUtil.getString(promotion, "start_dt");
        String endDate = MapUtil.getString(promotion, "end_dt");

        // Both dates arrive as yyyyMMddHHmmss and are shown as an abbreviated month plus day.
        startDate = timeHelper.getDate(startDate, "yyyyMMddHHmmss", "MMM. dd");
        endDate = timeHelper.getDate(endDate, "yyyyMMddHHmmss", "MMM. dd");

        periodView = (TextView) findViewById(R.id.tv_period);

        periodView.setText(String.format("%s ~ %s GMT", startDate, endDate));

        int promotionType = MapUtil.getInt(promotion, "promotion_type");

        // Type 0 hides the first-reward block and uses the check-in text, and type 1 uses the
        // ticket text; any other value keeps the layout's default description.
        switch (promotionType) {
            case 0:
                firstRewardLayout.setVisibility(View.GONE);
                descView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_description_check_in));
                break;

            case 1:
                descView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_description_tickets));
                break;
        }

        loadRewards();
    }


    /**
     * Also called by try again, which reloads the image along with the rewards.
     */
    private void loadRewards() {
        new RewardLoadTask(getApplicationContext()).execute();

        loadPromotionImage();
    }

    /**
     * Type-0 promotions count days and all others count available items. Example: a count of 7
     * reads "7 days" for promotion_type 0 and "7 available" otherwise. reward_type 0 only sets the
     * first-reward title; any other type appends a new row labelled by getDiscountLabel.
     */
    private void addReward(HashMap<String, Object> data) {
        int rewardType = MapUtil.getInt(data, "reward_type");
        String optionalType = MapUtil.getInt(promotion, "promotion_type") == 0 ? " days" : " available";
        String days_or_count = MapUtil.getInt(data, "count") + optionalType;

        if (rewardType == 0) {
            firstRewardTitle.setText(days_or_count);
        } else {
            String discountRatio = getDiscountLabel(MapUtil.getInt(data, "reward_type"));

            RewardView rewardView = createRewardView();
            rewardView.setTexts(days_or_count, discountRatio);
            rewardsLayout.addView(rewardView);
        }
    }

    private RewardView createRewardView() {
        RewardView rewardView = new RewardView(getApplicationContext());
        // Zero width with weight 1 leaves sizing to LinearLayout weights, so the rows added by
        // addReward get equal shares of rewardsLayout's width.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        layoutParams.gravity = Gravity.CENTER;
        rewardView.setLayoutParams(layoutParams);
        return rewardView;
    }


    private void loadPromotionImage() {
        String imageName = MapUtil.getString(promotion, "image");
        String imageURL = "http://cdn.example/images/promotions/" + imageName;


        // Glide mixes the signature from PromotionListActivity into its cache key, and a failed
        // load shows default_icon instead.
        Glide.with(getApplicationContext())
                .load(imageURL)
                .signature(PromotionListActivity.getSignature())
                .error(R.drawable.default_icon)
                .into(promotionImage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(getClass().getSimpleName().toString());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Enroll hands RESULT_OK back to the caller before finishing; try again reruns loadRewards.
     */
    @Override
    public void onClick(View view) {
        if (ClickGuard.isDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.try_again_btn:
                loadRewards();
                break;
            case R.id.btn_enroll:
                setResult(Activity.RESULT_OK);
                finish();
        }
    }

    /**
     * Maps reward_type to a label: 1 gives 50%, 2 gives 30% and 3 gives 20%, and every other value
     * yields FREE.
     */
    public static String getDiscountLabel(int rewardType) {
        switch (rewardType) {
            case 1:
                return "50%";

            case 2:
                return "30%";

            case 3:
                return "20%";
        }
        return "FREE";
    }


    /**
     * Shows the loading indicator as soon as it is constructed. Success hides the no-connection
     * view and adds one reward per entry in server order, while failure shows the no-connection
     * view; both paths hide the loading indicator.
     */
    class RewardLoadTask extends BaseTaskThread {

        List<Object> rewards;

        public RewardLoadTask(Context context) {
            super(context);
            addTask(this);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void actionTask() throws Exception {
            HttpReqReceiver api = new HttpReqReceiver();
            HashMap<String, Object> params = new HashMap<>();
            params.put("promotion_id", MapUtil.getInt(promotion, "promotion_id"));
            rewards = api.getPromotionRewards(params);
        }

        @Override
        protected void actionAfterTask() {
            noConnectionView.setVisibility(View.GONE);

            if (rewards != null) {
                for (int i = 0; i < rewards.size(); i++) {
                    HashMap<String, Object> rewardData = (HashMap<String, Object>) rewards.get(i);
                    addReward(rewardData);
                }
            }

            loadingView.setVisibility(View.GONE);
        }

        @Override
        protected void actionFailTask() {
            noConnectionView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * One reward row inflated from promotion_reward_item; setTexts fills the count text and the
     * discount label, and the icon keeps whatever the layout gives it.
     */
    public class RewardView extends LinearLayout {

        Context context;
        ImageView iconView;
        TextView titleView;
        TextView discountView;

        public RewardView(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            this.context = context;

            LayoutUtil.inflate(context, this, R.layout.promotion_reward_item);

            iconView = (ImageView) findViewById(R.id.img_reward_icon);
            titleView = (TextView) findViewById(R.id.tv_reward_title);
            discountView = (TextView) findViewById(R.id.tv_discount);
        }

        public void setTexts(String days_or_count, String discountRatio) {
            titleView.setText(days_or_count);
            discountView.setText(discountRatio);
        }
    }
}
