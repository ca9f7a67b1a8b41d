/*
 * Keeps the last ten search words in the "search_recent" preferences as one newline-joined string,
 * and opens SearchResultActivity for a typed or tapped word. The list and the search field both go
 * through search, which reorders the list, trims it and saves it before starting the results.
 */
package com.lanvalio.sketch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search of the shared collections: a new key word or one of the ten last ones opens its results. */
public class SearchRecentActivity extends BaseAppCompatActivity {
	private SharedPreferences pref;
	private final List<String> recent = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_recent);
		pref = getSharedPreferences("search_recent", MODE_PRIVATE);
		// An empty stored string splits into [""], which the next line removes.
		recent.addAll(Arrays.asList(pref.getString("key_words", "").split("\n")));
		recent.remove("");
		ListView list = (ListView) findViewById(R.id.list_recent);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, recent));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search(recent.get(position));
			}
		});
		((EditText) findViewById(R.id.et_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				search(v.getText().toString());
				return true;
			}
		});
	}

	private void search(String keyWord) {
		// Blank input does nothing. A repeated word moves to the front instead of appearing twice,
		// e.g. searching "button" when the list is [a, button] gives [button, a].
		keyWord = keyWord.trim();
		if (keyWord.isEmpty()) return;
		recent.remove(keyWord);
		recent.add(0, keyWord);
		while (recent.size() > 10) recent.remove(10);
		pref.edit().putString("key_words", TextUtils.join("\n", recent)).apply();
		startActivity(new Intent(this, SearchResultActivity.class).putExtra("key_word", keyWord));
	}
}
