/*
 * Checks that ShowDesignActivity, opened on a downloaded project, builds its screens, component
 * list and event list from the saved project data, that tapping an event opens
 * ShowLogicEditorActivity on that event's blocks, and that the data file is left exactly as
 * written. The single test writes the data and an image into the download folder, starts the
 * activity through Robolectric and drains the main looper. It then finds views by tag or by shown
 * text.
 */
package com.lanvalio.sketch.show;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.editor.logic.block.Block;
import com.lanvalio.sketch.editor.logic.block.BlockArg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Robolectric supplies the Android classes (Bitmap, Looper, views) on the JVM, so both activities
 * run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowDesignActivityTest {
	// As ShareProjectActivity.getProjectData writes it: "#section", then "@key" and the value of each key.
	private static final String DATA = "#project\n{\"my_app_name\":\"Shop\"}\n"
			+ "#file\n@activity\n{\"fileType\":0,\"fileName\":\"detail\"}\n\n"
			+ "#resource\n@images\n{\"resType\":1,\"resName\":\"cat\",\"resFullName\":\"cat.png\"}\n\n"
			+ "#view\n@main.xml\n{\"id\":\"button1\",\"type\":3,\"text\":{\"text\":\"Buy\"}}\n{\"id\":\"imageview1\",\"type\":6,\"image\":{\"resName\":\"cat\"}}\n\n"
			+ "@detail.xml\n{\"id\":\"textview1\",\"type\":4}\n\n"
			+ "#logic\n@MainActivity.java_events\n{\"eventType\":1,\"targetType\":3,\"targetId\":\"button1\",\"eventName\":\"onClick\"}\n\n"
			+ "@MainActivity.java_components\n{\"type\":2,\"componentId\":\"file1\",\"param1\":\"cart\"}\n\n"
			+ "@MainActivity.java_button1_onClick\n{\"id\":\"10\",\"spec\":\"toast %s\",\"type\":\" \",\"opCode\":\"doToast\",\"parameters\":[\"Thanks\"],\"nextBlock\":-1,\"subStack1\":-1,\"subStack2\":-1}\n\n";

	@Test
	public void showsTheDownloadedProjectWithoutChangingIt() throws Exception {
		File dir = new File(Defines.getDownloadDataHome());
		dir.mkdirs();
		File data = new File(dir, "sketchware.data");
		Files.write(data.toPath(), DATA.getBytes("UTF-8"));
		// The file name cat.png matches the resFullName of the images resource, which imageview1
		// names by resName cat; a 4 by 4 PNG is enough for its drawable to be non-null.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "cat.png"))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Intent intent = new Intent().putExtra("sc_id", "600").putExtra("is_download", true);
		// setup runs create, start and resume; idling the main looper afterwards runs work the
		// activity posted, so the views exist before they are looked up.
		ShowDesignActivity activity = Robolectric.buildActivity(ShowDesignActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();

		assertEquals("Buy", ((Button) root.findViewWithTag("button1")).getText().toString());
		assertNotNull(((ImageView) root.findViewWithTag("imageview1")).getDrawable());
		assertNotNull(root.findViewWithTag("textview1"));
		// The component file1 with param1 cart is shown as the text "file1 : cart", and exactly
		// one such view must exist.
		assertEquals(1, find(root, "file1 : cart").size());

		ArrayList<View> event = find(root, "button1 : onClick");
		assertEquals(1, event.size());
		event.get(0).performClick();
		// getNextStartedActivity gives null when nothing was started, so a click that opens no
		// screen fails here on getComponent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowLogicEditorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("button1", started.getStringExtra("id"));
		assertEquals("onClick", started.getStringExtra("event"));
		ShowLogicEditorActivity editor = Robolectric.buildActivity(ShowLogicEditorActivity.class, started).setup().get();
		// The editor loads the MainActivity.java_button1_onClick blocks, so the block after the
		// pane's root is the doToast block, and its first argument holds "Thanks".
		Block toast = editor.pane.root.next;
		assertEquals("doToast", toast.opCode);
		assertEquals("Thanks", ((BlockArg) toast.args.get(0)).argValue);

		// The bytes read back must equal DATA, so neither activity may rewrite the downloaded
		// project.
		assertEquals(DATA, new String(Files.readAllBytes(data.toPath()), "UTF-8"));
	}

	/**
	 * findViewsWithText matches views whose text contains the string, ignoring case.
	 */
	private static ArrayList<View> find(View root, String text) {
		ArrayList<View> views = new ArrayList<>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views;
	}
}
