package com.lanvalio.sketch.acc;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;

import java.util.HashMap;

/**
 * Logs in with login id and password; on success the session holds the user and the result is RESULT_OK.
 */
public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private EditText etLoginId;
	private EditText etLoginPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		etLoginId = (EditText) findViewById(R.id.et_login_id);
		etLoginPwd = (EditText) findViewById(R.id.et_login_pwd);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (etLoginId.getText().length() > 0 && etLoginPwd.getText().length() > 0)
			new LoginThread(context).execute();
	}

	class LoginThread extends BaseTaskThread {
		String loginId = etLoginId.getText().toString();
		String loginPwd = etLoginPwd.getText().toString();
		HashMap<String, Object> result;

		public LoginThread(Context context) {
			super(context);
			addTask(this);
			showProgress();
		}

		@Override
		protected void actionTask() throws Exception {
			HashMap<String, Object> param = new HashMap<>();
			param.put("login_id", loginId);
			param.put("login_pwd", loginPwd);
			result = new HttpReqReceiver().checkLogin(param);
		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();
			if (result != null && "success".equals(MapUtil.getString(result, "result"))) {
				BaseSession.setSession(loginId, loginPwd, MapUtil.getInt(result, "user_id"), MapUtil.getString(result, "user_alias"));
				BaseSession.setLevel(MapUtil.getInt(result, "level"));
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				Toast.makeText(context, getString(R.string.err_login_fail), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}
}
