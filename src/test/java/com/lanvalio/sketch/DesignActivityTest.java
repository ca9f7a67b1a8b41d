/*
 * Runs the editor screen for project 601 under Robolectric, with a layout of linear1 and a button1
 * reading Hello stored before each test. Widgets are found by a depth-first search on item id or
 * shown text. Touch events sent to the view editor add, move and delete widgets, and the property
 * and screen dialogs are driven through ShadowAlertDialog. The checks read the design data through
 * DesignDataManager and ProjectFileManager, look at which editor fragments are hidden, and read
 * the layout and manifest files written into the workspace when the activity pauses.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.editor.logic.LogicFragment;
import com.lanvalio.sketch.editor.property.PropertyOneLineItem;
import com.lanvalio.sketch.editor.property.PropertyResourceItem;
import com.lanvalio.sketch.editor.view.GraphicEditorFragment;
import com.lanvalio.sketch.editor.view.GraphicFragment;
import com.lanvalio.sketch.editor.view.item.ItemView;
import com.lanvalio.sketch.editor.view.palette.IconBase;
import com.lanvalio.sketch.editor.view.ui.ViewEditor;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.lanvalio.sketch.manager.ScManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Gson gson = new Gson();

	@Before
	public void prepareWorkingCopies() {
		ViewBean linear = new ViewBean("linear1", 0);
		linear.layout.width = -1;
		linear.parent = "root";
		ViewBean button = new ViewBean("button1", 3);
		button.text.text = "Hello";
		button.parent = "root";
		// Both views start at root, as siblings, until the drag test moves button1 into linear1.
		putView("main.xml", linear, button);
	}

	/**
	 * Stores beans as one JSON line each under xml in project 601's store, replacing what was
	 * there; start opens that same project id.
	 */
	private void putView(String xml, ViewBean... beans) {
		String lines = "";
		for (ViewBean b : beans) lines += gson.toJson(b) + "\n";
		new SharedPreferenceUtil(context, "P13_601").putObject(xml, lines);
	}

	private ActivityController<DesignActivity> start() {
		Intent intent = new Intent(context, DesignActivity.class).putExtra("sc_id", "601");
		ActivityController<DesignActivity> controller = Robolectric.buildActivity(DesignActivity.class, intent).setup();
		// The 100 ms idle runs the work the activity posts during setup before any test looks for
		// views.
		idle(100);
		return controller;
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static GraphicEditorFragment editor(DesignActivity a, String xml) {
		// The fragment tagged tab0 holds one editor per layout, tagged with the layout's file
		// name; a layout without an editor gives null.
		return (GraphicEditorFragment) a.getSupportFragmentManager().findFragmentByTag("tab0").getChildFragmentManager().findFragmentByTag(xml);
	}

	/**
	 * Searches depth-first in child order and returns the first match, or null. An ItemView
	 * matches by its bean id and a TextView by its text; with a null key, any view of the class
	 * matches, so find(ed, ItemView.class, "button1") returns the item whose bean id is button1.
	 */
	private static <T extends View> T find(View v, Class<T> cls, String key) {
		String name = v instanceof ItemView ? ((ItemView) v).getBean().id : v instanceof TextView ? ((TextView) v).getText().toString() : "";
		if (cls.isInstance(v) && (key == null || key.equals(name))) return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls, key);
			if (found != null) return found;
		}
		return null;
	}


	/**
	 * Presses two pixels inside from and holds a second, long enough for a long press. It then
	 * moves to three pixels inside to, plus dy downward, and releases. Every event goes to the
	 * editor's onTouch with from as the touched view, in screen coordinates from
	 * getLocationOnScreen.
	 */
	private static void drag(ViewEditor ed, View from, View to, int dy) {
		int[] at = position(from);
		ed.onTouch(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		idle(1000);
		int[] p = position(to);
		ed.onTouch(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, p[0] + 3, p[1] + 3 + dy, 0));
		ed.onTouch(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0] + 3, p[1] + 3 + dy, 0));
		idle(100);
	}

	@Test
	public void viewTabShowsTheProjectsViews() {
		DesignActivity activity = start().get();
		ItemView button = find(editor(activity, "main.xml").viewEditor, ItemView.class, "button1");
		assertEquals("Hello", ((TextView) button.widget).getText().toString());
		assertNotNull(find(editor(activity, "main.xml").viewEditor, ItemView.class, "linear1"));
	}

	@Test
	public void widgetsAreAddedMovedAndDeletedByDragging() {
		DesignActivity activity = start().get();
		ViewEditor ed = editor(activity, "main.xml").viewEditor;
		// dy is the pane's shown height, scaled by getScaleY, less 30, so the icon drops near the
		// pane's bottom. The new button becomes the third view, index 2, under the next free id
		// button2.
		drag(ed, find(ed, IconBase.class, "Button"), ed.pane, (int) (ed.pane.getHeight() * ed.pane.getScaleY()) - 30);
		ArrayList<ViewBean> views = DesignDataManager.getAllViews("main.xml");
		assertEquals("button2", views.get(2).id);
		// Adding a button also adds its onClick event as MainActivity.java's only event.
		EventBean event = DesignDataManager.getEvents("MainActivity.java").get(0);
		assertEquals("button2 onClick", event.targetId + " " + event.eventName);
		ItemView button2 = find(ed, ItemView.class, "button2");
		assertNotNull(button2);

		ItemView button1 = find(ed, ItemView.class, "button1");
		// Dropping button1 on linear1 makes it linear1's child both in the bean and in the
		// editor's view tree.
		drag(ed, button1, find(ed, ItemView.class, "linear1"), 0);
		assertEquals("linear1", views.get(1).parent);
		assertSame(find(ed, ItemView.class, "linear1"), button1.getParent());

		// Dropping on the delete icon removes the bean and the event that came with it.
		drag(ed, button2, ed.findViewById(R.id.icon_delete), 0);
		assertEquals(2, views.size());
		assertNull(find(ed, ItemView.class, "button2"));
		assertTrue(DesignDataManager.getEvents("MainActivity.java").isEmpty());

		// A long press released where it began, after that drop, leaves the item in place.
		int[] at = position(button1);
		ed.onTouch(button1, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		idle(1000);
		ed.onTouch(button1, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
		idle(100);
		assertEquals(2, views.size());
		assertNotNull(find(ed, ItemView.class, "button1"));
	}

	private static int[] position(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		return p;
	}

	@Test
	public void propertyChangeReachesTheBean() {
		DesignActivity activity = start().get();
		ViewEditor ed = editor(activity, "main.xml").viewEditor;
		ItemView button = find(ed, ItemView.class, "button1");
		// A press and release with no idle between selects the item without starting a drag.
		ed.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ed.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ed.findViewById(R.id.btn_editproperties).performClick();
		AlertDialog properties = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The first one-line row found in the dialog is the one that edits the button's text, as
		// the checks on Go show.
		find(properties.getWindow().getDecorView(), PropertyOneLineItem.class, null).performClick();
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		find(input.getWindow().getDecorView(), EditText.class, null).setText("Go");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);

		// Index 1 is button1, after linear1; the new text reaches both the stored bean and the
		// shown widget.
		assertEquals("Go", DesignDataManager.getAllViews("main.xml").get(1).text.text);
		assertEquals("Go", ((TextView) button.widget).getText().toString());
	}

	@Test
	public void imagePropertyOfAnExampleWithoutImagesOpensItsEmptyList() {
		ViewBean image = new ViewBean("imageview1", 6);
		image.parent = "root";
		// Project 101 gets a single image view and no images of its own.
		new SharedPreferenceUtil(context, "P13_101").putObject("main.xml", gson.toJson(image) + "\n");
		DesignActivity activity = Robolectric.buildActivity(DesignActivity.class, new Intent(context, DesignActivity.class).putExtra("sc_id", "101")).setup().get();
		idle(100);
		ViewEditor ed = editor(activity, "main.xml").viewEditor;
		ItemView item = find(ed, ItemView.class, "imageview1");
		ed.onTouch(item, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ed.onTouch(item, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ed.findViewById(R.id.btn_editproperties).performClick();
		AlertDialog properties = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		find(properties.getWindow().getDecorView(), PropertyResourceItem.class, null).performClick();
		idle(10);
		AlertDialog images = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Even with nothing to list, a second dialog must open and show, separate from the
		// property dialog.
		assertNotSame(properties, images);
		assertTrue(images.isShowing());
	}

	/** A screen listed before the others, as refreshing the screens lists it, gets its editors in its place, hidden. */
	@Test
	public void screenListedFirstGetsItsEditorsInItsPlace() {
		// The stored screen list gains detail, so the editor opens with main and detail.
		new SharedPreferenceUtil(context, "P17_601").putObject("activity", gson.toJson(new ProjectFileBean(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, "detail")) + "\n");
		DesignActivity activity = start().get();
		GraphicFragment graphic = (GraphicFragment) activity.getSupportFragmentManager().findFragmentByTag("tab0");
		LogicFragment logic = (LogicFragment) activity.getSupportFragmentManager().findFragmentByTag("tab1");
		ProjectFileManager.addProjectFile(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, "about", 0);
		ProjectFileManager.refreshFileList();
		// Handing the rebuilt lists to both tabs creates editors for about.xml and
		// AboutActivity.java without showing them.
		graphic.setXmlFiles(ProjectFileManager.xmlFileList);
		logic.setJavaFiles(ProjectFileManager.javaFileList);
		idle(10);
		assertTrue(editor(activity, "about.xml").isHidden());
		assertTrue(logic.getChildFragmentManager().findFragmentByTag("AboutActivity.java").isHidden());

		// Selecting index 1 shows about.xml and hides detail.xml, so about's editors sit at index
		// 1 in both tabs.
		graphic.selectFragmentByIndex(1);
		logic.selectFragmentByIndex(1);
		idle(10);
		assertFalse(editor(activity, "about.xml").isHidden());
		assertTrue(editor(activity, "detail.xml").isHidden());
		assertFalse(logic.getChildFragmentManager().findFragmentByTag("AboutActivity.java").isHidden());
	}

	@Test
	public void leavingWritesLayoutAndManifestIntoTheWorkspace() throws Exception {
		ScManager.initialize(context, false);
		// The project gets a ScManager entry before the activity starts.
		ScManager.insertMySc("601", new HashMap<String, Object>());
		// Pausing writes the layout XML and manifest into the workspace and saves the views under
		// main.xml in both stores checked below.
		start().pause();
		String home = Defines.getMyScWorkSpaceHome("601");
		String layout = new String(Files.readAllBytes(new File(home, "res/layout/main.xml").toPath()), "UTF-8");
		assertTrue(layout.contains("@+id/button1") && layout.contains("Hello"));
		String manifest = new String(Files.readAllBytes(new File(home, "AndroidManifest.xml").toPath()), "UTF-8");
		assertTrue(manifest.contains("<activity android:name=\".MainActivity\""));
		assertTrue(new SharedPreferenceUtil(context, "P19").getString("main.xml").contains("\"button1\""));
		assertTrue(new SharedPreferenceUtil(context, "P13_601").getString("main.xml").contains("\"button1\""));
	}

	@Test
	public void secondScreenIsShownWhenPicked() {
		new SharedPreferenceUtil(context, "P17_601").putObject("activity", gson.toJson(new ProjectFileBean(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, "detail")) + "\n");
		putView("detail.xml", new ViewBean("textview1", 4));
		DesignActivity activity = start().get();
		shadowOf(activity).clickMenuItem(R.id.menu_view_screen);
		// The picker lists main and then detail, so item 1 picks detail, and the subtitle then
		// names its layout.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(100);

		GraphicEditorFragment detail = editor(activity, "detail.xml");
		assertTrue(detail.isVisible());
		assertTrue(editor(activity, "main.xml").isHidden());
		assertNotNull(find(detail.viewEditor, ItemView.class, "textview1"));
		assertEquals("detail.xml", activity.getSupportActionBar().getSubtitle());
	}

	@Test
	public void screenPickerAddsAScreenUnderAFreeNameWithItsSourcesAndRemovesIt() throws Exception {
		ScManager.initialize(context, false);
		ScManager.insertMySc("601", new HashMap<String, Object>());
		ActivityController<DesignActivity> controller = start();
		DesignActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.menu_view_screen);
		// The picker's positive button opens the dialog for adding a screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = find(add.getWindow().getDecorView(), EditText.class, null);
		// Each of these names leaves the dialog open; the assertion message names the one that
		// failed.
		for (String refused : new String[]{"Main", "_detail", "class"}) {
			name.setText(refused);
			add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(refused, add.isShowing());
		}
		// Detail_view yields layout detail_view.xml and source DetailViewActivity.java: lower case
		// for the layout, and for the source the underscore dropped, each part capitalised and
		// Activity added.
		name.setText("Detail_view");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(add.isShowing());
		assertEquals("detail_view.xml", activity.getSupportActionBar().getSubtitle());
		assertTrue(editor(activity, "detail_view.xml").isVisible());
		assertTrue(editor(activity, "main.xml").isHidden());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tab1").getChildFragmentManager().findFragmentByTag("DetailViewActivity.java"));

		// The pause writes the new screen's layout and manifest entry, and the resume returns the
		// activity for the removal steps.
		controller.pause().resume();
		String home = Defines.getMyScWorkSpaceHome("601");
		assertTrue(new File(home, "res/layout/detail_view.xml").exists());
		File manifest = new File(home, "AndroidManifest.xml");
		assertTrue(new String(Files.readAllBytes(manifest.toPath()), "UTF-8").contains("\".DetailViewActivity\""));

		shadowOf(activity).clickMenuItem(R.id.menu_view_screen);
		// The neutral button opens the list of removable screens, where item 0 is detail_view;
		// removing it leaves only main.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(10);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(100);
		assertEquals(1, ProjectFileManager.xmlFileList.size());
		assertEquals("main.xml", activity.getSupportActionBar().getSubtitle());
		assertNull(editor(activity, "detail_view.xml"));
		// The next pause rewrites the manifest without the removed activity.
		controller.pause();
		assertFalse(new String(Files.readAllBytes(manifest.toPath()), "UTF-8").contains("DetailViewActivity"));
	}
}
