/*
 * Drives the tutorial screens of group 1: the list, the design screen a row opens, and the block
 * editor opened from that screen. Server counts are read back through getTutorialStats and
 * compared before and after each action. Local progress lives in the preference store "P99". Key
 * "P99I1" holds the comma-terminated ids of finished tutorials, and "P99I1" followed by an id
 * appears once that tutorial is started. Each test that uses row() or openEditor must call
 * openList first, since both read the list field.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvalio.sketch.editor.logic.LogicEditorActivity;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.tutorial.TutorialDesignActivity;
import com.lanvalio.sketch.tutorial.TutorialListActivity;
import com.lanvalio.sketch.tutorial.TutorialLogicEditorActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class TutorialTest extends ScreenTestBase {
	private TutorialListActivity list;
	private TutorialDesignActivity tutorial;

	/**
	 * Asks for the stats of group 1 and returns the named column of the row whose tuto_id text
	 * equals scId. With no matching row it returns 0, so a tutorial with no stats counts as zero.
	 */
	private static int count(String scId, String key) throws Exception {
		HashMap<String, Object> p = new HashMap<>();
		p.put("tuto_group_id", 1);
		for (Object row : new HttpReqReceiver().getTutorialStats(p))
			if (MapUtil.getString((Map<String, Object>) row, "tuto_id").equals(scId)) return MapUtil.getInt((Map<String, Object>) row, key);
		return 0;
	}

	/**
	 * Opens a fresh handle on the "P99" store each time, so tests can seed or check progress
	 * directly.
	 */
	private static SharedPreferenceUtil prefs() {
		return new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P99");
	}

	/**
	 * Reads the row at that position from the list activity's RecyclerView; list is null until
	 * openList runs.
	 */
	private View row(int position) {
		return row((RecyclerView) list.findViewById(R.id.list), position);
	}

	private String stat(int position) {
		return ((TextView) row(position).findViewById(R.id.step_stat)).getText().toString();
	}

	/**
	 * A row counts as finished only when its completion image is visible.
	 */
	private boolean done(int position) {
		return row(position).findViewById(R.id.img_step_completed).getVisibility() == View.VISIBLE;
	}

	private void openList() {
		// Group id 1 matches the group that count() queries.
		list = launch(TutorialListActivity.class, new Intent().putExtra("tutorial_group_id", 1));
	}

	@Test
	public void listShowsStartedCountsAndCompletionMarks() throws Exception {
		HashMap<String, Object> p = new HashMap<>();
		p.put("tuto_group_id", 1);
		p.put("tuto_id", 9002);
		// Sends 1500 minus the current count, e.g. 1493 when 7 starts are stored, so the row can
		// then read 1.5K whatever earlier tests left behind.
		p.put("started_cnt", 1500 - count("9002", "started_cnt"));
		new HttpReqReceiver().updateTutorialCount(p);
		// Marks only 9001 as finished, so row 0 is expected done and row 1 not.
		prefs().putObject("P99I1", "9001,");
		// The count is answered at once, as soon as it is asked for: the pages must exist by then.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		openList();
		// The executor override is static, so the pool executor is put back before anything else
		// runs tasks.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		assertEquals("First steps", list.getSupportActionBar().getTitle());
		// The count arrives after the list is shown, so this polls until the second row shows it.
		until(() -> stat(1).equals("1.5K People started"));
		assertEquals("Repeat a block", ((TextView) row(0).findViewById(R.id.step_title)).getText().toString());
		assertTrue(done(0));
		assertFalse(done(1));
	}

	@Test
	public void openingStartsTheTutorialAndCountsTheStartOnce() throws Exception {
		int before = count("9001", "started_cnt");
		openList();
		row(0).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(TutorialDesignActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("9001", started.getStringExtra("sc_id"));
		// The start is recorded in the background; the key for 9001 marks that it has been stored.
		until(() -> prefs().containKey("P99I19001"));
		assertEquals(before + 1, count("9001", "started_cnt"));
		// A second tap must not raise the count; settle lets any task it starts finish before the
		// check.
		row(0).performClick();
		settle();
		assertEquals(before + 1, count("9001", "started_cnt"));
	}

	/** Opens the row's tutorial, then its block editor as the Logic tab does. */
	private TutorialLogicEditorActivity openEditor(int position) {
		row(position).performClick();
		tutorial = next(list, TutorialDesignActivity.class);
		// The intent names LogicEditorActivity, yet the next line expects
		// TutorialLogicEditorActivity, so the test relies on the tutorial screen starting its own
		// editor instead.
		tutorial.startActivity(new Intent(tutorial, LogicEditorActivity.class).putExtra("id", "onCreate")
				.putExtra("event", "initializeLogic").putExtra("filename", "MainActivity.java").putExtra("event_text", "start"));
		return next(tutorial, TutorialLogicEditorActivity.class);
	}

	@Test
	public void finishingMarksItDoneAndCountsTheFinish() throws Exception {
		openList();
		int before = count("9002", "finished_cnt");
		TutorialLogicEditorActivity editor = openEditor(1);
		((ViewGroup) editor.findViewById(R.id.palette_selector)).findViewWithTag("1").performClick();
		editor.onBackPressed();
		// The finish travels back in two hops: from the editor to the design screen, then from the
		// design screen to the list, which then marks row 1.
		returnResult(tutorial, editor);
		assertTrue(tutorial.isFinishing());
		assertEquals("9002", shadowOf(tutorial).getResultIntent().getStringExtra("sc_id"));
		returnResult(list, tutorial);
		assertTrue(done(1));
		assertFalse(done(0));
		// The finish count reaches the server in the background, so this polls until it has gone
		// up by one.
		until(() -> count("9002", "finished_cnt") == before + 1);
	}

	@Test
	public void resetMenuClearsTheMarks() {
		// Both tutorials are marked finished before the list opens.
		prefs().putObject("P99I1", "9001,9002,");
		openList();
		assertTrue(done(0) && done(1));
		shadowOf(list).clickMenuItem(R.id.menu_reset_tutorial);
		ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// Finds the dialog's Reset button by its text among the touchable views and clicks it.
		for (View b : buttons.getTouchables())
			if (b instanceof Button && ((Button) b).getText().toString().equals("Reset")) b.performClick();
		assertFalse(done(0) || done(1));
		// Reset removes the key itself, not only its value.
		assertFalse(prefs().containKey("P99I1"));
	}

	private static void touch(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 0, 0);
	}

	private static void touch(View v, int action, float rawX, float rawY) {
		// Arguments are down time, event time, action, x, y and meta state; a down time of 0 is
		// enough for these single events.
		MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
		v.dispatchTouchEvent(ev);
		// The event goes back to the shared pool once it has been dispatched.
		ev.recycle();
	}

	@Test
	public void editorAdvancesOnThePermittedActionAndRefusesAWrongOne() {
		openList();
		TutorialLogicEditorActivity editor = openEditor(0);
		ViewGroup selector = (ViewGroup) editor.findViewById(R.id.palette_selector);
		// Tapping categories "2" then "3" moves the step's target first to "3" and then to the
		// repeat block.
		selector.findViewWithTag("2").performClick();
		assertEquals("3", TutorialDesignActivity.tutorialManager.getCurrentStep().targetId);
		selector.findViewWithTag("3").performClick();
		assertEquals("repeat", TutorialDesignActivity.tutorialManager.getCurrentStep().targetId);
		View palette = editor.findViewById(R.id.palette_view);
		// Touching the "if" block is not the permitted action: the step stays on repeat and the
		// wrong-action toast shows.
		touch(palette.findViewWithTag("if"));
		assertEquals("repeat", TutorialDesignActivity.tutorialManager.getCurrentStep().targetId);
		assertEquals(editor.getString(R.string.tutorial_wrong_action), ShadowToast.getTextOfLatestToast());
		touch(palette.findViewWithTag("repeat"));
		// Pressing on the repeat block moves the step's permitted action from 2 to 3.
		assertEquals(3, TutorialDesignActivity.tutorialManager.getCurrentStep().permittedAction);
		// A drop far below the first block is refused, and the block can be picked again.
		View pane = editor.findViewById(R.id.editor_scroll);
		int[] at = new int[2];
		pane.getLocationOnScreen(at);
		// Releasing 2 px inside the pane's bottom-right corner drops the block far below the first
		// one; the step falls back to action 2 so the block can be picked again.
		touch(palette.findViewWithTag("repeat"), MotionEvent.ACTION_UP, at[0] + pane.getWidth() - 2, at[1] + pane.getHeight() - 2);
		assertEquals(2, TutorialDesignActivity.tutorialManager.getCurrentStep().permittedAction);
		touch(palette.findViewWithTag("repeat"));
		assertEquals(3, TutorialDesignActivity.tutorialManager.getCurrentStep().permittedAction);
	}
}
