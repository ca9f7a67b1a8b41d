/*
 * Creates or edits the user's own copy settings, a package name and a workspace name, for the
 * entry named by the "sc_id" extra. onCreate loads that entry through ScManager. When "is_update"
 * is true it prefills both fields from the stored copy; otherwise it seeds them from the entry's
 * package name and a "My"-prefixed workspace name. Save runs both validators and starts
 * SaveScThread only if both pass. SaveScThread writes through ScManager.updateMySc or insertMySc,
 * and on success returns RESULT_OK with the launching intent and finishes.
 */
package com.lanvalio.sketch;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.base.BaseTaskThread;
import com.lanvalio.sketch.lib.utils.DateUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.valid.PackageNameValidator;
import com.lanvalio.sketch.lib.valid.ProjectNameValidator;
import com.lanvalio.sketch.manager.ScManager;

import java.util.HashMap;

public class MyScSetActivity extends BaseAppCompatActivity implements View.OnClickListener{
	private Toolbar toolbar;
	private String scId;
	/**
	 * Entry data from ScManager.getScMap; it is read only in the create branch, to seed the
	 * fields.
	 */
	private HashMap<String, Object> scMap = null;
	private EditText etMyPkgName;
	private EditText etMyWsName;
	/**
	 * Set once from the "is_update" extra and read again by SaveScThread to choose between update
	 * and insert.
	 */
	private boolean isUpdate = false;


	private PackageNameValidator pkgNameValidator;
	private ProjectNameValidator wsNameValidator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysc_set);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
		getSupportActionBar().setTitle(getString(R.string.title_setting_project));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		scId = getIntent().getStringExtra("sc_id");
		scMap = ScManager.getScMap(scId);

		Button btnSave = (Button) findViewById(R.id.btn_mysc_init_save);
		btnSave.setOnClickListener(this);
		findViewById(R.id.btn_mysc_init_cancel).setOnClickListener(this);

		this.isUpdate = getIntent().getBooleanExtra("is_update", false);

		etMyPkgName = (EditText) findViewById(R.id.et_my_sc_pkg_name);
		etMyWsName = (EditText) findViewById(R.id.et_my_sc_ws_name);

		// In the create branch the starting text is set through these validators rather than on
		// the EditTexts directly.
		pkgNameValidator = new PackageNameValidator(context, (TextInputLayout) findViewById(R.id.ti_my_sc_pkg_name));
		wsNameValidator = new ProjectNameValidator(context, (TextInputLayout) findViewById(R.id.ti_my_sc_ws_name));

		if(this.isUpdate){
			HashMap<String, Object> myScMap = ScManager.getMySc(scId);
			etMyPkgName.setText(MapUtil.getString(myScMap, "my_sc_pkg_name"));
			etMyWsName.setText(MapUtil.getString(myScMap, "my_ws_name"));
		}else{
			pkgNameValidator.setText(MapUtil.getString(scMap, "sc_pkg_name"));
			// For example, a workspace name of "Demo" is prefilled as "MyDemo".
			wsNameValidator.setText("My" + MapUtil.getString(scMap, "sc_ws_name"));

            etMyWsName.setPrivateImeOptions("defaultInputmode=english;");
            etMyPkgName.setPrivateImeOptions("defaultInputmode=english;");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_mysc_init_save:
				// The && stops at the first failure, so the workspace name is not checked while
				// the package name is invalid.
				if(inputValidation()){
					new SaveScThread(context).execute();
				}
				break;

			case R.id.btn_mysc_init_cancel:
				onBackPressed();
				break;
		}
	}

	private boolean inputValidation(){
		return pkgNameValidator.isValid() && wsNameValidator.isValid();
	}

	/**
	 * The constructor registers the task and shows progress before execute is called; both the
	 * success and the failure callbacks dismiss that progress.
	 */
	class SaveScThread extends BaseTaskThread {
		public SaveScThread(Context context) {
			super(context);
			addTask(this);
			showProgress();
		}

		@Override
		protected void actionTask() throws Exception {
			if(isUpdate){
				HashMap<String, Object> params = new HashMap<>();
				params.put("my_sc_pkg_name", (etMyPkgName.getText().toString()));
				params.put("my_ws_name", (etMyWsName.getText().toString()));
				// The app name is stored with the same text as the workspace name.
				params.put("my_app_name", (etMyWsName.getText().toString()));

				ScManager.updateMySc(scId, params);
			}else{
				HashMap<String, Object> params = new HashMap<>();
				DateUtil dateUtil = new DateUtil();
				// Registration time as a 14-character yyyyMMddHHmmss string (4+2+2+2+2+2), stored
				// only on insert.
				String scRegDt = dateUtil.getCurrentTime("yyyyMMddHHmmss");

				params.put("sc_id", scId);
				params.put("my_sc_pkg_name", (etMyPkgName.getText().toString()));
				params.put("my_ws_name", (etMyWsName.getText().toString()));
				params.put("my_app_name", (etMyWsName.getText().toString()));
				params.put("my_sc_reg_dt", scRegDt);
				ScManager.insertMySc(scId, params);
			}

		}

		@Override
		protected void actionAfterTask() {
			dismissProgress();

			// ScDetailActivity starts this screen with request 200; on RESULT_OK it passes the
			// result up and closes itself too.
			setResult(RESULT_OK, getIntent());
			finish();
		}

		@Override
		protected void actionFailTask() {
			dismissProgress();
		}
	}
}
