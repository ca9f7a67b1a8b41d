/*
 * Exercises the block editor for event onCreate/initializeLogic of MainActivity.java in project
 * 601. Before each test a DesignActivity for that project is built, and the editor is then opened
 * with the same extras the logic list sends. Blocks are placed by real touch sequences in screen
 * coordinates, so the window must be visible and laid out first. Results are read back through
 * DesignDataManager under the file name and KEY, after the controller pauses the editor.
 */
package com.lanvalio.sketch.editor.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.editor.logic.block.BlockPane;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.BlockHelperManager;
import com.lanvalio.sketch.manager.DesignDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LogicEditorActivityTest {
	private static final String JAVA = "MainActivity.java";
	/**
	 * The id and event extras joined by an underscore, the key the event's blocks are stored
	 * under.
	 */
	private static final String KEY = "onCreate_initializeLogic";
	private ActivityController<LogicEditorActivity> controller;
	private LogicEditorActivity editor;

	@Before
	public void setUp() {
		Robolectric.buildActivity(DesignActivity.class, new Intent().putExtra("sc_id", "601")).setup();
	}

	private void openEditor() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogicEditorActivity.class)
				.putExtra("id", "onCreate").putExtra("event", "initializeLogic").putExtra("filename", JAVA).putExtra("event_text", "start");
		// setup runs create, start and resume; visible attaches the window so views have screen
		// locations for the drag arithmetic.
		controller = Robolectric.buildActivity(LogicEditorActivity.class, intent).setup().visible();
		editor = controller.get();
		// Runs posted main-thread work so the block pane is laid out before any touch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes a point in screen coordinates and shifts it by the view's screen position before
	 * dispatch. For example, a view at (100, 200) touched at (150, 260) receives (50, 60).
	 */
	private void touch(View v, int action, float rawX, float rawY) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
		ev.offsetLocation(-loc[0], -loc[1]);
		v.dispatchTouchEvent(ev);
		// Idling after each event lets work posted by the touch handlers finish before the next
		// event.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses 1 px inside the view's top-left corner, then moves and releases at the target, which
	 * is given in screen coordinates.
	 */
	private void drag(View v, float toX, float toY) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		touch(v, MotionEvent.ACTION_DOWN, loc[0] + 1, loc[1] + 1);
		touch(v, MotionEvent.ACTION_MOVE, toX, toY);
		touch(v, MotionEvent.ACTION_UP, toX, toY);
	}

	@Test
	public void blockDraggedFromPaletteAndItsValueAreSavedUnderTheEvent() {
		openEditor();
		openPalette();
		dragBelowRoot("doToast");

		// A block dropped just below the root is expected to become the root's next block.
		Block toast = editor.blockPane.root.next;
		assertEquals("doToast", toast.opCode);
		// The first slot opens a text dialog; its OK button stores "hello" as the block's first
		// parameter.
		toast.getSlot(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("hello");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();

		// Initialising again and reloading working copies makes the check read what was stored,
		// not what the editor held in memory.
		DesignDataManager.initialize(editor);
		DesignDataManager.loadWorkingCopies();
		ArrayList<BlockBean> saved = DesignDataManager.getBlocks(JAVA, KEY);
		assertEquals(1, saved.size());
		assertEquals("doToast", saved.get(0).opCode);
		assertEquals("hello", saved.get(0).parameters.get(0));
	}

	/** Shows the palette's blocks of the fifth category. */
	private void openPalette() {
		editor.findViewById(R.id.fab).performClick();
		editor.paletteSelector.findViewWithTag("5").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void dragBelowRoot(String opCode) {
		int[] pane = new int[2];
		editor.blockPane.getLocationOnScreen(pane);
		Block root = editor.blockPane.root;
		// The target is the root's left edge, 4 px below its bottom, in screen terms. With the
		// pane at (0, 300), the root at (20, 30) and h of 50, that gives (20, 384).
		drag(editor.paletteView.findBlockView(opCode), pane[0] + root.getX(), pane[1] + root.getY() + root.h + 4);
	}

	@Test
	public void paletteBlockDroppedWhereItJoinsNothingGoesAtOnce() {
		openEditor();
		openPalette();
		int[] area = new int[2];
		editor.editorScrollView.getLocationOnScreen(area);
		// The drop is centred horizontally, 10 px above the bottom of the scroll area, far from
		// the root. The block must not join, and the pane keeps only the root.
		drag(editor.paletteView.findBlockView("doToast"), area[0] + editor.editorScrollView.getWidth() / 2, area[1] + editor.editorScrollView.getHeight() - 10);
		assertNull(editor.blockPane.root.next);
		assertEquals(1, editor.blockPane.getChildCount());
	}

	@Test
	public void viewMenuListsTheViewsOfItsKindAndResourceMenuTheProjectsImages() {
		Gson gson = new Gson();
		Context app = RuntimeEnvironment.getApplication();
		// Views of main.xml are stored as newline-separated JSON: a button of type 3 and an image
		// view of type 6. One image is stored the same way under "P18_601". DesignActivity is
		// built again so it reads this data.
		new SharedPreferenceUtil(app, "P13_601").putObject("main.xml", gson.toJson(new ViewBean("button1", 3)) + "\n" + gson.toJson(new ViewBean("imageview1", 6)) + "\n");
		new SharedPreferenceUtil(app, "P18_601").putObject("images", gson.toJson(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_FILE, "photo", "photo.png")) + "\n");
		Robolectric.buildActivity(DesignActivity.class, new Intent().putExtra("sc_id", "601")).setup();
		openEditor();
		openPalette();
		dragBelowRoot("setImage");
		Block setImage = editor.blockPane.root.next;
		setImage.getSlot(0).performClick();
		// Only the image view is offered for the first slot of setImage; the button is left out.
		assertArrayEquals(new CharSequence[]{"imageview1"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		setImage.getSlot(1).performClick();
		assertArrayEquals(new CharSequence[]{"photo"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	/** Opens the event with a repeat block that holds a toast block; returns the toast block. */
	private Block openRepeatWithToast() {
		ArrayList<BlockBean> blocks = new ArrayList<>();
		BlockBean repeat = new BlockBean("1", "repeat %d", "c", "repeat");
		// subStack1 holds the id of the first inner block, so the toast (id "2") sits inside the
		// repeat.
		repeat.subStack1 = 2;
		blocks.add(repeat);
		blocks.add(new BlockBean("2", "toast %s", " ", "doToast"));
		DesignDataManager.setBlocks(JAVA, KEY, blocks);
		openEditor();
		return editor.blockPane.root.next.subStack1;
	}

	@Test
	public void movedBlockDroppedWhereItJoinsNothingIsBackInTheChainWhenTheEventIsReopened() {
		Block inner = openRepeatWithToast();
		int[] area = new int[2];
		editor.editorScrollView.getLocationOnScreen(area);
		// The inner toast is dragged out to an empty spot. After a pause and reopening, it must be
		// back inside the repeat.
		drag(inner, area[0] + editor.editorScrollView.getWidth() / 2, area[1] + editor.editorScrollView.getHeight() - 10);
		controller.pause();
		openEditor();
		assertEquals("doToast", editor.blockPane.root.next.subStack1.opCode);
	}

	@Test
	public void blockDroppedOnDeleteGoes() {
		Block inner = openRepeatWithToast();
		assertEquals("doToast", inner.opCode);

		int[] icon = new int[2];
		editor.iconDelete.getLocationOnScreen(icon);
		// Releasing 4 px inside the delete icon removes the toast. Only the repeat is saved, and
		// its subStack1 of -1 shows it holds no inner block.
		drag(inner, icon[0] + 4, icon[1] + 4);
		controller.pause();

		ArrayList<BlockBean> saved = DesignDataManager.getBlocks(JAVA, KEY);
		assertEquals(1, saved.size());
		assertEquals(-1, saved.get(0).subStack1);
	}

	@Test
	public void blockHelpShowsDefinitionsByKeywordAndExamples() {
		openEditor();
		shadowOf(editor).clickMenuItem(R.id.menu_block_helper);
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(BlockHelperActivity.class.getName(), next.getComponent().getClassName());
		// The helper screen is built by hand from the intent the menu item produced.
		BlockHelperActivity help = Robolectric.buildActivity(BlockHelperActivity.class, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView definitions = (RecyclerView) help.findViewById(R.id.block_define_list);
		BlockHelperManager manager = new BlockHelperManager();
		// Unfiltered, the list holds every definition; the "V" filter must show exactly the
		// manager's filtered count, which is smaller.
		assertEquals(manager.getBlocksListAll().size(), definitions.getAdapter().getItemCount());
		help.findViewById(R.id.block_filter1).findViewWithTag("V").performClick();
		assertEquals(manager.getBlocksFilterList("V").size(), definitions.getAdapter().getItemCount());
		assertTrue(definitions.getAdapter().getItemCount() < manager.getBlocksListAll().size());

		((ViewPager) help.findViewById(R.id.pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView examples = (RecyclerView) help.findViewById(R.id.block_example_list);
		// Page 1 lists six examples; the first example's pane is expected to hold three blocks.
		assertEquals(6, examples.getAdapter().getItemCount());
		BlockPane first = (BlockPane) examples.getChildAt(0).findViewById(R.id.area_block);
		assertEquals(3, first.getChildCount());
	}
}
