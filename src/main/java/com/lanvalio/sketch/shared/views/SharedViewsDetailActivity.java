package com.lanvalio.sketch.shared.views;

import android.os.Bundle;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shared view of shared_id: its name, description, uploader, likes, comments, downloads and tags. */
public class SharedViewsDetailActivity extends BaseAppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_collection_detail);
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
}
