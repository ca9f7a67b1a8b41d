/*
 * Shows a grid of shared projects: favorite, recent or the user's own, picked by the
 * "project_type" extra and loaded from the server through HttpReqReceiver one page at a time.
 * onPostCreate sizes a page from the screen and starts the first LoadSharedProjectThread, and
 * scrolling near the end starts more; each page asks from currentUnitCount and appends only ids
 * not yet in arrProject. Pull-to-refresh bumps refreshCount, clears the list and reloads from row
 * zero with InitSharedProjectThread, so any page still in flight from before is dropped. Projects
 * whose id is in BadgeManager's notify map get an "on_noti" flag, which the adapter shows as a
 * badge.
 */
package com.lanvalio.sketch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.manager.BadgeManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowAllSharedProjectActivity extends BaseAppCompatActivity {

	private Toolbar toolbar;
	
	public static final int SHOW_PROJECT_TYPE_FAVORITE = 0;
	public static final int SHOW_PROJECT_TYPE_RECENT = 1;
	public static final int SHOW_PROJECT_TYPE_MYSHARED = 2;

	/**
	 * Any extra value other than FAVORITE or RECENT falls into the my-shared branch, both for the
	 * title and for the request, which then also sends the user id.
	 */
	private  int mProjectType = SHOW_PROJECT_TYPE_FAVORITE;  // default

	private RecyclerView list;
	private GridLayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefreshLayout;

	EndlessRecyclerViewScrollListener scrollListener;
	
	/**
	 * Row offset sent as row_start by the next page load; it counts distinct projects kept, not
	 * rows the server returned.
	 */
	private int currentUnitCount = 0;
	/**
	 * Page size sent as row_unit; it is set in onPostCreate before the first load is started.
	 */
	private int reqCount = 0;
	/** Counts the refreshes: a page that was asked for before the latest refresh is dropped. */
	private int refreshCount = 0;
	private final int visibleThreshold = 5;
	
	/**
	 * The adapter keeps this same list object, so every change made here must be followed by a
	 * notify call on the adapter.
	 */
	private List<Object> arrProject = new ArrayList<Object>();

	/**
	 * Part of Glide's cache key for the project icons; a new value makes Glide fetch the icons
	 * again instead of reusing cached ones.
	 */
	StringSignature signature;



	public ShowAllSharedProjectActivity() {

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_all_project);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		mProjectType = getIntent().getIntExtra("project_type", SHOW_PROJECT_TYPE_FAVORITE);

		if (mProjectType == SHOW_PROJECT_TYPE_FAVORITE) {
			getSupportActionBar().setTitle(getString(R.string.title_favorite_share_project));
		}
		else if (mProjectType == SHOW_PROJECT_TYPE_RECENT) {
			getSupportActionBar().setTitle(getString(R.string.title_recent_share_project));
		}
		else
		{
			getSupportActionBar().setTitle(getString(R.string.title_my_share_project));

		}
		// SwipeRefreshLayout
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);


		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
		swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshProjectData();
			}
		});

		list = (RecyclerView) findViewById(R.id.list);

		// Column count comes from the screen width in dp; see getSpanCount.
		layoutManager = new GridLayoutManager(getBaseContext(), getSpanCount());
		list.setLayoutManager(layoutManager);

		list.setAdapter(new SharedListAdapter(arrProject));

		
		scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

				// Each call starts a page load from the current offset; the listener's page and
				// item counts are not used.
				new LoadSharedProjectThread(context).execute();
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);


				// Pull-to-refresh works only while the first item is fully visible; any other
				// position, including NO_POSITION on an empty list, turns the gesture off so it
				// does not fire mid-list.
				if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
					swipeRefreshLayout.setEnabled(true);
				}
				else {
					swipeRefreshLayout.setEnabled(false);
				}
			}
		};
		list.addOnScrollListener(scrollListener);

	}
	
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Loads enough items for two screens plus a margin: a 360x640 dp screen gives 3 columns
		// and 3 rows, so 3 * (3 * 2 + 5) = 33 items per request.
		this.reqCount = getSpanCount() * (getRowCount() * 2  + visibleThreshold);

		updateSignature();
		// The first load uses the paging thread with offset 0 and refreshCount 0, so it is not
		// dropped unless a refresh starts before it returns.
		new LoadSharedProjectThread(context).execute();
	}


	private void updateSignature() {

		signature = new StringSignature(String.valueOf(System.currentTimeMillis()));
	}
	
	private void refreshProjectData() {
		// Steps run in this order: reset the offset, invalidate in-flight pages, empty the grid,
		// and restart the scroll listener's counting so onLoadMore can fire again for the new
		// list.
		currentUnitCount = 0;
		refreshCount++;
		arrProject.clear();
		list.getAdapter().notifyDataSetChanged();
		scrollListener.resetState();

		// A new signature makes the reloaded rows fetch fresh icons instead of showing cached
		// ones.
		updateSignature();
		new InitSharedProjectThread(context).execute();
	}
	
	class InitSharedProjectThread extends BaseTaskThread {
		
		List<Object> result;

		public InitSharedProjectThread(Context context) {
			super(context);
		}

		@Override
		protected void actionTask() throws Exception {
			HttpReqReceiver req = new HttpReqReceiver();
					
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("row_start", 0);
			// The refresh always asks for the first page, whatever the offset was before.
			param.put("row_unit", ShowAllSharedProjectActivity.this.reqCount);

			if (mProjectType == SHOW_PROJECT_TYPE_FAVORITE)
			{
				result = req.reqFavoriteSharedProject(param);
			}
			else if (mProjectType == SHOW_PROJECT_TYPE_RECENT)
			{
				result = req.reqRecentSharedProject(param);
			}
			else {
				param.put("user_id", BaseSession.getUserId());
				result = req.reqMySharedProject(param);
			}

		}

		@Override
		protected void actionAfterTask() {

			// The spinner is stopped before the result is checked, so it also stops when the
			// result is empty.
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			
			if (result != null && result.size() > 0) {
				arrProject.addAll(result);

				HashMap<String, Object> notifyMap = new BadgeManager(context).getNotifyMap();

				// The whole list is scanned, not just the new rows; right after a refresh, that
				// list holds only this result.
				for (int i = 0; i < arrProject.size(); i++) {
		    		
					HashMap<String, Object> projData = (HashMap<String, Object>)arrProject.get(i);
					int id = MapUtil.getInt(projData, "shared_id");
					
					if (notifyMap.containsKey(String.valueOf(id))) {
						projData.put("on_noti", "Y");
					}

				}
				
				list.getAdapter().notifyDataSetChanged();
				
				// The next page starts after the rows just loaded; an empty or null result leaves
				// the offset at 0.
				currentUnitCount = arrProject.size();
				
			}
		}

		@Override
		protected void actionFailTask() {
			Toast.makeText(context, getString(R.string.err_failure_loading_data), Toast.LENGTH_SHORT).show();

			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}

	}
	
	class LoadSharedProjectThread extends BaseTaskThread {
			
		List<Object> result;
		/**
		 * Initialized when the task is built on the UI thread, so it records which refresh this
		 * page belongs to.
		 */
		int refresh = refreshCount;
		
		public LoadSharedProjectThread(Context context) {
			super(context);
		}

		@Override
		protected void actionTask() throws Exception {
			HttpReqReceiver req = new HttpReqReceiver();
					
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("row_start", currentUnitCount);
			param.put("row_unit", ShowAllSharedProjectActivity.this.reqCount);
			if (mProjectType == SHOW_PROJECT_TYPE_FAVORITE)
			{
				result = req.reqFavoriteSharedProject(param);
			}
			else if (mProjectType == SHOW_PROJECT_TYPE_RECENT)
			{
				result = req.reqRecentSharedProject(param);
			}
			else
			{
				param.put("user_id", BaseSession.getUserId());
				result = req.reqMySharedProject(param);
			}

		}

		@Override
		protected void actionAfterTask() {
			
			// A page is dropped if a refresh happened after it was requested, so old rows never
			// mix into the new list.
			if (result != null && result.size() > 0 && refresh == refreshCount) {
				
				int count = 0;
				HashMap<String, Object> notifyMap = new BadgeManager(context).getNotifyMap();
				
				for (int i = 0; i < result.size(); i++) {
					HashMap<String, Object> projData = (HashMap<String, Object>)result.get(i);
					int id = MapUtil.getInt(projData, "shared_id");
					
					// Rows whose shared_id is already shown are skipped; pages can overlap when
					// the server's list shifts between requests.
					if (!isExistSharedId(arrProject, id)) {
						arrProject.add(projData);
						
						if (notifyMap.containsKey(String.valueOf(id))) {
							projData.put("on_noti", "Y");
						}
						// Each kept row is announced on its own so the grid animates appends
						// without rebinding the existing items.
						list.getAdapter().notifyItemInserted(arrProject.size() - 1);
						count++;
					}
				}
				
				// Moves the offset by rows kept, not rows received: 33 rows with 2 duplicates add
				// 31 to the offset.
				currentUnitCount += count;
				
			}
		}

		@Override
		protected void actionFailTask() {
			Toast.makeText(context, getString(R.string.err_failure_loading_data), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public class SharedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public List<Object> mDataSet;
	    public int selectedIndex = -1;

		public SharedListAdapter(List<Object> dataSet) {
	        mDataSet = dataSet;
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
						// The position is read at click time so the right row is opened even after
						// inserts have shifted the grid.
						selectedIndex = getLayoutPosition();

						int sharedId = MapUtil.getInt((HashMap<String, Object>)mDataSet.get(selectedIndex), "shared_id");
						startSharedProjectDetailActivity(sharedId);
					}
				});
	        }


	    }
	    
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_project_list_all_item, parent, false);
	        return new ProjectViewHolder(v);
	    }

	    @SuppressWarnings("unchecked")
		@Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	    	
	        ProjectViewHolder holder = (ProjectViewHolder) viewHolder;
	        
	    	HashMap<String, Object> projData = (HashMap<String, Object>)mDataSet.get(position);
	    	int id = MapUtil.getInt(projData, "shared_id");
	    	// Icons are grouped by the last decimal digit of the id: id 1234 goes under
	    	// /4/1234/icon.png.
	    	String imgUrl = "http://www.sketchshare.example/shared/" + (id % 10) + "/" + id + "/icon.png";

			// If the icon cannot be loaded, the default icon is shown in its place.
			Glide.with(context).load(imgUrl).signature(signature).error(R.drawable.default_icon).into(holder.img);

	    	holder.tvTitle.setText(MapUtil.getString(projData, "title"));
	    	holder.tvCntLikes.setText(String.valueOf(MapUtil.getInt(projData, "like_counts")));
	    	holder.tvCntComments.setText(String.valueOf(MapUtil.getInt(projData, "comment_counts")));
			if ("Y".equals(MapUtil.getString(projData, "on_noti"))) {
				holder.tvBadge.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the badge's space, so recycled cells keep the
				// same layout.
				holder.tvBadge.setVisibility(View.INVISIBLE);
			}


		}
	    
	    @Override
	    public int getItemCount() {
	    	return mDataSet.size();
	    }


	}
	
	private boolean isExistSharedId(List<Object> list, int sharedId) {
		
		// Linear scan keyed on shared_id; each appended page therefore costs page size times list
		// size comparisons.
		for (int i = 0; i < list.size(); i++) {
			if (sharedId == MapUtil.getInt((HashMap<String, Object>)list.get(i), "shared_id")) {
				return true;
			}
		}
		
		return false;
	}
	
	private int getSpanCount() {

		float dispWidth = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
		// The cast binds to dispWidth before the division, so this is integer division: 1080 px at
		// density 3 gives 360 dp and 360 / 96 = 3 columns.
		return (int) dispWidth / 96;  // view-width 96dp
	}

	private int getRowCount(){
		float dispHeight = getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density;
		// Same integer division on height: 1920 px at density 3 gives 640 dp and 640 / 180 = 3
		// rows.
		return (int) dispHeight / 180;
	}
	
	private void startSharedProjectDetailActivity(int sharedId) {
		Intent intent = new Intent(this.context, SharedProjectDetailActivity.class);
		intent.putExtra("shared_id", sharedId);
		// SINGLE_TOP reuses a detail screen already at the top of the stack instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 212);
		overridePendingTransition(R.anim.ani_slide_left_in, R.anim.ani_slide_left_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			// RESULT_OK from the detail screen reloads the whole list from the first row.
			refreshProjectData();

			data.putExtra(String.valueOf(7002), 7002);
		}
		else if (resultCode == RESULT_CANCELED) {
			data.putExtra(String.valueOf(7001), 7001);
		}
		forwardIntent(data);
	}
	
	@Override
	public void finish() {
		// Every exit reports RESULT_CANCELED with the intent that launched this screen as its
		// data.
		setResult(RESULT_CANCELED, getIntent());
		super.finish();
	}

}
