/*
 * Shows two horizontal lists of promotions, the ones the user is enrolled in and the ones still
 * open, plus a horizontal strip of native ads, and sends taps on a promotion to the login,
 * profile, detail, stamp, coupon or reward screens. PromotionLoadTask fills the two shared lists,
 * then refreshes both adapters and shows each section that has items. A tap stores the chosen
 * promotion in selectedPromotion, and the request code of the screen it launches decides in
 * onActivityResult what happens next, so that field must stay set across those round trips. Ended
 * promotions that carry a reward open a dialog that redeems it or opens the in-app screen.
 */
package com.lanvalio.sketch.promotions;

import sketch.core.util.AdFailureTracker;
import sketch.core.util.AdIds;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import app.core.util.ClickGuard;
import com.lanvalio.sketch.lib.utils.DateUtil;
import app.core.util.DialogBuilder;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import app.core.util.StringResolver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import app.core.util.ToastHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.acc.ProfileActivity;
import com.lanvalio.sketch.bill.InAppActivity;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionListActivity extends BaseAppCompatActivity {

	/**
	 * Row count sent as row_unit in both requests; row_start is always 0, so only the first rows
	 * of each list are fetched.
	 */
	private static int pageSize = 24;

	/**
	 * Shared by all instances and created lazily by getSignature; refreshSignature replaces it
	 * with one built from the current time, so Glide keys cached promotion images differently and
	 * loads them again.
	 */
	static StringSignature glideSignature;

	private ArrayList<NativeAd> adList;
	/**
	 * Created in loadAds at the end of onCreate; AdListAdapter reads its item count and ads from
	 * this field.
	 */
	private NativeAdsManager adsManager;
	private RecyclerView adsRecycler;
	private Toolbar toolbar;

	private View myPromotionsLayout;
	private View promotionsLayout;
	private RecyclerView myPromotionsRecycler;
	private RecyclerView promotionsRecycler;
	private View loadingView;

	/**
	 * Both lists are handed to the adapters by reference, so they are cleared and filled in place;
	 * replacing them would leave the adapters showing the old lists.
	 */
	private List<Object> myPromotions;	private List<Object> availablePromotions;
	/**
	 * Set by each promotion tap and read again after the launched screens return; while it is
	 * null, openSelectedPromotion does nothing.
	 */
	private HashMap<String, Object> selectedPromotion;

	/**
	 * Layout position of the last tapped row, -1 before any tap.
	 */
	public int selectedPosition = -1;

	View noConnectionView;
	/**
	 * True from the start of an ad load until it succeeds or fails, so a second loadAds call while
	 * one is running is ignored.
	 */
	private boolean adsLoading;
	private int unusedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotions);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.layout_main_logo).setVisibility(View.GONE);

		getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_list_actionbar_title));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ClickGuard drops a second tap that comes too soon after the first, so one quick
				// double tap cannot pop two screens.
				if (ClickGuard.isDoubleClick()) {
					return;
				}
				onBackPressed();
			}
		});

		myPromotionsLayout = findViewById(R.id.mypromotions_layout);
		promotionsLayout = findViewById(R.id.promotions_layout);

		((TextView)findViewById(R.id.tv_my_promotions)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_title_my_enrolled_promotions));
		((TextView)findViewById(R.id.tv_avail_promotion)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_title_available_promotions));

		myPromotionsRecycler = (RecyclerView) findViewById(R.id.mypromotions);
		promotionsRecycler = (RecyclerView) findViewById(R.id.promotions);
		loadingView = findViewById(R.id.loading_3balls);
		availablePromotions = new ArrayList<>();
		myPromotions = new ArrayList<>();		
		// Each RecyclerView needs its own layout manager; all three lists scroll sideways.
		final LinearLayoutManager myPromotionsLayoutManager = new LinearLayoutManager(getApplicationContext());
		myPromotionsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); 
		myPromotionsRecycler.setLayoutManager(myPromotionsLayoutManager);
		// The second argument marks the list: 0 for enrolled promotions, 1 for available ones; the
		// adapter uses it for row labels and to pick which list a tap indexes.
		myPromotionsRecycler.setAdapter(new PromotionAdapter(myPromotions, 0));
		
		final LinearLayoutManager promotionsLayoutManager = new LinearLayoutManager(getApplicationContext());
		promotionsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); 
		promotionsRecycler.setLayoutManager(promotionsLayoutManager);
		promotionsRecycler.setAdapter(new PromotionAdapter(availablePromotions, 1));
		
		// Starts the first load; the task constructor hides both sections and shows the loading
		// view until a result arrives.
		reloadPromotions();
		
		noConnectionView = findViewById(R.id.no_connection);
		((TextView)findViewById(R.id.tv_check_network)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_check_network));

		Button btnTryAgain = (Button) findViewById(R.id.try_again_btn);
		btnTryAgain.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_try_again));
		btnTryAgain.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (ClickGuard.isDoubleClick()) {
					return;
				}
				// Retrying clears both lists and starts a fresh task, the same path as the first
				// load.
				reloadPromotions();
			}
		});

		adList = new ArrayList<>();
		adsRecycler = (RecyclerView) findViewById(R.id.list_ads);
		final LinearLayoutManager adsLayoutManager = new LinearLayoutManager(getApplicationContext());
		adsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL); 
		adsRecycler.setLayoutManager(adsLayoutManager);
		AdListAdapter adapter = new AdListAdapter();
		adsRecycler.setAdapter(adapter);
		loadAds();
	}

	private void loadAds() {
		if (adsLoading) {
			return;
		}

		// Requests one ad more than computeAdCount gives, so at least one ad is asked for even on
		// screens narrower than 320 dp.
		adsManager = new NativeAdsManager(this, AdIds.placementIds[9], 1 + computeAdCount());
		adsManager.setListener(new NativeAdsManager.Listener() {

			public void onAdsLoaded() {
				// The ad adapter takes its item count from the manager, so this refresh is what
				// makes the loaded ads appear.
				adsRecycler.getAdapter().notifyDataSetChanged();
				adsLoading = false;
			}

			public void onAdError(AdError error) {
				// Records the failure under the same index 9 used to choose the placement id.
				AdFailureTracker.recordFailure(9);
				adsLoading = false;
			}
		});
		adsLoading = true;
		adsManager.loadAds();
		// Auto-refresh is turned off, so the ads shown stay the same while the screen is open.
		adsManager.disableAutoRefresh();
	}

	// One ad per 320dp of screen width
	private int computeAdCount() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Integer division throws away part widths: 1440 px at density 3.5 gives 411 dp and one
		// ad, while 2560 px at density 2 gives 1280 dp and four.
		int widthDp = (int)(dm.widthPixels / dm.density);
		return widthDp / 320;
	}

	private void reloadPromotions() {
		// The lists are emptied before the task starts so its results replace the old rows instead
		// of being appended to them.
		myPromotions.clear();
		availablePromotions.clear();
		(new PromotionLoadTask(getApplicationContext())).execute();
	}

	public static StringSignature getSignature() {
		// Created on first use, so every caller before a refresh gets the same signature.
		if (glideSignature == null) {
			refreshSignature();
		}
		return glideSignature;
	}

	public static void refreshSignature() {
		glideSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));
	}

	protected void onResume() {
		super.onResume();

		// Only shows the no-connection overlay; a successful load in actionAfterTask is what hides
		// it again.
		if (!SysUtil.isNetworkAvailable(getApplicationContext())) {
			noConnectionView.setVisibility(View.VISIBLE);
		}

		// Reports this screen by class name to the analytics tracker inherited from the base
		// activity.
		mTracker.setScreenName(getClass().getSimpleName().toString());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Login screen: after a successful login, a user without an alias is sent to the
			// profile screen first, and otherwise the selected promotion opens straight away.
			case 100: {
				if (resultCode == RESULT_OK) {
					if (BaseSession.getUserAlias().isEmpty()) {
						Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
						profileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(profileIntent, 108);
					} else {
						openSelectedPromotion();
					}
				}
				return;
			}

			// Profile screen: the promotion opens whatever result code comes back;
			// openSelectedPromotion itself returns early if nothing was selected.
			case 108: {
				openSelectedPromotion();
				return;				
			}
			
			// In-app screen: a successful result closes this list as well.
			case 505: {
				if (resultCode == RESULT_OK) {
					finish();
				}
				return;				
			}

			// Stamp or coupon screen: an OK result whose action extra is "purchase" forwards its
			// reward map to the in-app screen; any other OK result reloads both lists so enrolment
			// changes show.
			case 601: {
				if (resultCode == RESULT_OK) {
					if (data != null && "purchase".equals(data.getStringExtra("action"))) {
						openInAppReward((HashMap) data.getSerializableExtra("reward"));
					} else {
						reloadPromotions();
					}
				}
				return;
			}

			// Detail screen: OK means the user chose to go on, which still needs a session first.
			case 602: {
				if (resultCode == RESULT_OK) {
					if (BaseSession.existSession()) {
						openSelectedPromotion();
					} else {
						requireLogin();
					}
				}
				return;
			}

			default: return;
		}
	}

	/**
	 * Both branches route back through onActivityResult: the profile screen returns with 108 and
	 * the login screen with 100, and each of those ends in openSelectedPromotion.
	 */
	private void requireLogin() {

		if (BaseSession.existSession()) {
			if (BaseSession.getUserAlias().isEmpty()) {
				ToastHelper.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_need_username), Toast.LENGTH_LONG).show();
				Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
				profileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(profileIntent, 108);
			} else {
				openSelectedPromotion();
			}
		} else {
			ToastHelper.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_need_login), Toast.LENGTH_LONG).show();
			Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(loginIntent, 100);
		}
	}

	private void openSelectedPromotion() {
		// Each path into this method runs after a tap has set selectedPromotion; the check covers
		// a result arriving with nothing selected.
		if (selectedPromotion == null) {
			return;
		}

		// progress_st 0 is treated as open, matching the adapter, which labels any positive value
		// as ended; for an open promotion type 0 opens the stamp screen, type 1 the coupon screen,
		// and any other type does nothing.
		if (MapUtil.getInt(selectedPromotion, "progress_st") == 0) {

			switch (MapUtil.getInt(selectedPromotion, "promotion_type")) {
				case 0: {
					openStampActivity(selectedPromotion);
					break;
				}
				case 1: {
					openCouponActivity(selectedPromotion);
					break;
				}
			}
		} else if (MapUtil.getIntOrDefault(selectedPromotion, "reward_type", -1) >= 0) {
			showRewardDialog();
		}
	}

	private void openPromotionDetail() {		
		Intent detailIntent = new Intent(getApplicationContext(), PromotionDetailActivity.class);
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The whole promotion map goes along as an extra; the result returns under 602.
		detailIntent.putExtra("promotion", selectedPromotion);
		startActivityForResult(detailIntent, 602);
	}

	private void openInAppReward(HashMap<String, Object> reward) {
		if (reward == null) {
			return;
		}		
		Intent inAppIntent = new Intent(getApplicationContext(), InAppActivity.class);
		inAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Passes the reward map and an is_ads_use flag of false; the result returns under 505, and
		// OK closes this screen.
		inAppIntent.putExtra("is_ads_use", false);
		inAppIntent.putExtra("reward", reward);
		startActivityForResult(inAppIntent, 505);		
	}

	private void openCouponActivity(HashMap<String, Object> promotion) {
		Intent couponIntent = new Intent(getApplicationContext(), PromotionCouponActivity.class);
		couponIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The coupon screen gets only the id and end date, while the stamp screen gets the whole
		// map; both results return under 601.
		couponIntent.putExtra("promotion_id", MapUtil.getInt(promotion, "promotion_id"));
		couponIntent.putExtra("end_dt", MapUtil.getString(promotion, "end_dt"));
		startActivityForResult(couponIntent, 601);
	}

	private void openStampActivity(HashMap<String, Object> promotion) {
		Intent stampIntent = new Intent(getApplicationContext(), PromotionStampActivity.class);
		stampIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		stampIntent.putExtra("promotion", promotion);
		startActivityForResult(stampIntent, 601);
	}

	private void showRewardDialog() {

		final DialogBuilder dialog = new DialogBuilder(this);
		// This image and title are the defaults; reward type 0 and an expired reward both replace
		// them below.
		dialog.setDialogImage(R.drawable.discount_96);
		dialog.setDialogTitle("Congratulations!");

		DateUtil formatter = new DateUtil();
		final String rewardCode = MapUtil.getString(selectedPromotion, "reward_code");
		final int rewardType = MapUtil.getInt(selectedPromotion, "reward_type");
		final String expireDate = MapUtil.getString(selectedPromotion, "expire_dt");
		// The reward stays valid until the end of its expiry day
		long endTime = formatter.parseToMillis(expireDate, "yyyy-MM-dd") + 24 * 60 * 60 * 1000;		
		long curTime = formatter.getCurrentMillis();
		String description = "";

		// Type 0 is a free pass; types 1, 2 and 3 share one discount message with 50, 30 and 20
		// passed in; any other type leaves the message empty.
		switch (rewardType) {
			case 0: {
				dialog.setDialogImage(R.drawable.trophy_96_color);
				description = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_reward_message_won_free_pass, new Object[]{expireDate});
				break;
			}
			case 1: {
				description = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_won_discount_coupon, 50, expireDate);
				break;
			}
			case 2: {
				description = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_won_discount_coupon, 30, expireDate);
				break;
			}
			case 3: {
				description = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_won_discount_coupon, 20, expireDate);
				break;
			}
		}

		// An expired reward swaps the image, title and message and gets no redeem button, so only
		// Close remains.
		if (curTime > endTime) {
			dialog.setDialogImage(R.drawable.crying_96);
			dialog.setDialogTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_reward_message_invalid_reward));
			description = StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_reward_message_expired, new Object[]{expireDate});
		} else {
			dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_redeem_title), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ClickGuard.isDoubleClick()) {
						return;
					}
					// Type 0 opens the redeem link built from reward_code; the other types open
					// the in-app screen with the whole selected promotion as the reward map.
					if (rewardType == 0) {
						openRedeemLink(rewardCode);
					} else {
						openInAppReward(selectedPromotion);
					}
					dialog.dismiss();
				}
			});
		}

		dialog.setDialogMessage(description);

		dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_close), new View.OnClickListener() {

			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void openRedeemLink(String code) {
		// The reward code is appended as the code query parameter of the redeem address.
		Uri redeemUri = Uri.parse("https://play.google.com/redeem?code="+ code);
		Intent redeemIntent = new Intent(Intent.ACTION_VIEW, redeemUri);
		redeemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A chooser lets the user pick which app opens the link.
		startActivity(Intent.createChooser(redeemIntent, StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_choose)));
	}

	/**
	 * Binds one of the two promotion lists; the same class serves both, told apart by viewType.
	 */
	public class PromotionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		List<Object> items;
		/**
		 * Separate from the viewType parameter of onCreateViewHolder, which is RecyclerView's own
		 * and unused here: every row inflates the same layout.
		 */
		int viewType;

		public PromotionAdapter(List<Object> data, int viewType) {
			this.items = data;
			this.viewType = viewType;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			View promotionView = inflater.inflate(R.layout.promotions_item, parent, false);

			RecyclerView.ViewHolder viewHolder = new PromotionViewHolder(promotionView);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

			PromotionViewHolder holder = (PromotionViewHolder) viewHolder;

			// Rows are the HashMaps added by PromotionLoadTask, so the cast holds for every item.
			HashMap<String, Object> promotion = (HashMap<String, Object>) items.get(position);

			// The image path is the image key appended to a fixed CDN folder.
			String imageUrl = "http://cdn.example/images/promotions/" + MapUtil.getString(promotion, "image");			

			Glide.with(getApplicationContext())  
				.load(imageUrl)  
				.signature(getSignature())
				.error(R.drawable.default_icon)  
				.into(holder.promotionImage); 

			holder.stepText.setText(String.valueOf(MapUtil.getInt(promotion, "promotion_id")));

			DateUtil formatter = new DateUtil();
			// Turns yyyyMMddHHmmss timestamps into a short month-and-day form for the period
			// label.
			String startDt = formatter.getDate(MapUtil.getString(promotion, "start_dt"), "yyyyMMddHHmmss", "MMM. dd");
			String endDt = formatter.getDate(MapUtil.getString(promotion, "end_dt"), "yyyyMMddHHmmss", "MMM. dd");

			// Ended promotions: the title comes from reward_type, where a missing key reads -1 and
			// falls to the try-again-next-time text, and the row is greyed out.
			if (MapUtil.getInt(promotion, "progress_st") > 0) {
				
				switch (MapUtil.getIntOrDefault(promotion, "reward_type", -1)) {
					case 0: {
						holder.titleText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_reward_title_won_free_pass));
						break;
					}
					case 1: {
						holder.titleText.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_reward_discount_coupon, new Object[]{"50%"}));
						break;
					}
					case 2: {
						holder.titleText.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_reward_discount_coupon, new Object[]{"30%"}));
						break;
					}
					case 3: {
						holder.titleText.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.promotion_description_reward_discount_coupon, new Object[]{"20%"}));
						break;
					}
					default: {
						holder.titleText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.promotion_description_try_again_next_time));
						break;
					}					
				}
				
				holder.periodText.setText(String.format("%s ~ %s GMT", startDt, endDt));
				holder.promotionImage.setAlpha(0.7f);
				holder.periodText.setTextColor(0xff9a9a9a);
				holder.progressStatusText.setTextColor(0xff9a9a9a);
				holder.progressStatusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ended));
				// Removes the holder's own listener from the status label, so tapping the ended
				// label does nothing.
				holder.progressStatusText.setOnClickListener(null);
				
			} else {
				holder.promotionImage.setAlpha(1f);
				holder.titleText.setText(MapUtil.getString(promotion, "promotion_title"));
				// Enrolled rows show time left; available rows show the start-to-end period with
				// an Enroll label.
				if (viewType == 0) {
					DateUtil df = new DateUtil();
					int days = df.daysUntil(MapUtil.getString(promotion, "end_dt"), "yyyyMMddHHmmss");					
					// One day or less shows Today; five days, for example, shows 5 Days left in
					// the accent colour.
					if (days <= 1) {
						holder.periodText.setText("Today");
					} else {
						holder.periodText.setTextColor(0xffff7c79);
						holder.periodText.setText(days + " Days left");
					}
					holder.progressStatusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_enrolled));
					holder.progressStatusText.setTextColor(0xff008dcd);
					holder.progressStatusText.setOnClickListener(null);
				} else {
					holder.periodText.setText(String.format("%s ~ %s GMT", startDt, endDt));
					holder.progressStatusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_enroll));
					holder.progressStatusText.setTextColor(0xffff7c79);
				}
				holder.stepText.setText(String.valueOf(MapUtil.getInt(promotion, "promotion_id")));
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Listens on three areas of the row: the image area, the bottom area and the status label.
		 */
		public class PromotionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public View promotionLayout;
			public View bottomLayout;
			public ImageView promotionImage;
			public TextView stepText;
			public TextView periodText;
			public TextView titleText;
			public TextView progressStatusText;

			public PromotionViewHolder(View itemView) {
				super(itemView);
				promotionLayout = itemView.findViewById(R.id.layout_promotion);
				bottomLayout = itemView.findViewById(R.id.layout_promotion_bottom);
				stepText = (TextView) itemView.findViewById(R.id.tv_step);
				periodText = (TextView) itemView.findViewById(R.id.tv_period_time);
				titleText = (TextView) itemView.findViewById(R.id.tv_promotion_title);
				promotionImage = (ImageView) itemView.findViewById(R.id.img_promotion);
				progressStatusText = (TextView) itemView.findViewById(R.id.tv_progress_st);
				promotionLayout.setOnClickListener(this);
				bottomLayout.setOnClickListener(this);
				progressStatusText.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				if (ClickGuard.isDoubleClick()) {
					return;
				}

				// The layout position indexes the list that matches viewType, which is the same
				// list this adapter shows.
				selectedPosition = getLayoutPosition();

				if (viewType == 0) {
					selectedPromotion = (HashMap<String, Object>) myPromotions.get(selectedPosition);
				} else {
					selectedPromotion = (HashMap<String, Object>) availablePromotions.get(selectedPosition);
				}

				// The image area and status label open the promotion, asking for login first if
				// there is no session; the bottom area opens the detail screen for open promotions
				// of type 0 or 1, and behaves like the other areas once the promotion has ended.
				switch (view.getId()) {
					case R.id.tv_progress_st: {
						if (BaseSession.existSession()) {
							openSelectedPromotion();
						} else {
							requireLogin();
						}
						break;
					}

					case R.id.layout_promotion: {
						if (BaseSession.existSession()) {
							openSelectedPromotion();
						} else {
							requireLogin();
						}
						break;
					}

					case R.id.layout_promotion_bottom: {
						if (MapUtil.getInt(selectedPromotion, "progress_st") == 0) {
							switch (MapUtil.getInt(selectedPromotion, "promotion_type")) {
								case 0: 
								case 1: {
									openPromotionDetail();
									break;
								}
							}
						} else {
							if (BaseSession.existSession()) {
								openSelectedPromotion();
							} else {
								requireLogin();
							}
						}
						break;
					}

				}
			}
		}
	}


	/**
	 * Shows as many rows as the ads manager holds unique ads, so it stays empty until ads load.
	 */
	public class AdListAdapter extends RecyclerView.Adapter {

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindAdViewHolder((AdViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createAdViewHolder(parent, viewType);
		}

		public AdViewHolder createAdViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View adView = inflater.inflate(R.layout.promotion_list_ad, parent, false);
			return new AdViewHolder(adView);
		}

		public void bindAdViewHolder(AdViewHolder holder, int position) {
			// Rows bound before the ads are loaded stay empty until onAdsLoaded refreshes the
			// list.
			if (adsManager != null && adsManager.isLoaded()) {
				// The position is not used; each bind takes the manager's next ad, so a row may
				// show a different ad when it is bound again.
				NativeAd nativeAd = adsManager.nextNativeAd();
				NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), holder.adIcon);
				holder.adTitle.setText(nativeAd.getAdTitle());
				holder.adButton.setText(nativeAd.getAdCallToAction());
				holder.adMedia.setNativeAd(nativeAd);
				holder.adSocial.setText(nativeAd.getAdSocialContext());

				AdChoicesView adChoicesView = 
					new AdChoicesView(getApplicationContext(), nativeAd, true);
				// Clearing first keeps a recycled row from stacking a second AdChoices view.
				holder.adChoices.removeAllViews();
				holder.adChoices.addView(adChoicesView);

				List<View> clickableViews = new ArrayList<>();
				clickableViews.add(holder.adIcon);
				clickableViews.add(holder.adButton);
				// Only the icon and the call-to-action button are passed as clickable for the ad.
				nativeAd.registerViewForInteraction(holder.adLayout, clickableViews);
			}
		}

		@Override
		public int getItemCount() {
			return adsManager.getUniqueNativeAdCount();
		}

		class AdViewHolder extends RecyclerView.ViewHolder {
			public ImageView adIcon;
			public TextView adTitle;
			public Button adButton;
			public MediaView adMedia;
			public TextView adSocial;
			public TextView sponsoredText;
			public LinearLayout adChoices;
			public View adLayout;

			public AdViewHolder(View adView) {
				super(adView);
				adLayout = adView.findViewById(R.id.ad_layout);
				adIcon = (ImageView) adView.findViewById(R.id.ad_icon);
				adTitle = (TextView) adView.findViewById(R.id.ad_title);
				adButton = (Button) adView.findViewById(R.id.ad_btn);
				adMedia = (MediaView) adView.findViewById(R.id.ad_bg);
				adSocial = (TextView) adView.findViewById(R.id.ad_social);
				adChoices = (LinearLayout) adView.findViewById(R.id.ad_choice);
				sponsoredText = (TextView) adView.findViewById(R.id.tv_sponsored);
				// The sponsored label is always set to this fixed text.
				sponsoredText.setText("Ad");
			}
		}
	}

	/**
	 * Loads both promotion lists: actionTask fetches and filters them, actionAfterTask shows the
	 * result, and actionFailTask shows the no-connection overlay.
	 */
	class PromotionLoadTask extends BaseTaskThread {

		List<Object> results;		

		/**
		 * The constructor changes views, so the task must be created on the main thread. Both
		 * sections stay hidden until actionAfterTask shows the non-empty ones.
		 */
		public PromotionLoadTask(Context context) {
			super(context);
			addTask(this);
			
			myPromotionsLayout.setVisibility(View.GONE);
			promotionsLayout.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void actionTask() throws Exception {

			// Asks first for the user's promotions, then for open promotions with progress_st 0,
			// each limited to pageSize rows from row 0.
			HttpReqReceiver api = new HttpReqReceiver();

			HashMap<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put("user_id", BaseSession.getUserId());
			requestParams.put("row_start", 0);
			requestParams.put("row_unit", pageSize);
			results = api.getMyPromotions(requestParams);
			// The enrolled list must be filled before the loop below, which checks against it.
			myPromotions.addAll(results);			

			// Reusing the map after clearing it means user_id is not sent with the second request.
			requestParams.clear();
			requestParams.put("progress_st", 0);
			requestParams.put("row_start", 0);
			requestParams.put("row_unit", pageSize);
			results = api.getPromotions(requestParams);			
			// Only promotions the user has not enrolled in yet are listed as available
			for (Object promotion : results) {

				int promotionId = MapUtil.getInt((HashMap<String,Object>) promotion, "promotion_id");
				boolean isEnrolled = false;

				// Stops at the first match: with enrolled ids 3 and 7 and fetched ids 3, 5 and 7,
				// only 5 is added.
				for (int i = 0; i < myPromotions.size() && !isEnrolled; i++) {
					if (promotionId == MapUtil.getInt((HashMap<String,Object>)myPromotions.get(i), "promotion_id")) {
						isEnrolled = true;
					}
				}

				if (!isEnrolled) {
					availablePromotions.add(promotion);
				}
			}
		}

		@Override
		protected void actionAfterTask() {
			// A finished load means the network worked, so the overlay is hidden.
			noConnectionView.setVisibility(View.GONE);

			// With nothing in either list the screen shows a short message and closes.
			if (myPromotions.size() <= 0 && availablePromotions.size() <= 0) {
				ToastHelper.makeText(context, StringResolver.getInstance().getString(context, R.string.promotion_description_no_promotion), Toast.LENGTH_SHORT).show();
				PromotionListActivity.this.finish();
			}
			
			if (myPromotions.size() > 0) {
				myPromotionsLayout.setVisibility(View.VISIBLE);
			}
			
			if (availablePromotions.size() > 0) {
				promotionsLayout.setVisibility(View.VISIBLE);
			}
			
			// Both adapters are refreshed only after the lists have been filled.
			myPromotionsRecycler.getAdapter().notifyDataSetChanged();			
			promotionsRecycler.getAdapter().notifyDataSetChanged();
			loadingView.setVisibility(View.GONE);
		}

		@Override
		protected void actionFailTask() {
			// Both sections stay hidden from the constructor, so only the overlay and its retry
			// button remain.
			noConnectionView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}
}
