/*
 * Runs a tutorial on top of the regular design editor. The steps come from the tutorial_data
 * extra; a TutorialManager advances them and calls back here, and each step is shown as an overlay
 * with a tooltip. Fresh project state goes into static fields before the tutorial starts, so the
 * tutorial logic editor can reach the same objects. When the design editor launches its logic
 * editor, the launch is sent to the tutorial version under a fixed request code. That result
 * either advances the steps or restarts the tutorial.
 */
package com.lanvalio.sketch.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.common.TooltipContent;
import app.core.common.TutorialOverlay;
import app.core.common.TutorialStepListener;
import com.google.gson.Gson;
import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.beans.TutorialStepBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.editor.logic.LogicEditorActivity;
import com.lanvalio.sketch.editor.logic.ProjectData;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The editor on a new empty project (extra sc_id) for one tutorial (tutorial_data: its row with the
 * steps). Its block editor opens in tutorial mode and shares the project state held here. Returns
 * RESULT_OK with sc_id when the last step is done.
 */
public class TutorialDesignActivity extends DesignActivity implements TutorialStepListener {
	private static final int REQ_LOGIC = 133;
	public static ProjectData projectData;
	public static ArrayList<ProjectFileBean> projectFiles;
	public static ArrayList<String> projectLibraries;
	public static TutorialManager tutorialManager;
	private TutorialOverlay overlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These four stores are cleared only on a fresh start, before super.onCreate runs; after
		// recreation they are kept.
		if (savedInstanceState == null)
			for (String name : new String[]{"P19", "P20", "P21", "P22"}) new SharedPreferenceUtil(this, name).clearAll();
		super.onCreate(savedInstanceState);
		projectData = new ProjectData();
		// This is the list object held by ProjectFileManager, so changes made through either field
		// are seen through both.
		projectFiles = ProjectFileManager.files;
		projectLibraries = new ArrayList<>();
		startTutorial();
	}

	private void startTutorial() {
		HashMap<?, ?> data = (HashMap<?, ?>) getIntent().getSerializableExtra("tutorial_data");
		Gson gson = new Gson();
		// The extra holds generic maps and lists; writing the steps back to JSON lets Gson rebuild
		// them as typed step beans.
		tutorialManager = new TutorialManager(this, gson.fromJson(gson.toJson(data.get("steps")), TutorialStepBean[].class));
		tutorialManager.setStepListener(this);
		// The manager starts at index -1, so this first call shows step 0.
		tutorialManager.nextStep();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// Matched by class name, so only explicit launches of LogicEditorActivity are redirected;
		// every other launch keeps its own class and code.
		if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LogicEditorActivity.class.getName())) {
			intent.setClass(this, TutorialLogicEditorActivity.class);
			requestCode = REQ_LOGIC;
		}
		super.startActivityForResult(intent, requestCode, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are left to DesignActivity.
		if (requestCode != REQ_LOGIC) return;
		if (resultCode == Activity.RESULT_OK) {
			// The listener is set back to this activity before advancing, so the next step shows
			// its overlay here.
			tutorialManager.setStepListener(this);
			tutorialManager.nextStep();
		} else {
			// Any other result, for example a back press giving RESULT_CANCELED, builds a new
			// manager and starts again from the first step.
			startTutorial();
		}
	}

	@Override
	public void onStepChanged(TutorialStepBean step) {
		// Only one overlay is shown at a time; the previous one is dismissed first.
		if (overlay != null) overlay.dismiss();
		overlay = TutorialOverlay.with(this).setOverlayColor(step.overlayColor & 0x40FFFFFF)
				.setTooltip(new TooltipContent().setTitle(step.title).setDescription(step.desc).setGravity(step.tooltipGravity)
						.setTextColor(step.tooltipTextColor).setBackgroundColor(step.tooltipColor)).show(null);
	}

	@Override
	public void onTutorialCompleted() {
		// The caller gets back the same sc_id it passed in.
		setResult(Activity.RESULT_OK, new Intent().putExtra("sc_id", getIntent().getStringExtra("sc_id")));
		finish();
	}

	@Override
	public void onTutorialStopped() {
	}
}
