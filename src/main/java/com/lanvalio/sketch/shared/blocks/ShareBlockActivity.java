package com.lanvalio.sketch.shared.blocks;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.util.ToastHelper;

/**
 * Shares blocks of the signed-in user from the project open in the design screen: one of the open screen's block lists,
 * with its name, description and tags; RESULT_OK once shared.
 */
public class ShareBlockActivity extends BaseAppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_collection_item);
		findViewById(R.id.btn_share).setOnClickListener(this);
		ArrayList<String> lists = new ArrayList<>();
		if (DesignActivity.getScId() != null) lists = blockLists(openJava());
		((Spinner) findViewById(R.id.sp_blocks)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lists));
	}

	private static String openJava() {
		return ProjectFileManager.javaFileList.get(DesignActivity.getScreenIndex());
	}

	/** The open screen's block lists that can be shared: the logic of onCreate and of each event, by their keys. */
	protected ArrayList<String> blockLists(String java) {
		ArrayList<String> keys = new ArrayList<>();
		keys.add("onCreate_initializeLogic");
		for (EventBean event : DesignDataManager.getEvents(java)) keys.add(event.targetId + "_" + event.eventName);
		return keys;
	}

	/** The chosen list as the detail screen's Add reads it: its blocks, one per line, the first at the top. */
	protected String data(String java, String chosen) {
		return DesignDataManager.writeLines(DesignDataManager.getBlocks(java, chosen));
	}

	/** The kind of item, as the server names it. */
	protected String kind() {
		return "Blocks";
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		if (DesignActivity.getScId() == null) {
			ToastHelper.makeWarning(this, getString(R.string.shared_collection_message_no_open_project), 0).show();
			return;
		}
		Object chosen = ((Spinner) findViewById(R.id.sp_blocks)).getSelectedItem();
		if (text(R.id.et_name).isEmpty() || chosen == null) return;
		final HashMap<String, Object> map = new HashMap<>();
		map.put("login_id", BaseSession.getLoginId());
		map.put("session_id", BaseSession.getSessionId());
		map.put("user_id", BaseSession.getUserId());
		map.put("user_alias", BaseSession.getUserAlias());
		map.put("name", text(R.id.et_name));
		map.put("short_desc", text(R.id.et_short_desc));
		map.put("tags", text(R.id.et_tags));
		map.put("data", data(openJava(), (String) chosen));
		BaseTaskThread task = new BaseTaskThread(this) {
			private String result;

			@Override
			protected void actionTask() throws Exception {
				result = new HttpReqReceiver().shareCollectionItem(kind(), map);
			}

			@Override
			protected void actionAfterTask() {
				if ("success".equals(result)) {
					setResult(RESULT_OK);
					finish();
				} else {
					ToastHelper.makeWarning(context, result, 0).show();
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
