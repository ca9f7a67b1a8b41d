/*
 * Detail screen for the entry named by the "sc_id" extra. initView fills the icon, name,
 * description, tag and feature texts from ScManager's map. It also builds a ViewFlipper from the
 * "sc_desc_res" pairs and lists prerequisite entries taken from the ';'-separated "sc_pre_step"
 * string. Start first checks whether any prerequisite lacks "sc_studying". If one does, a dialog
 * lists the pending ones; otherwise it returns RESULT_OK when a user copy already exists, or opens
 * MyScSetActivity with request 200. Nested ScGridItem rows open further detail screens with
 * request 201, so results chain back through onActivityResult.
 */
package com.lanvalio.sketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.lib.utils.ControlUtil;
import com.lanvalio.sketch.lib.utils.LayoutUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SysUtil;
import com.lanvalio.sketch.manager.ScManager;

import java.util.HashMap;

public class ScDetailActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private Toolbar toolbar;

	private ViewFlipper vfScDesc;
	/**
	 * One pair per image: [i][0] is the drawable resource shown and [i][1] is the flip interval
	 * used while that image is current.
	 */
	private int[][] scDescFlip;
	private String scId;

	private TextView tvSeeAll;
	private ImageView imgSeeAllIcon;
	private View layoutScSeeAll;
	private View viewDivider;
	private ScrollView scrollView;
	private AlertDialog dlg;
	private String marketUrl;

	/**
	 * Stays null when the entry has no prerequisites, which existPreStep treats as none pending.
	 */
	private String[] preStepIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_detail);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		findViewById(R.id.layout_main_logo).setVisibility(View.GONE);
		getSupportActionBar().setTitle(getString(R.string.title_sc_desc));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		initView();
	}

	private void initView(){
		this.scId = getIntent().getStringExtra("sc_id");
		HashMap<String, Object> scMap = ScManager.getScMap(scId);
		// downloadSample opens this market details URI with ACTION_VIEW.
		this.marketUrl = "market://details?id="+MapUtil.getString(scMap, "sc_market_url");

		scrollView = (ScrollView) findViewById(R.id.scrollview);

		ImageView imgIcon = (ImageView) findViewById(R.id.img_icon);
		TextView tvScName = (TextView) findViewById(R.id.tv_sc_name);
		imgIcon.setImageResource(SysUtil.getResId(context, MapUtil.getString(scMap, "sc_app_icon")));
		// sc_name, sc_desc, sc_tag and sc_feature hold string resource ids, hence getInt followed
		// by getString.
		tvScName.setText(getString(MapUtil.getInt(scMap, "sc_name")));

		TextView tvScDesc = (TextView) findViewById(R.id.tv_sc_desc);
		tvScDesc.setText(getString(MapUtil.getInt(scMap, "sc_desc")));

		TextView tvScTag = (TextView) findViewById(R.id.tv_sc_tag);
		tvScTag.setText(getString(MapUtil.getInt(scMap, "sc_tag")));

		vfScDesc = (ViewFlipper) findViewById(R.id.vf_sc_desc);
		vfScDesc.setBackgroundResource(MapUtil.getInt(scMap, "sc_desc_bg"));

		scDescFlip = (int[][]) scMap.get("sc_desc_res");

		// Only image 0 is added now; the rest are posted on a Handler created on the main thread
		// and are added 300 ms later.
		addFlipImage(0);

		// Add the remaining flip images after a short delay
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				for (int i = 1; i < scDescFlip.length; i++)
					addFlipImage(i);
			}
		}, 300);

		// On each layout change the flipper restarts with the current image's interval, found
		// through the index tag set in addFlipImage; for example, tag 2 uses scDescFlip[2][1]. Any
		// exception is ignored.
		vfScDesc.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				try {
					vfScDesc.stopFlipping();
					int idx = Integer.parseInt(vfScDesc.getCurrentView().getTag().toString()); // 현재 View 의 Flip Index 값
					vfScDesc.setFlipInterval(scDescFlip[idx][1]); // 현재 View 의 Flip 지연시간

					vfScDesc.startFlipping();
				}catch (Exception e){

				}
			}
		});

		TextView tvFeature = (TextView) findViewById(R.id.tv_sc_feature);
		tvFeature.setText(getString(MapUtil.getInt(scMap, "sc_feature")));

		findViewById(R.id.layout_see_all_title).setOnClickListener(this);

		this.tvSeeAll = (TextView) findViewById(R.id.tv_see_all);
		this.imgSeeAllIcon = (ImageView) findViewById(R.id.img_see_all_icon);

		this.layoutScSeeAll = findViewById(R.id.layout_sc_see_all);
		viewDivider = findViewById(R.id.view_divider);

		findViewById(R.id.btn_download).setOnClickListener(this);

		Button btnStart = (Button) findViewById(R.id.btn_start);

		Intent intent = getIntent();
		// Defaults to true, so Start is hidden only when a caller passes false.
		boolean startOption = intent.getBooleanExtra("start_option", true);
		if (!startOption)
			btnStart.setVisibility(View.GONE);
		btnStart.setOnClickListener(this);


		TextView tvPreStepTitle = (TextView) findViewById(R.id.tv_pre_step_title);

		LinearLayout layoutScPreSteps = (LinearLayout) findViewById(R.id.layout_sc_pre_step);
		String preSteps = MapUtil.getString(scMap, "sc_pre_step");
		// With no prerequisites, both the title and the list are hidden and preStepIds stays null.
		if(preSteps.isEmpty()){
			layoutScPreSteps.setVisibility(View.GONE);
			tvPreStepTitle.setVisibility(View.GONE);
		}else{
			preStepIds = preSteps.split(";");

			// 8 dp converted to pixels and used as padding on every side of each row.
			int dimenPx = (int) LayoutUtil.getDip(context, 8);
			for (String id : preStepIds) {
				ScGridItem scGridItem = new ScGridItem(context);
				scGridItem.setSc(ScManager.getScMap(id));
				scGridItem.setPaddingSize(dimenPx, dimenPx, dimenPx, dimenPx);
				layoutScPreSteps.addView(scGridItem);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * The index tag is what the layout listener reads to pick this image's interval.
	 */
	private void addFlipImage(int i) {
		ImageView imageView = new ImageView(context);
		imageView.setTag(i);
		imageView.setImageResource(scDescFlip[i][0]);
		this.vfScDesc.addView(imageView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.layout_see_all_title:
				// The header toggles between the expanded and collapsed description.
				if (this.layoutScSeeAll.getVisibility() != View.VISIBLE) {
					showDescription();
				} else {
					hideDescription();
				}
				break;
			case R.id.btn_download:
				downloadSample();
				break;

			case R.id.btn_start:
				// Pending prerequisites take precedence. Only when none are pending does the
				// existing-copy check choose between returning and opening setup.
				if(existPreStep()){
					showPreStepPopup();
				}else{
					if(isAlreadyStarted()){
						setResult(RESULT_OK, getIntent());
						finish();
					}else{
						startMyscInitSettingActivity();
					}
				}
				break;
		}
	}

	private void hideDescription() {
		if (layoutScSeeAll.getVisibility() == View.VISIBLE) {
			tvSeeAll.setText(getString(R.string.common_see_all));
			imgSeeAllIcon.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
			// Collapses with no listener; the divider is hidden immediately rather than when the
			// animation ends.
			ControlUtil.collapse(layoutScSeeAll, null);
			viewDivider.setVisibility(View.INVISIBLE);
		}
	}

	private void showDescription() {
		if (layoutScSeeAll.getVisibility() != View.VISIBLE) {
			tvSeeAll.setText(getString(R.string.common_see_close));
			imgSeeAllIcon.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);

			// The divider appears when expansion starts, and the scroll to its Y happens only
			// after the expansion has ended.
			ControlUtil.expand(layoutScSeeAll, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					viewDivider.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					scrollView.smoothScrollTo(0, (int) viewDivider.getY());
				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		supportFinishAfterTransition();
		super.onBackPressed();
		overridePendingTransition(R.anim.ani_slide_right_in, R.anim.ani_slide_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 200 is setup: on OK its data is forwarded and this screen closes, while a cancel keeps
		// it open. 201 is a child detail screen: this screen closes either way but forwards OK
		// only when the child reported it. 202 opens setup on OK.
		switch (requestCode){
			case 200:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data);
					finish();
				}
				break;
			case 201:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data);
				}
				finish();

				break;
			case 202:
				if (resultCode == RESULT_OK) {
					startMyscInitSettingActivity();
				}
				break;
		}
	}

	/**
	 * Returns true at the first prerequisite without the "sc_studying" flag, and false when there
	 * are no prerequisites.
	 */
	private boolean existPreStep(){
		if(preStepIds != null){
			for (String id : preStepIds) {
				HashMap<String, Object> scHash = ScManager.getScMap(id);
				if(!MapUtil.getBoolean(scHash, "sc_studying")){ // 아직 학습하지 않은 과목인 경우
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reached only after existPreStep returned true, so preStepIds is non-null. It lists just the
	 * pending prerequisites, using the same test as existPreStep.
	 */
	private void showPreStepPopup(){

		View v = LayoutUtil.inflate(this, R.layout.pre_step_popup);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		builder.setTitle(getString(R.string.title_sc_before_start));

		LinearLayout layoutScPreSteps = (LinearLayout) v.findViewById(R.id.layout_sc_pre_step);

		int dimenPx = (int) LayoutUtil.getDip(context, 8);

		for(String id : preStepIds){
			HashMap<String, Object> scHash = ScManager.getScMap(id);
			if(!MapUtil.getBoolean(scHash, "sc_studying")){ // 아직 학습하지 않은 과목인 경우
				ScGridItem scGridItem = new ScGridItem(context);
				scGridItem.setSc(scHash);
				scGridItem.setPaddingSize(dimenPx, dimenPx, dimenPx, dimenPx);
				layoutScPreSteps.addView(scGridItem);
			}
		}

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// dlg is assigned at create() below, before the dialog can be shown or clicked.
				dlg.dismiss();
				showDescription();
			}
		});

		builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Accept proceeds exactly as Start does when no prerequisite is pending.
				dlg.dismiss();

				if(isAlreadyStarted()){
					setResult(RESULT_OK, getIntent());
					finish();
				}else{
					startMyscInitSettingActivity();
				}
			}
		});
		dlg = builder.create();
		dlg.show();

	}

	private void startMyscInitSettingActivity() {
		Intent intent = new Intent(context, MyScSetActivity.class);
		// Opens setup in create mode; its result arrives as request 200.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("sc_id", this.scId);
		intent.putExtra("is_update", false);
		startActivityForResult(intent, 200);
	}

	private void downloadSample(){
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.marketUrl));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Counts as started only when ScManager returns a non-empty map.
	 */
	private boolean isAlreadyStarted(){
		HashMap<String, Object> mySc = ScManager.getMySc(scId);
		return mySc != null && mySc.size() > 0;
	}

	/**
	 * One prerequisite row. setSc must run before a click, because the click handler sends the
	 * scId stored there.
	 */
	class ScGridItem extends LinearLayout{
		View layoutScItem;
		ImageView imgvScAppIcon;
		TextView tvScName;

		String scId;

		public ScGridItem(Context context) {
			super(context);
			init(context);
		}


		public ScGridItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		protected void init(Context context) {
			LayoutUtil.inflate(context, this, R.layout.sc_grid_item);
			layoutScItem = (View) findViewById(R.id.layout_sc_grid_item);

			imgvScAppIcon = (ImageView) findViewById(R.id.img_icon);
			tvScName = (TextView) findViewById(R.id.tv_sc_name);

			layoutScItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ScDetailActivity.class);
					intent.putExtra("sc_id", scId);
					// Forwards this screen's start_option but defaults to false here, so a child
					// opened from a screen started without the extra has no Start button.
					intent.putExtra("start_option", getIntent().getBooleanExtra("start_option", false));
					startActivityForResult(intent, 201);
					overridePendingTransition(R.anim.ani_slide_left_in, R.anim.ani_slide_left_out);

					// Closes the prerequisite dialog when the clicked row belongs to it.
					if(dlg !=null && dlg.isShowing()){
						dlg.dismiss();
					}
				}
			});

			layoutScItem.setBackgroundResource(R.drawable.selector_list_view);
		}

		public void setSc(HashMap<String, Object> sc){
			// The id kept here is the one the click handler puts in the child's "sc_id" extra.
			this.scId = MapUtil.getString(sc, "sc_id");

			int resId = SysUtil.getResId(context, MapUtil.getString(sc, "sc_app_icon"));
			imgvScAppIcon.setImageResource(resId);
			tvScName.setText(getString(MapUtil.getInt(sc, "sc_name")));
			tvScName.setTextColor(Color.parseColor("#4677bd"));

		}

		public void setPaddingSize(int left, int top, int right, int bottom){
			layoutScItem.setPadding(left, top, right, bottom);
		}

	}
}
