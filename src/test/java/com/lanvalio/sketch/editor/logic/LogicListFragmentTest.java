/*
 * Seeds project 601 with two views and one event and one component for MainActivity.java. It then
 * opens DesignActivity, switches to tab 1 and looks up the LogicListFragment. That fragment is
 * tagged with the file name inside the child manager of fragment "tab1". Events and components are
 * added and deleted through the fragment's dialogs, and the result is checked both in the lists
 * and in DesignDataManager. The tall screen qualifier lets the RecyclerViews lay out enough rows
 * for the getChildAt lookups below.
 */
package com.lanvalio.sketch.editor.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class LogicListFragmentTest {
	private static final String JAVA = "MainActivity.java";
	private final Context context = RuntimeEnvironment.getApplication();
	private DesignActivity activity;
	private LogicListFragment list;

	@Before
	public void setUp() {
		Gson gson = new Gson();
		// A button of type 3 and a checkbox of type 11, stored as newline-separated JSON under
		// main.xml.
		new SharedPreferenceUtil(context, "P13_601").putObject("main.xml", gson.toJson(new ViewBean("button1", 3)) + "\n" + gson.toJson(new ViewBean("checkbox1", 11)) + "\n");
		SharedPreferenceUtil logic = new SharedPreferenceUtil(context, "P14_601");
		// One stored onClick event for button1 and one component, intent1, kept under keys built
		// from the file name.
		logic.putObject(JAVA + "_events", gson.toJson(new EventBean(1, 3, "button1", "onClick")) + "\n");
		logic.putObject(JAVA + "_components", gson.toJson(new ComponentBean(1, "intent1")) + "\n");
		Intent intent = new Intent(context, DesignActivity.class).putExtra("sc_id", "601").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity = Robolectric.buildActivity(DesignActivity.class, intent).setup().get();
		((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
		idle();
		list = (LogicListFragment) activity.getSupportFragmentManager().findFragmentByTag("tab1").getChildFragmentManager().findFragmentByTag(JAVA);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView recycler(int id) {
		return (RecyclerView) list.getView().findViewById(id);
	}

	/**
	 * getChildAt counts laid-out child views, not adapter positions; the two agree only while
	 * every row fits on screen.
	 */
	private static String text(RecyclerView rv, int row, int id) {
		return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		// Idles first, so a dialog shown by posted work exists before the latest one is taken.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void accept(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listsOnCreateEventsAndComponentsAndTapOpensTheEditor() {
		RecyclerView events = recycler(R.id.event_list);
		// The onCreate/initializeLogic row comes first and is not stored, so one stored event
		// gives two rows.
		assertEquals(2, events.getAdapter().getItemCount());
		assertEquals("onCreate", text(events, 0, R.id.tv_target_id));
		assertEquals("initializeLogic", text(events, 0, R.id.tv_event_name));
		assertEquals("button1", text(events, 1, R.id.tv_target_id));
		assertEquals("intent1", text(recycler(R.id.component_list), 0, R.id.tv_component_id));

		// Tapping the stored event's row must open the editor with that event's id, name and file.
		events.getChildAt(1).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogicEditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("button1", next.getStringExtra("id"));
		assertEquals("onClick", next.getStringExtra("event"));
		assertEquals(JAVA, next.getStringExtra("filename"));
	}

	@Test
	public void addsAndDeletesAnEvent() {
		list.getView().findViewById(R.id.add_event).performClick();
		AlertDialog d = dialog();
		RecyclerView avail = (RecyclerView) d.findViewById(R.id.event_list);
		// Two events are offered; choosing the second stores onCheckedChange after the existing
		// onClick.
		assertEquals(2, avail.getAdapter().getItemCount());
		avail.getChildAt(1).performClick();
		accept(d);
		assertEquals("onCheckedChange", DesignDataManager.getEvents(JAVA).get(1).eventName);

		// The new event is row 2, after the onCreate row and onClick. Context item 3, once
		// confirmed, leaves one stored event and two rows.
		recycler(R.id.event_list).getChildAt(2).findViewById(R.id.img_menu).performClick();
		list.onContextItemSelected(new RoboMenuItem(3));
		accept(dialog());
		assertEquals(1, DesignDataManager.getEvents(JAVA).size());
		assertEquals(2, recycler(R.id.event_list).getAdapter().getItemCount());
	}

	@Test
	public void addsAComponentOnlyUnderAFreeNameAndDeletesOne() {
		list.getView().findViewById(R.id.add_component).performClick();
		AlertDialog d = dialog();
		EditText name = (EditText) d.findViewById(R.id.ed_input);
		// button1 is already a view's id, so the dialog stays open and nothing is added.
		name.setText("button1");
		accept(d);
		assertTrue(d.isShowing());
		assertEquals(1, DesignDataManager.getComponents(JAVA).size());
		// A free name is accepted: the dialog closes and intent2 is appended after intent1.
		name.setText("intent2");
		accept(d);
		assertFalse(d.isShowing());
		assertEquals("intent2", DesignDataManager.getComponents(JAVA).get(1).componentId);

		// Context item 4 on the first component, once confirmed, removes intent1, so intent2 moves
		// to index 0.
		recycler(R.id.component_list).getChildAt(0).findViewById(R.id.img_menu).performClick();
		list.onContextItemSelected(new RoboMenuItem(4));
		accept(dialog());
		assertEquals(1, DesignDataManager.getComponents(JAVA).size());
		assertEquals("intent2", DesignDataManager.getComponents(JAVA).get(0).componentId);
	}
}
