/*
 * Pages through the shared projects of one list type in a RecyclerView. onCreate reads
 * "project_type" and "user_id", then sets the title from the type. It wires an endless scroll
 * listener that starts a LoadTask for each further page, and starts the first one itself. The
 * projects list is shared by the adapter and the load tasks: its size is the offset of the next
 * page, and each page is appended and announced as an inserted range. An OK result from the detail
 * screen clears the list and loads again from row 0.
 */
package com.lanvalio.sketch.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.event.EndlessRecyclerViewScrollListener;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All shared projects of one list, page by page: "project_type" 0 favourites, 1 recent, 2 those of
 * the user "user_id" ("user_alias"), 3 editor's choice. A detail that returns OK reloads the list
 * and makes this screen return OK.
 */
public class SharedProjectShowAllActivity extends BaseAppCompatActivity {
	/**
	 * Rows asked for per page.
	 */
	private static final int ROW_UNIT = 20;
	/**
	 * Rows loaded so far, in server order. The adapter reads it, and its size is the row_start of
	 * the next request.
	 */
	private final List<Object> projects = new ArrayList<>();
	private int projectType;
	private int userId;
	private RecyclerView list;
	private EndlessRecyclerViewScrollListener scrollListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_project_show_all);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
		projectType = getIntent().getIntExtra("project_type", 0);
		userId = getIntent().getIntExtra("user_id", 0);
		// Indexed by projectType, so the type must be 0 to 3. Only the third string takes
		// user_alias as a format argument; getString ignores the extra argument for the others.
		int[] titles = {R.string.title_favorite_share_project, R.string.title_recent_share_project, R.string.shared_project_title_projects_by, R.string.shared_project_title_editors_choice};
		getSupportActionBar().setTitle(getString(titles[projectType], getIntent().getStringExtra("user_alias")));
		list = (RecyclerView) findViewById(R.id.list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		list.setLayoutManager(layoutManager);
		list.setAdapter(new ProjectAdapter());
		// onLoadMore ignores page and totalItemsCount, because LoadTask derives its offset from
		// projects.size().
		scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				new LoadTask().execute();
			}
		};
		list.addOnScrollListener(scrollListener);
		new LoadTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clearing and notifying come before the new LoadTask, so it asks from row_start 0.
		// resetState lets the scroll listener count pages from the start again.
		if (requestCode == 212 && resultCode == RESULT_OK) {
			// This screen also returns OK, with its own intent, to whatever started it.
			setResult(RESULT_OK, getIntent());
			projects.clear();
			list.getAdapter().notifyDataSetChanged();
			scrollListener.resetState();
			new LoadTask().execute();
		}
	}

	class LoadTask extends BaseTaskThread {
		List<Object> result;

		LoadTask() {
			super(SharedProjectShowAllActivity.this);
			addTask(this);
		}

		@Override
		protected void actionTask() throws Exception {
			HttpReqReceiver api = new HttpReqReceiver();
			HashMap<String, Object> params = new HashMap<>();
			// For example, after two full pages the request asks from row 40.
			params.put("row_start", projects.size());
			params.put("row_unit", ROW_UNIT);
			// Types 1, 2 and 3 are limited to public shares ("Y"), except type 2 for the signed-in
			// user's own id. Type 0 never sends the flag.
			if (projectType != 0 && !(projectType == 2 && userId == BaseSession.getUserId())) params.put("proj_share_yn", "Y");
			if (projectType == 0) {
				result = api.reqFavoriteSharedProject(params);
			} else if (projectType == 3) {
				// Type 3 uses the editor's choice call with choice_type 1.
				params.put("choice_type", 1);
				result = api.getEditorChoiceProjects(params);
			} else {
				// Types 1 and 2 share the recent call; only type 2 narrows it by user_id.
				if (projectType == 2) params.put("user_id", userId);
				result = api.reqRecentSharedProject(params);
			}
		}

		@Override
		protected void actionAfterTask() {
			// A null page leaves the list as it is.
			if (result == null) return;
			// The size before addAll is the first inserted position; for example, 20 rows plus 20
			// more announces positions 20 to 39.
			int start = projects.size();
			projects.addAll(result);
			list.getAdapter().notifyItemRangeInserted(start, result.size());
		}

		@Override
		protected void actionFailTask() {
		}
	}

	class ProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
			// inflated row.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_project_list_item_whitebg, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final HashMap<String, Object> project = (HashMap<String, Object>) projects.get(position);
			final int sharedId = MapUtil.getInt(project, "shared_id");
			View item = holder.itemView;
			// The icon path puts each id under a folder named by its last digit; for example, id
			// 1234 loads from 4/1234/icon.png. On error the default icon shows.
			Glide.with(getApplicationContext()).load("http://projects.example/shared/" + sharedId % 10 + "/" + sharedId + "/icon.png")
					.signature(SharedListFragment.getSignature()).error(R.drawable.default_icon).into((ImageView) item.findViewById(R.id.img));
			((TextView) item.findViewById(R.id.tv_title)).setText(MapUtil.getString(project, "title"));
			((TextView) item.findViewById(R.id.tv_cnt_likes)).setText(StringUtil.shortenNumber(MapUtil.getInt(project, "like_counts")));
			((TextView) item.findViewById(R.id.tv_cnt_comments)).setText(StringUtil.shortenNumber(MapUtil.getInt(project, "comment_counts")));
			item.findViewById(R.id.layout_item).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), SharedProjectDetailActivity.class);
					intent.putExtra("shared_id", sharedId);
					// Request code 212 is the one onActivityResult checks, so an OK from the
					// detail screen reloads this list.
					startActivityForResult(intent, 212);
				}
			});
		}

		@Override
		public int getItemCount() {
			return projects.size();
		}
	}
}
