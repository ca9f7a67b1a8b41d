/*
 * onClick checks the fields the pressed button needs and only then starts a LoginThread for that
 * button. The thread copies the fields when it is created and sends one request in actionTask. In
 * actionAfterTask it either stores the session and finishes with RESULT_OK, or shows a toast
 * matched to the server's answer.
 */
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
 * Logs in with login id and password, or signs up with an alias too; on success the session holds the user
 * and the result is RESULT_OK. Also resets the password: a code is sent for the login id, then the code and
 * the new password (the password field) set it.
 */
public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private EditText etLoginId;
	private EditText etLoginPwd;
	private EditText etUserAlias;
	private EditText etOtp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		etLoginId = (EditText) findViewById(R.id.et_login_id);
		etLoginPwd = (EditText) findViewById(R.id.et_login_pwd);
		etUserAlias = (EditText) findViewById(R.id.et_user_alias);
		etOtp = (EditText) findViewById(R.id.et_otp);
		for (int id : new int[]{R.id.btn_login, R.id.btn_join, R.id.btn_request_otp, R.id.btn_reset_pwd})
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int action = v.getId();
		// The login id is needed for every button, and the password for all but the code request.
		// The alias is needed only for join and the code only for reset, e.g. reset with an empty
		// code field starts nothing.
		if (etLoginId.getText().length() > 0 && (action == R.id.btn_request_otp || etLoginPwd.getText().length() > 0)
				&& (action != R.id.btn_join || etUserAlias.getText().length() > 0)
				&& (action != R.id.btn_reset_pwd || etOtp.getText().length() > 0))
			new LoginThread(context, action).execute();
	}

	class LoginThread extends BaseTaskThread {
		int action;
		/**
		 * The fields are read when the thread is made, so edits after the click do not change the
		 * request. The alias and code are trimmed; the id and password are not.
		 */
		String loginId = etLoginId.getText().toString();
		String loginPwd = etLoginPwd.getText().toString();
		String userAlias = etUserAlias.getText().toString().trim();
		String otp = etOtp.getText().toString().trim();
		HashMap<String, Object> result;

		public LoginThread(Context context, int action) {
			super(context);
			this.action = action;
			// Registers with the activity and shows the progress dialog before the request starts.
			addTask(this);
			showProgress();
		}

		@Override
		protected void actionTask() throws Exception {
			HashMap<String, Object> param = new HashMap<>();
			param.put("login_id", loginId);
			HttpReqReceiver http = new HttpReqReceiver();
			if (action == R.id.btn_request_otp) {
				result = new HashMap<>();
				// The code request answers with a plain value, which is wrapped under "result" so
				// that actionAfterTask reads every answer the same way.
				result.put("result", http.requestOtp(param));
				return;
			}
			// The password goes into join, reset and login requests; for reset it is the new
			// password.
			param.put("login_pwd", loginPwd);
			if (action == R.id.btn_join) {
				param.put("user_alias", userAlias);
				result = http.join(param);
			} else if (action == R.id.btn_reset_pwd) {
				param.put("otp", otp);
				result = http.updatePwd(param);
			} else {
				result = http.checkLogin(param);
			}
		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();
			// A null answer becomes "", which falls through to the login failure or the generic
			// error message.
			String answer = result == null ? "" : MapUtil.getString(result, "result");
			int message;
			// Only login or join can log the user in.
			if ("success".equals(answer) && (action == R.id.btn_login || action == R.id.btn_join)) {
				BaseSession.setSession(loginId, loginPwd, MapUtil.getInt(result, "user_id"), MapUtil.getString(result, "user_alias"));
				BaseSession.setLevel(MapUtil.getInt(result, "level"));
				BaseSession.setSessionId(MapUtil.getString(result, "session_id"));
				setResult(RESULT_OK, getIntent());
				finish();
				return;
			} else if (action == R.id.btn_login) {
				message = R.string.err_login_fail;
			} else if ("success".equals(answer)) {
				message = action == R.id.btn_request_otp ? R.string.msg_otp_sent : R.string.msg_pwd_reset;
			} else if ("already_exist".equals(answer)) {
				message = R.string.err_id_exist;
			} else if ("not exists".equals(answer)) {
				message = R.string.err_id_not_exist;
			} else {
				message = "access_denied".equals(answer) ? R.string.err_wrong_otp : R.string.err_occured;
			}
			Toast.makeText(context, getString(message), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}
}
