/*
 * Handles three buttons from one onClick: logout clears the session locally, leaving the service
 * asks for confirmation and then runs ServiceOutThread, and save runs UpdateAliasThread. Each
 * thread registers with the activity and shows progress when it is created, then sends one
 * request. On "success" a thread changes the session and finishes; any other answer shows a toast.
 */
package com.lanvalio.sketch.acc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.ui.DialogViewFragment;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;

import java.util.HashMap;

/**
 * The logged-in user's alias, the name shown with shared projects, likes and comments; also logs out and
 * leaves the service (the account is deleted on the server, then the user is logged out).
 */
public class ProfileActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private EditText etUserAlias;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		etUserAlias = (EditText) findViewById(R.id.et_user_alias);
		etUserAlias.setText(BaseSession.getUserAlias());
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		findViewById(R.id.btn_service_out).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click other than logout and leave is the save button. Save runs only with a session
		// and a non-blank alias.
		if (v.getId() == R.id.btn_logout) {
			// Logout only clears the local session; nothing is sent to the server.
			BaseSession.clearSession();
			finish();
		} else if (v.getId() == R.id.btn_service_out) {
			// Leaving needs a session, since the request sends the stored login id and password.
			if (BaseSession.existSession()) confirmServiceOut();
		} else if (BaseSession.existSession() && etUserAlias.getText().toString().trim().length() > 0)
			new UpdateAliasThread(context).execute();
	}

	private void confirmServiceOut() {
		DialogViewFragment dialog = new DialogViewFragment();
		dialog.setTitleAndMessage(getString(R.string.btn_service_out), getString(R.string.confirm_service_out));
		dialog.setPositiveBtn(getString(R.string.btn_service_out));
		dialog.setNegativeBtn(getString(R.string.common_cancel));
		dialog.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// Only the positive button starts the request.
				if (which == DialogInterface.BUTTON_POSITIVE) new ServiceOutThread(context).execute();
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	class ServiceOutThread extends BaseTaskThread {
		String result;

		public ServiceOutThread(Context context) {
			super(context);
			addTask(this);
			showProgress();
		}

		@Override
		protected void actionTask() throws Exception {
			HashMap<String, Object> param = new HashMap<>();
			param.put("login_id", BaseSession.getLoginId());
			param.put("login_pwd", BaseSession.getLoginPwd());
			result = new HttpReqReceiver().serviceOut(param);
		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();
			// The session is cleared only after the server reports success.
			if ("success".equals(result)) {
				BaseSession.clearSession();
				finish();
			} else {
				Toast.makeText(context, getString(R.string.err_occured), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}

	class UpdateAliasThread extends BaseTaskThread {
		/**
		 * Trimmed when the thread is made, so the saved alias carries no surrounding spaces.
		 */
		String alias = etUserAlias.getText().toString().trim();
		String result;

		public UpdateAliasThread(Context context) {
			super(context);
			addTask(this);
			showProgress();
		}

		@Override
		protected void actionTask() throws Exception {
			HashMap<String, Object> param = new HashMap<>();
			param.put("user_id", BaseSession.getUserId());
			param.put("user_alias", alias);
			result = new HttpReqReceiver().updateAlias(param);
		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();
			if ("success".equals(result)) {
				// The session keeps the new alias, and RESULT_OK reports the change to the caller.
				BaseSession.setUserAlias(alias);
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				// "already_exist" means another user has this alias; any other answer gets the
				// generic error.
				Toast.makeText(context, getString("already_exist".equals(result) ? R.string.err_alias_exist : R.string.err_occured), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}
}
