package com.lanvalio.sketch.shared.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.util.ToastHelper;

/**
 * The shared view of shared_id: its name, description, uploader, likes, comments, downloads and tags. The signed-in
 * user likes and bookmarks it; adding it to the project open in the design screen downloads its data into the open
 * screen and returns RESULT_OK with req_update_design_activity.
 */
public class SharedViewsDetailActivity extends BaseAppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_collection_detail);
		for (int id : new int[]{R.id.btn_like, R.id.btn_bookmark, R.id.btn_add}) findViewById(id).setOnClickListener(this);
		// Bookmarks are listed for blocks and more blocks only.
		if (kind().equals("Views")) findViewById(R.id.btn_bookmark).setVisibility(View.GONE);
		load();
	}

	private void load() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("shared_id", getIntent().getIntExtra("shared_id", 0));
		BaseTaskThread task = new BaseTaskThread(this) {
			private List<Object> rows;

			@Override
			protected void actionTask() throws Exception {
				rows = new HttpReqReceiver().getSharedCollectionDetail(kind(), map);
			}

			@Override
			protected void actionAfterTask() {
				if (!rows.isEmpty()) show((Map<String, Object>) rows.get(0));
			}

			@Override
			protected void actionFailTask() {
			}
		};
		addTask(task);
		task.execute();
	}

	/** The kind of item, as the server names it: "Views", "Blocks" or "MoreBlocks". */
	protected String kind() {
		return "Views";
	}

	/**
	 * Puts the item's data (its views, one JSON object per line, the first at the top) into the open screen's layout,
	 * each view under an id that is free there, its children following it.
	 */
	protected void addToProject(String data) {
		ArrayList<ViewBean> beans = DesignDataManager.readLines(data, ViewBean.class);
		if (!beans.isEmpty()) beans.get(0).parent = "root";
		String xml = ProjectFileManager.xmlFileList.get(DesignActivity.getScreenIndex());
		HashMap<String, String> ids = new HashMap<>();
		for (ViewBean bean : beans) {
			String id = freeId(xml, bean.type);
			ids.put(bean.id, id);
			bean.id = id;
			DesignDataManager.addView(xml, bean);
		}
		for (ViewBean bean : beans) if (ids.containsKey(bean.parent)) bean.parent = ids.get(bean.parent);
	}

	/** The type's prefix and the first number that no view of the screen uses, as the design screen names a palette drop. */
	private static String freeId(String xml, int type) {
		ArrayList<String> taken = new ArrayList<>();
		for (ViewBean view : DesignDataManager.getAllViews(xml)) taken.add(view.id);
		int number = 1;
		while (taken.contains(Defines.getWidgetPrefix(type) + number)) number++;
		return Defines.getWidgetPrefix(type) + number;
	}

	private void show(Map<String, Object> row) {
		((TextView) findViewById(R.id.tv_title)).setText(MapUtil.getString(row, row.containsKey("view_name") ? "view_name" : "block_name"));
		((TextView) findViewById(R.id.tv_short_desc)).setText(MapUtil.getString(row, "short_desc"));
		((TextView) findViewById(R.id.tv_uploader_name)).setText(MapUtil.getString(row, "user_alias"));
		((TextView) findViewById(R.id.tv_likecnt)).setText(StringUtil.shortenNumber(MapUtil.getInt(row, "like_cnt")));
		((TextView) findViewById(R.id.tv_commentcnt)).setText(StringUtil.shortenNumber(MapUtil.getInt(row, "comment_cnt")));
		((TextView) findViewById(R.id.tv_downcnt)).setText(StringUtil.shortenNumber(MapUtil.getInt(row, "down_cnt")));
		StringBuilder tags = new StringBuilder();
		for (Object tag : (List<?>) row.get("tags")) tags.append('#').append(tag).append(' ');
		((TextView) findViewById(R.id.tv_tags)).setText(tags.toString().trim());
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btn_add && DesignActivity.getScId() == null) {
			ToastHelper.makeWarning(this, getString(R.string.shared_collection_message_no_open_project), 0).show();
			return;
		}
		if (id != R.id.btn_add && !BaseSession.existSession()) {
			ToastHelper.makeWarning(this, getString(R.string.common_message_need_login), 0).show();
			return;
		}
		final HashMap<String, Object> map = new HashMap<>();
		map.put("shared_id", getIntent().getIntExtra("shared_id", 0));
		map.put("login_id", BaseSession.getLoginId());
		map.put("user_id", BaseSession.getUserId());
		BaseTaskThread task = new BaseTaskThread(this) {
			private Object result;

			@Override
			protected void actionTask() throws Exception {
				HttpReqReceiver receiver = new HttpReqReceiver();
				if (id == R.id.btn_like) result = receiver.likeCollectionItem(kind(), map);
				else if (id == R.id.btn_bookmark) result = receiver.bookmarkCollectionItem(kind(), map);
				else result = receiver.downloadCollectionItem(kind(), map).get(0);
			}

			@Override
			protected void actionAfterTask() {
				if (id == R.id.btn_add) {
					addToProject(MapUtil.getString((Map<String, Object>) result, "data"));
					DesignDataManager.saveWorkingCopies();
					setResult(RESULT_OK, new Intent().putExtra("req_update_design_activity", true));
					finish();
				} else if ("success".equals(result)) {
					ToastHelper.makeText(context, getString(id == R.id.btn_like ? R.string.complete_share_thumbup : R.string.shared_collection_message_bookmarked), 0).show();
					load();
				} else {
					ToastHelper.makeWarning(context, "already_exist".equals(result) ? getString(R.string.err_share_alreay_thumbup) : String.valueOf(result), 0).show();
				}
			}

			@Override
			protected void actionFailTask() {
			}
		};
		addTask(task);
		task.execute();
	}
}
