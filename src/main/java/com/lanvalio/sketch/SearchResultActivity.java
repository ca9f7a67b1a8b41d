/*
 * Runs one search for the "key_word" extra in a BaseTaskThread and fills a plain list from the
 * answer. actionTask calls load to send the request. actionAfterTask then appends each answer row
 * to rows and its title to titles in the same order, so a list position indexes both. onItemClick
 * reads the row's kind and shared_id and opens the matching detail screen.
 */
package com.lanvalio.sketch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared views, blocks and more blocks found for key_word: "#tag" by tag, other text in names and descriptions.
 * A row opens the detail of its item.
 */
public class SearchResultActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds the raw answer rows, kept in step with titles.
	 */
	private final List<Object> rows = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shared_collection_results);
		ListView list = (ListView) findViewById(R.id.list_results);
		list.setAdapter(adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		BaseTaskThread task = new BaseTaskThread(this) {
			private List<Object> loaded;

			@Override
			protected void actionTask() throws Exception {
				loaded = load();
			}

			@Override
			protected void actionAfterTask() {
				rows.addAll(loaded);
				for (Object row : loaded) {
					Map<String, Object> map = (Map<String, Object>) row;
					// Views carry view_name and blocks carry block_name. E.g. view_name "Card"
					// with user_alias "dev" gives the title "Card - dev".
					titles.add(MapUtil.getString(map, map.containsKey("view_name") ? "view_name" : "block_name") + " - " + MapUtil.getString(map, "user_alias"));
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void actionFailTask() {
			}
		};
		addTask(task);
		task.execute();
	}

	protected List<Object> load() {
		String keyWord = getIntent().getStringExtra("key_word").trim();
		HashMap<String, Object> map = new HashMap<>();
		// A leading "#" searches by tag with the "#" removed, e.g. "#chart" sends tag_text
		// "chart"; anything else is sent as query.
		if (keyWord.startsWith("#")) map.put("tag_text", keyWord.substring(1));
		else map.put("query", keyWord);
		return new HttpReqReceiver().searchSharedCollection(map);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> row = (Map<String, Object>) rows.get(position);
		String kind = MapUtil.getString(row, "kind");
		// Kinds "view" and "block" pick their own detail screens; any other kind opens the more
		// blocks detail.
		Class<?> detail = kind.equals("view") ? SharedViewsDetailActivity.class : kind.equals("block") ? SharedBlocksDetailActivity.class : SharedMoreBlocksDetailActivity.class;
		startActivity(new Intent(this, detail).putExtra("shared_id", MapUtil.getInt(row, "shared_id")));
	}
}
