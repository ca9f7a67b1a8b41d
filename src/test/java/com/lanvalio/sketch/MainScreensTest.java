/*
 * Robolectric tests for the main screen's two tabs: the examples list (sc_list) and the
 * own-projects list (mysc_list). Each test clicks rows, picks up the screen that was started, and
 * passes results back along the chain to MainActivity. Project data lives in ScManager and in
 * per-project SharedPreferenceUtil stores named "P13_<id>". The tests write to these directly and
 * read them back, which is why a manual recyclerViewUpdate() call must follow a direct insert
 * before the list shows it. The order matters: save, wait for the screen to finish, return its
 * result, then assert.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.fragment.MyScListFragment;
import com.lanvalio.sketch.fragment.ScListFragment;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ScManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

public class MainScreensTest extends ScreenTestBase {
	private static RecyclerView list(Activity main, int id) {
		return (RecyclerView) main.findViewById(id);
	}

	/**
	 * Index 1 is the own-projects fragment; the last test casts index 0 to ScListFragment, so
	 * these lookups depend on the pager adding the examples fragment first.
	 */
	private static MyScListFragment myScList(MainActivity main) {
		return (MyScListFragment) main.getSupportFragmentManager().getFragments().get(1);
	}

	@Test
	public void examplesTabListsTheExamplesAndStartingOneMakesAnOwnProject() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		RecyclerView examples = list(main, R.id.sc_list);
		// Row 0 is the custom-mode row (see the scroll check below), so row 1 is the first real
		// example.
		assertEquals(14, examples.getAdapter().getItemCount());
		row(examples, 1).performClick();
		ScDetailActivity detail = next(main, ScDetailActivity.class);
		String scId = detail.getIntent().getStringExtra("sc_id");
		// sc_name holds a string resource id, so the shown title is compared with its resolved
		// text rather than the raw map value.
		assertEquals(detail.getString((Integer) ScManager.getScMap(scId).get("sc_name")),
				((TextView) detail.findViewById(R.id.tv_sc_name)).getText().toString());

		detail.findViewById(R.id.btn_start).performClick();
		MyScSetActivity set = next(detail, MyScSetActivity.class);
		set.findViewById(R.id.btn_mysc_init_save).performClick();
		// Saving completes asynchronously; returning the result before the set screen finishes
		// would hand the detail screen nothing.
		until(set::isFinishing);
		// Results travel set → detail → main. The detail screen closes itself on the set screen's
		// result, and main then switches the pager to page 1.
		returnResult(detail, set);
		assertTrue(detail.isFinishing());
		returnResult(main, detail);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		// Two items: the custom-mode row plus the newly created project.
		assertEquals(2, list(main, R.id.mysc_list).getAdapter().getItemCount());
		// A started example's workspace name is the example's sc_ws_name with "My" in front.
		assertEquals("My" + ScManager.getScMap(scId).get("sc_ws_name"), ScManager.getMySc(scId).get("my_ws_name"));

		// Scrolled, the custom-mode row's holder comes back as an example row with its description.
		View custom = row(examples, 0);
		// A 150 px tall list fits only a few rows, so scrolling forces the custom row's holder to
		// be recycled and rebound.
		examples.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		examples.layout(0, 0, 1080, 150);
		// At most 100 steps of 30 px (3000 px in total), stopping once the holder is rebound to a
		// position past 0.
		for (int i = 0; i < 100 && examples.getChildViewHolder(custom).getAdapterPosition() <= 0; i++) examples.scrollBy(0, 30);
		assertTrue(examples.getChildViewHolder(custom).getAdapterPosition() > 0);
		assertEquals(View.VISIBLE, custom.findViewById(R.id.tv_sc_desc).getVisibility());
	}

	@Test
	public void customProjectIsCreatedAndItsSettingsChanged() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		// Row 0 of the own list is the custom-mode entry, which opens CustomModeSetActivity with a
		// fresh sc_id.
		row(list(main, R.id.mysc_list), 0).performClick();
		CustomModeSetActivity set = next(main, CustomModeSetActivity.class);
		String scId = set.getIntent().getStringExtra("sc_id");
		((EditText) set.findViewById(R.id.et_my_sc_pkg_name)).setText("no package");
		((EditText) set.findViewById(R.id.et_my_sc_ws_name)).setText("Memo");
		((EditText) set.findViewById(R.id.et_my_sc_app_name)).setText("My Memo");
		set.findViewById(R.id.btn_mysc_init_save).performClick();
		// A package name with a space is rejected with an error on its TextInputLayout, and
		// nothing is stored for the id.
		assertNotNull(((TextInputLayout) set.findViewById(R.id.ti_my_sc_pkg_name)).getError());
		assertNull(ScManager.getMySc(scId));

		((EditText) set.findViewById(R.id.et_my_sc_pkg_name)).setText("com.my.memo");
		// An icon that the picker crops and hands back in the "data" extra alone is kept as icon.png.
		set.findViewById(R.id.img_icon).performClick();
		// Item 1 of the icon dialog starts the picker; the test answers it with a 96x96 bitmap,
		// and the saved PNG must decode at that width.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
		assertEquals(96, BitmapFactory.decodeFile(Defines.getIconHome() + "/" + scId + "/icon.png").getWidth());
		set.findViewById(R.id.btn_mysc_init_save).performClick();
		until(set::isFinishing);
		returnResult(main, set);
		assertEquals("My Memo", ScManager.getMySc(scId).get("my_app_name"));

		// The row's menu icon registers the context menu; item id 2 reopens the settings of an
		// existing project with its saved values filled in.
		row(list(main, R.id.mysc_list), 1).findViewById(R.id.img_mysc_menu).performClick();
		myScList(main).onContextItemSelected(new RoboMenuItem(2));
		set = next(main, CustomModeSetActivity.class);
		assertEquals("com.my.memo", ((EditText) set.findViewById(R.id.et_my_sc_pkg_name)).getText().toString());
		((EditText) set.findViewById(R.id.et_my_sc_app_name)).setText("Memo 2");
		set.findViewById(R.id.layout_ver_code).performClick();
		// The version dialog is posted, so the main looper is idled before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.img_up).performClick();
		// One tap on img_up and then the positive button leaves sc_ver_code at "2" while
		// sc_ver_name stays "1.0".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		set.findViewById(R.id.btn_mysc_init_save).performClick();
		until(set::isFinishing);
		assertEquals("Memo 2", ScManager.getMySc(scId).get("my_app_name"));
		assertEquals("2", ScManager.getMySc(scId).get("sc_ver_code"));
		assertEquals("1.0", ScManager.getMySc(scId).get("sc_ver_name"));
	}

	@Test
	public void projectRowOpensTheEditorAndItsMenuDeletesIt() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		HashMap<String, Object> project = new HashMap<>();
		project.put("sc_id", "601");
		project.put("my_ws_name", "Calc");
		project.put("my_sc_reg_dt", "20240101120000");
		// The project is inserted straight into ScManager, with its registration time written as
		// yyyyMMddHHmmss.
		ScManager.insertMySc("601", project);
		new SharedPreferenceUtil(main, "P13_601").putObject("main.xml", "views");
		myScList(main).recyclerViewUpdate();
		RecyclerView projects = list(main, R.id.mysc_list);
		// The list shows only the date part of "20240101120000", formatted as "2024/01/01".
		assertEquals("2024/01/01", ((TextView) row(projects, 1).findViewById(R.id.tv_sc_reg_dt)).getText().toString());

		row(projects, 1).performClick();
		// Opening a project starts the editor for result asynchronously, so the test waits for
		// that request.
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals("601", shadowOf(main).getNextStartedActivity().getStringExtra("sc_id"));
		// Opening copies the project's "P13_601" main.xml value into the "P19" store.
		assertEquals("views", new SharedPreferenceUtil(main, "P19").getString("main.xml"));

		row(projects, 1).findViewById(R.id.img_mysc_menu).performClick();
		// Context item 1 asks for confirmation; android.R.id.button1 is the dialog's positive
		// button, and the deletion is applied asynchronously.
		myScList(main).onContextItemSelected(new RoboMenuItem(1));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		until(() -> projects.getAdapter().getItemCount() == 1);
		assertNull(ScManager.getMySc("601"));
	}

	@Test
	public void learningIconOpensTheExamplesOwnDesignAndKeepsTheLastProjectsOut() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		// Each entry is {sc_id, view id, registration time}; project 101 shares its id with an
		// example.
		String[][] projects = {{"601", "button1", "20240102120000"}, {"101", "textview1", "20240101120000"}};
		for (String[] p : projects) {
			HashMap<String, Object> project = new HashMap<>();
			project.put("sc_id", p[0]);
			project.put("my_sc_reg_dt", p[2]);
			ScManager.insertMySc(p[0], project);
			// Each project's main.xml holds one ViewBean as a JSON line followed by a newline.
			new SharedPreferenceUtil(main, "P13_" + p[0]).putObject("main.xml", new Gson().toJson(new ViewBean(p[1], 3)) + "\n");
		}
		myScList(main).recyclerViewUpdate();
		row(list(main, R.id.mysc_list), 1).performClick();
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// The editor opened from the row runs a full setup–pause–stop–destroy cycle, so the
		// learning session below starts after a finished design session.
		Robolectric.buildActivity(DesignActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();

		((ScListFragment) main.getSupportFragmentManager().getFragments().get(0)).recyclerViewUpdate();
		// Adding 1 skips the custom-mode row at position 0.
		int example = ScManager.getScList().indexOf(ScManager.getScMap("101")) + 1;
		row(list(main, R.id.sc_list), example).findViewById(R.id.img_learning).performClick();
		ActivityController<DesignActivity> design = Robolectric.buildActivity(DesignActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals("101", DesignActivity.getScId());
		// The learning editor holds only the example's textview1, not the button1 loaded by the
		// editor session run just before.
		assertEquals(1, DesignDataManager.getAllViews("main.xml").size());
		assertEquals("textview1", DesignDataManager.getAllViews("main.xml").get(0).id);

		// Pausing writes the design back to the "P13_101" store, which must contain only the
		// example's view.
		design.pause();
		String own = new SharedPreferenceUtil(main, "P13_101").getString("main.xml");
		assertTrue(own.contains("textview1") && !own.contains("button1"));
	}
}
