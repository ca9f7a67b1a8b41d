package com.lanvalio.sketch.shared.blocks;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;

import java.util.HashMap;

import app.core.util.ToastHelper;

/** Shares one block of the signed-in user: its name, description and tags; RESULT_OK once shared. */
public class ShareBlockActivity extends BaseAppCompatActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_collection_item);
		findViewById(R.id.btn_share).setOnClickListener(this);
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
		if (text(R.id.et_name).isEmpty()) return;
		final HashMap<String, Object> map = new HashMap<>();
		map.put("login_id", BaseSession.getLoginId());
		map.put("session_id", BaseSession.getSessionId());
		map.put("user_id", BaseSession.getUserId());
		map.put("user_alias", BaseSession.getUserAlias());
		map.put("name", text(R.id.et_name));
		map.put("short_desc", text(R.id.et_short_desc));
		map.put("tags", text(R.id.et_tags));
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
