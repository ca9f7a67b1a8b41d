/*
 * Subclasses set the list adapter and fill items; this base wires the shared layout, reads show
 * type and target user from the intent, and turns outside events into hooks. A permission answer
 * becomes onResultReceived, onPermissionDenied or onPermissionPermanentlyDenied, a finished login
 * becomes onRequestAction, and each load step becomes onLoadStateChanged after an optional ad
 * insert. items holds both data maps carrying shared_id and NativeAd objects, so code reading it
 * must tell them apart. finish reports RESULT_OK only when isDataChanged has been set.
 */
package com.lanvalio.sketch.shared;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.bill.PurchaseManager;
import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.common.ListPager;
import app.core.util.ToastHelper;

/**
 * Base of the lists of shared blocks and more blocks: the screen (sort tabs, list, loading, no-data and
 * no-network states), paging state, search state, the storage-permission gate and the login gate of actions,
 * and native ads placed among the rows. show_type 0/3 public, 1 own, 2 the user of user_id/user_alias.
 */
public abstract class SharedCollectionListActivity extends BaseAppCompatActivity implements View.OnClickListener {
	/**
	 * The same permission is checked, requested and tested for rationale.
	 */
	private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	protected List<Object> items = new ArrayList<>();
	protected int loadedCount, showType, sortType, targetUserId, adPosition, lastAddedCount;
	public String searchQuery;
	public int searchType, permissionRequest, rowUnit = 20;
	protected String targetUserAlias;
	public boolean isLoading;
	protected boolean isDataChanged;
	protected ListPager listPager;
	protected SwipeRefreshLayout swipeRefreshLayout;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected EndlessRecyclerViewScrollListener scrollListener;
	protected SearchView searchView;
	protected Snackbar snackbar;
	protected LottieAnimationView loadingAnimationView;
	protected ImageView noDataImageView;
	protected TextView noDataMessageView;
	protected View noNetworkLayout, sortLayout, loadingLayout, noDataLayout, listLayout, loadMoreLayout;
	private final List<NativeAd> readyAds = new ArrayList<>();
	/**
	 * Request code held while the login screen is open, then replayed once login succeeds.
	 */
	private int pendingAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_collection_list);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// A missing show_type falls back to 0, the public list.
		showType = getIntent().getIntExtra("show_type", 0);
		targetUserId = getIntent().getIntExtra("user_id", 0);
		targetUserAlias = getIntent().getStringExtra("user_alias");
		// The pager is built from whether a purchase exists; when it reports disabled, no ad is
		// requested below.
		listPager = new ListPager(new PurchaseManager(this).hasPurchase());
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		recyclerView = (RecyclerView) findViewById(R.id.list);
		recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
		loadingAnimationView = (LottieAnimationView) findViewById(R.id.aniview_loading);
		noDataImageView = (ImageView) findViewById(R.id.img_no_data);
		noDataMessageView = (TextView) findViewById(R.id.tv_no_data);
		noNetworkLayout = findViewById(R.id.layout_no_network);
		sortLayout = findViewById(R.id.layout_sort);
		loadingLayout = findViewById(R.id.layout_loading);
		noDataLayout = findViewById(R.id.layout_no_data);
		listLayout = findViewById(R.id.layout_list);
		loadMoreLayout = findViewById(R.id.layout_load_more);
		// These five views share onClick, which is empty here and left to subclasses.
		for (int id : new int[]{R.id.fab, R.id.layout_recent_btn, R.id.layout_down_btn, R.id.layout_like_btn, R.id.try_again_btn}) {
			findViewById(id).setOnClickListener(this);
		}
		if (!listPager.isDisabled()) {
			// One ad is requested per onCreate; a failed load leaves readyAds empty, and loadAds
			// then only shows the rows.
			final NativeAd ad = new NativeAd(this, "shared_collection_list");
			ad.setAdListener(new AdListener() {
				@Override
				public void onError(Ad a, AdError adError) {
				}

				@Override
				public void onAdLoaded(Ad a) {
					readyAds.add(ad);
				}
			});
			ad.loadAd();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shared_collection_list_menu, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
	}

	/** Places a loaded ad at the position (when there is one), then shows the rows: mode 0 a fresh list, 1 an added page. */
	public void loadAds(int position, int mode) {
		// The ad is placed only if one is ready and position is at most items.size(); remove(0)
		// consumes it, so with 20 rows and position 10 the ad becomes item 10 and later rows shift
		// down by one.
		if (!readyAds.isEmpty() && position <= items.size()) items.add(position, readyAds.remove(0));
		// Only a fresh list hides the loading layout; an added page leaves it, and the mode goes
		// on to the hook unchanged.
		if (mode == 0) loadingLayout.setVisibility(View.GONE);
		onLoadStateChanged(mode);
	}

	public void showLoadedItems() {
		loadingLayout.setVisibility(View.GONE);
		onLoadStateChanged(0);
	}

	public void resetViews() {
		items.clear();
		// Counters go back to zero with the list; the adapter must already be set or getAdapter
		// returns null.
		loadedCount = adPosition = 0;
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	public void updateSortTabs() {
		int[] tabs = {R.id.layout_recent_btn, R.id.layout_down_btn, R.id.layout_like_btn};
		// sortType 0, 1 and 2 match the recent, download and like tabs in that order; the chosen
		// tab gets the primary color and the others grey.
		for (int i = 0; i < tabs.length; i++) {
			((TextView) findViewById(tabs[i])).setTextColor(getResources().getColor(i == sortType ? R.color.color_primary : R.color.grey));
		}
	}

	public void setContentVisibility(int visibility) {
		swipeRefreshLayout.setVisibility(visibility);
	}

	/** A tag search ("#tag") sends the tag without its "#"; a text search the trimmed text. */
	public String normalizeQuery(String query) {
		String q = query.trim();
		// "  #ui " and "# ui" both become "ui", while "hello" stays "hello".
		return q.startsWith("#") ? q.substring(1).trim() : q;
	}

	public boolean containsSharedId(List<Object> list, int sharedId) {
		for (Object o : list) {
			// Only map rows are checked, so ad objects in the list never match.
			if (o instanceof HashMap && MapUtil.getInt((HashMap<String, Object>) o, "shared_id") == sharedId) return true;
		}
		return false;
	}

	/** True when the storage permission is held; otherwise asks for it and answers through the hooks with the code. */
	public boolean canStartActivity(int requestCode) {
		if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) return true;
		// The code is stored and also passed to requestPermissions, so it returns in
		// onRequestPermissionsResult.
		permissionRequest = requestCode;
		ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, requestCode);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults, as when the request is cancelled, also falls through to the
		// rationale test; a false rationale after a denial means the user chose not to be asked
		// again.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onResultReceived(requestCode);
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) onPermissionDenied();
		else onPermissionPermanentlyDenied();
	}

	/** Actions of a signed-in user: without a session the login screen comes first, then the action. */
	public void requestAction(int requestCode) {
		if (BaseSession.existSession()) {
			// An empty from marks an action run directly, and "login" marks one run after signing
			// in.
			onRequestAction(requestCode, "");
		} else {
			pendingAction = requestCode;
			startActivityForResult(new Intent(this, LoginActivity.class), 100);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login drops the pending action.
		if (requestCode == 100 && resultCode == RESULT_OK) onRequestAction(pendingAction, "login");
	}

	/**
	 * The signed-in user's bookmarks of the kind (4 blocks, 5 more blocks) in a dialog; a choice opens its detail with
	 * request 466 or 467.
	 */
	public void openBookmarks(final int type) {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("login_id", BaseSession.getLoginId());
		BaseTaskThread task = new BaseTaskThread(this) {
			private List<Object> rows;

			@Override
			protected void actionTask() throws Exception {
				// Type 4 asks for block bookmarks and every other value for more blocks.
				rows = new HttpReqReceiver().getCollectionBookmarks(type == 4 ? "Blocks" : "MoreBlocks", map);
			}

			@Override
			protected void actionAfterTask() {
				if (rows.isEmpty()) {
					ToastHelper.makeText(context, getString(R.string.shared_collection_message_no_bookmarks), 0).show();
					return;
				}
				String[] names = new String[rows.size()];
				// Each dialog item is the row's block_name, in the order the server returned.
				for (int i = 0; i < names.length; i++) names[i] = MapUtil.getString((Map<String, Object>) rows.get(i), "block_name");
				new AlertDialog.Builder(context).setTitle(R.string.shared_collection_word_bookmark).setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, type == 4 ? SharedBlocksDetailActivity.class : SharedMoreBlocksDetailActivity.class);
						intent.putExtra("shared_id", MapUtil.getInt((Map<String, Object>) rows.get(which), "shared_id"));
						// The detail screen gets the chosen row's shared_id; 466 marks blocks and
						// 467 more blocks.
						startActivityForResult(intent, type == 4 ? 466 : 467);
					}
				}).show();
			}

			@Override
			protected void actionFailTask() {
			}
		};
		// The task is registered with the activity before it starts running.
		addTask(task);
		task.execute();
	}

	public void showSettingsSnackbar() {
		// Builds an indefinite snackbar on the root layout and keeps it in snackbar.
		snackbar = Snackbar.make(findViewById(R.id.layout_root), R.string.shared_collection_message_permission, Snackbar.LENGTH_INDEFINITE);
	}

	public void bindAdView(NativeAd ad, AdViewHolder holder) {
		// Only the advertiser name is bound into the ad row.
		holder.titleView.setText(ad.getAdvertiserName());
	}

	@Override
	public void finish() {
		// The calling screen gets RESULT_OK with the starting intent when data changed; otherwise
		// any result set earlier is left as it is.
		if (isDataChanged) setResult(RESULT_OK, getIntent());
		super.finish();
	}

	/**
	 * Called with the request code once the storage permission is granted; empty unless a subclass
	 * overrides it.
	 */
	public void onResultReceived(int requestCode) {
	}

	/**
	 * Receives mode 0 for a fresh list and 1 for an added page, after any ad insert.
	 */
	public abstract void onLoadStateChanged(int state);

	/**
	 * Runs a signed-in action; from tells a direct call from one made after login.
	 */
	public abstract void onRequestAction(int requestCode, String from);

	public abstract void onPermissionDenied();

	public abstract void onPermissionPermanentlyDenied();

	public abstract void openAppSettings(int requestCode);

	/**
	 * Inner class, so each holder keeps a reference to its activity.
	 */
	public class AdViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;

		public AdViewHolder(View itemView) {
			super(itemView);
			// The ad row layout must contain tv_ad_title, the one view bindAdView fills.
			titleView = (TextView) itemView.findViewById(R.id.tv_ad_title);
		}
	}
}
