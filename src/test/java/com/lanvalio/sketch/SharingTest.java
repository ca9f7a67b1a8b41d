/*
 * Drives the project-sharing screens end to end under Robolectric, against the StubServer the base
 * class starts. Before each test, one own project with id 601 is stored and an account is
 * registered under a name unique to the test instance; the test then clicks through MainActivity
 * and the login, share, detail, save and list screens. The helpers chain in a set order: shareMenu
 * leaves a started intent queued, logIn or next consumes it, and returnResult hands the finished
 * child's result back so the parent can react. Server state is checked directly through
 * HttpReqReceiver calls or through files under the stub server's data directory.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.fragment.MyScListFragment;
import com.lanvalio.sketch.fragment.SharedListFragment;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.show.ShowDesignActivity;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SharingTest extends ScreenTestBase {
	/**
	 * The nanoTime suffix makes the login id and package name differ between test instances, so
	 * join does not report an existing id left by an earlier test on the same server.
	 */
	private final String name = "u" + System.nanoTime();
	private MainActivity main;

	/** An own custom project with its built apk, a layout in its data and one image. */
	@Before
	public void ownProject() throws Exception {
		// The project gets a built apk whose whole content is the text "apk", which the download
		// and share tests compare byte for byte later. It also gets one image and a main.xml
		// layout stored in preferences.
		HashMap<String, Object> project = new HashMap<>();
		project.put("sc_id", "601");
		project.put("my_sc_pkg_name", "com.my." + name);
		project.put("my_ws_name", "Dice");
		project.put("my_app_name", "Dice");
		project.put("my_sc_reg_dt", "20240101120000");
		ScManager.insertMySc("601", project);
		write(Defines.getMyScWorkSpaceHome("601") + "/bin/Dice.apk", "apk");
		write(Defines.getImageHome() + "/601/ball.png", "png");
		new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P13_601").putObject("main.xml", "{\"id\":\"linear1\",\"type\":0}\n");
		HashMap<String, Object> user = new HashMap<>();
		user.put("login_id", name);
		user.put("login_pwd", "pw");
		user.put("user_alias", name);
		// Only registers the account; no session is set here, so the first share attempt in a test
		// goes through the login screen unless logInAs is called.
		assertEquals("success", new HttpReqReceiver().join(user).get("result"));
		main = launch(MainActivity.class, null);
	}

	/**
	 * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
	 * file.
	 */
	private static File write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Lays out the project list so row 1 has a view, opens its menu and selects item 0 on the
	 * fragment at index 1. It then waits, by peeking so the intent stays queued, for whichever
	 * screen that choice starts: the login screen when no session exists, otherwise the share
	 * screen.
	 */
	private void shareMenu() throws Exception {
		row((RecyclerView) main.findViewById(R.id.mysc_list), 1).findViewById(R.id.img_mysc_menu).performClick();
		((MyScListFragment) main.getSupportFragmentManager().getFragments().get(1)).onContextItemSelected(new RoboMenuItem(0));
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
	}

	private void logIn(String password) throws Exception {
		LoginActivity login = next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText(name);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(password);
		// Resetting first means any toast seen below comes from this attempt. A wrong password
		// leaves a toast and an open screen; a right one finishes the screen.
		ShadowToast.reset();
		login.findViewById(R.id.btn_login).performClick();
		until(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		// Only a successful login returns a result to main; after a failure the login screen is
		// simply left behind.
		if (login.isFinishing()) returnResult(main, login);
	}

	/** Shares the own project through the share menu and the share screen, with one screenshot. */
	private void share(String title) throws Exception {
		// Without a session the share menu opens the login screen, so the user logs in once and
		// the menu is used again to reach the share screen.
		if (!BaseSession.existSession()) {
			shareMenu();
			logIn("pw");
		}
		shareMenu();
		ShareProjectActivity share = next(main, ShareProjectActivity.class);
		((EditText) share.findViewById(R.id.et_title)).setText(title);
		((EditText) share.findViewById(R.id.et_desc)).setText("Roll it");
		// Tapping the first screenshot tile starts an image picker, whose intent is taken next and
		// answered with a 40 by 80 PNG written under the sketch home.
		row((RecyclerView) share.findViewById(R.id.screen_list), 0).findViewById(R.id.img_screen).performClick();
		Intent pick = shadowOf(share).getNextStartedActivity();
		File shot = new File(Defines.getSketchHome(), "shot.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
			android.graphics.Bitmap.createBitmap(40, 80, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		share.findViewById(R.id.btn_save).performClick();
		until(share::isFinishing);
		// Main only learns about the new share once the share screen's result is handed back.
		returnResult(main, share);
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given string. Each child is
	 * checked before its own children; null is returned when nothing matches.
	 */
	private static View find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
			View found = view instanceof ViewGroup ? find((ViewGroup) view, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	private void clickMyShared(String title) throws Exception {
		RecyclerView mine = (RecyclerView) main.findViewById(R.id.list_my_shared);
		until(() -> mine.getAdapter().getItemCount() > 0);
		mine.measure(0, 0);
		// Laying out at a fixed size gives the adapter rows real child views to search. The click
		// goes to the TextView's parent, the row container, and throws a NullPointerException if
		// the title is absent.
		mine.layout(0, 0, 1080, 600);
		((View) find(mine, title).getParent()).performClick();
	}

	private SharedProjectDetailActivity openDetail(String title) throws Exception {
		clickMyShared(title);
		SharedProjectDetailActivity detail = next(main, SharedProjectDetailActivity.class);
		// A matching title shows that the detail screen has loaded the share from the server.
		until(() -> title.equals(((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));
		return detail;
	}

	private static void clickDialogButton() {
		// Idling first lets a pending dialog be shown, so getLatestDialog returns it rather than
		// an older one.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void sharingAsksForALoginWhichTakesOnlyTheRightPassword() throws Exception {
		shareMenu();
		logIn("wrong");
		// The failed attempt shows err_login_fail and leaves no session; the second round through
		// the menu starts a new login screen.
		assertEquals(main.getString(R.string.err_login_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(BaseSession.existSession());
		shareMenu();
		logIn("pw");
		assertEquals(name, BaseSession.getUserAlias());
		assertTrue(BaseSession.getUserId() > 0);
	}

	/** Leaving My projects while the share looks up earlier shares ends the look-up with the screen. */
	@Test
	public void leavingWhileTheShareLooksUpEarlierSharesEndsTheLookUp() throws Exception {
		// With a session already set, the share menu skips the login screen and starts looking up
		// earlier shares.
		logInAs(name, name);
		ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
		main = leaving.get();
		row((RecyclerView) main.findViewById(R.id.mysc_list), 1).findViewById(R.id.img_mysc_menu).performClick();
		((MyScListFragment) main.getSupportFragmentManager().getFragments().get(1)).onContextItemSelected(new RoboMenuItem(0));
		// The screen is destroyed right after the menu choice. About a second of main-looper
		// idling follows, and after it no screen may have been started.
		leaving.pause().stop().destroy();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void signUpOnTheLoginScreenThenSharingWorksForTheNewAccount() throws Exception {
		shareMenu();
		LoginActivity login = next(main, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_id)).setText(name);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("pw");
		ShadowToast.reset();
		login.findViewById(R.id.btn_join).performClick(); // no alias yet: nothing is sent
		((EditText) login.findViewById(R.id.et_user_alias)).setText("New " + name);
		login.findViewById(R.id.btn_join).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		// The name was registered in ownProject, so the server refuses it. A toast count of 1
		// proves the earlier click without an alias showed nothing.
		assertEquals(login.getString(R.string.err_id_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		((EditText) login.findViewById(R.id.et_login_id)).setText("new" + name);
		login.findViewById(R.id.btn_join).performClick();
		until(login::isFinishing);
		returnResult(main, login);
		assertEquals("new" + name, BaseSession.getLoginId());
		assertFalse(BaseSession.getSessionId().isEmpty());

		share("Dice " + name);
		HashMap<String, Object> mine = new HashMap<>();
		mine.put("user_id", BaseSession.getUserId());
		// The server's newest share for this user must carry the shared title and the alias given
		// at sign-up, not the login id.
		HashMap<String, Object> row = (HashMap<String, Object>) new HttpReqReceiver().reqRecentSharedProject(mine).get(0);
		assertEquals("Dice " + name, row.get("title"));
		assertEquals("New " + name, row.get("user_alias"));
	}

	@Test
	public void ownProjectIsSharedAndShownInTheSharedLists() throws Exception {
		// Builds the project with its image recolored, and expects build to return null, before
		// the share is made.
		ApkBuildTest.png(Defines.getImageHome() + "/601/ball.png", 0xFF2E7D32);
		assertNull(ApkBuildTest.build(main));
		share("Dice " + name);
		File folder = null;
		// Looks through every share folder on the server for the one whose data file mentions this
		// test's unique name. If none matches, folder stays null and the reads below fail.
		for (File f : new File(StubServer.dataDir(), "shared").listFiles())
			for (File g : f.listFiles())
				if (new File(g, "sketchware.data").exists() && new String(Files.readAllBytes(new File(g, "sketchware.data").toPath())).contains(name)) folder = g;
		assertArrayEquals(Files.readAllBytes(new File(Defines.getMyScWorkSpaceHome("601"), "bin/Dice.apk").toPath()), Files.readAllBytes(new File(folder, "Dice.apk").toPath()));
		assertTrue(new File(folder, "screen1.png").exists() && new File(folder, "res.zip").exists());
		// The stored layout must begin with the saved JSON followed by a comma, so the shared data
		// carries the layout with further fields added after type.
		assertTrue(new String(Files.readAllBytes(new File(folder, "sketchware.data").toPath())).contains("@main.xml\n{\"id\":\"linear1\",\"type\":0,"));

		RecyclerView recent = (RecyclerView) main.findViewById(R.id.list_recent);
		until(() -> recent.getAdapter().getItemCount() > 0 && find(recent, "Dice " + name) != null);
		main.findViewById(R.id.tv_myshared_see_more).performClick();
		ShowAllSharedProjectActivity all = next(main, ShowAllSharedProjectActivity.class);
		RecyclerView list = (RecyclerView) all.findViewById(R.id.list);
		// The see-more list for own shares must hold exactly the one share made by this fresh
		// account.
		until(() -> list.getAdapter().getItemCount() == 1);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1800);
		assertNotNull(find(list, "Dice " + name));
	}

	@Test
	public void sharedTabShowsItsOwnSectionsAndNoEditorsChoice() {
		// On the shared tab, the examples section must be shown and the editor's choice section
		// hidden.
		ViewGroup sections = (ViewGroup) main.findViewById(R.id.linear_all);
		assertTrue(find(sections, main.getString(R.string.title_examples)).isShown());
		assertFalse(find(sections, main.getString(R.string.shared_project_title_editors_choice)).isShown());
	}

	@Test
	public void shareRemovedOnTheServerClosesItsDetailPage() throws Exception {
		share("Dice " + name);
		clickMyShared("Dice " + name);
		// The detail intent is taken but not launched yet, so the share can be deleted on the
		// server before the screen loads it.
		Intent open = shadowOf(main).getNextStartedActivity();
		HashMap<String, Object> removed = new HashMap<>();
		removed.put("shared_id", open.getIntExtra("shared_id", 0));
		assertEquals("success", new HttpReqReceiver().reqDeleteSharedProject(removed));
		SharedProjectDetailActivity detail = launch(SharedProjectDetailActivity.class, open);
		until(detail::isFinishing);
		assertEquals(detail.getString(R.string.err_failure_loading_data), ShadowToast.getTextOfLatestToast());
		// The failed load must close the screen with err_failure_loading_data and leave the latest
		// dialog no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void detailPageDownloadsTheSharedApkForTheInstaller() throws Exception {
		share("Dice " + name);
		SharedProjectDetailActivity detail = openDetail("Dice " + name);
		detail.findViewById(R.id.btn_download).performClick();
		until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent install = shadowOf(detail).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must hold the same "apk" text written in ownProject, and be offered
		// with the APK MIME type.
		assertEquals("apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void saveAndOpenOfAShareRemovedMeanwhileShowAnError() throws Exception {
		share("Dice " + name);
		SharedProjectDetailActivity detail = openDetail("Dice " + name);
		HashMap<String, Object> removed = new HashMap<>();
		removed.put("shared_id", detail.getIntent().getIntExtra("shared_id", 0));
		assertEquals("success", new HttpReqReceiver().reqDeleteSharedProject(removed));
		// Save and open are each tried on the deleted share; each must show
		// err_share_download_project and start no screen.
		for (int button : new int[]{R.id.btn_save, R.id.btn_open}) {
			ShadowToast.reset();
			detail.findViewById(button).performClick();
			until(() -> ShadowToast.showedToast(detail.getString(R.string.err_share_download_project)));
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
	}

	@Test
	public void detailPageLikesCommentsUpdatesOpensAndDeletes() throws Exception {
		share("Dice " + name);
		SharedProjectDetailActivity detail = openDetail("Dice " + name);
		detail.findViewById(R.id.img_thumb_up).performClick();
		TextView likes = (TextView) detail.findViewById(R.id.tv_cnt_thumb_up);
		// The like count reads "1" because the account is new and the share has no earlier likes.
		until(() -> "1".equals(likes.getText().toString()));

		((EditText) detail.findViewById(R.id.ed_comment)).setText("Nice dice");
		detail.findViewById(R.id.img_write_comment).performClick();
		ViewGroup comments = (ViewGroup) detail.findViewById(R.id.linear_comments);
		until(() -> find(comments, "Nice dice") != null);
		find(comments, "Nice dice").performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A long press opens a list dialog; item 1 is chosen and its confirmation accepted.
		// Afterwards the empty-comments text appears, since this was the only comment.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		clickDialogButton();
		until(() -> find(comments, detail.getString(R.string.desc_share_no_comment)) != null);

		detail.findViewById(R.id.btn_update).performClick();
		ShareProjectActivity update = next(detail, ShareProjectActivity.class);
		((EditText) update.findViewById(R.id.et_title)).setText("Dice 2 " + name);
		update.findViewById(R.id.btn_save).performClick();
		until(update::isFinishing);
		returnResult(detail, update);
		until(() -> ("Dice 2 " + name).equals(((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));

		detail.findViewById(R.id.btn_open).performClick();
		until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowDesignActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("is_download", false));
		assertTrue(new File(Defines.getDownloadDataHome(), "sketchware.data").exists());
		launch(ShowDesignActivity.class, open);
		// Opening a downloaded share must load it into ShowDesignActivity under sc id 600, and the
		// downloaded data must include main.xml.
		assertEquals("600", ShowDesignActivity.getScId());
		assertTrue(ShowDesignActivity.xmlFileList.contains("main.xml"));

		detail.findViewById(R.id.btn_delete).performClick();
		clickDialogButton();
		until(detail::isFinishing);
		// Deleting asks for confirmation, then finishes the detail screen with RESULT_OK for its
		// caller.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void sharedProjectIsSavedAsANewOwnProject() throws Exception {
		share("Dice " + name);
		SharedProjectDetailActivity detail = openDetail("Dice " + name);
		detail.findViewById(R.id.btn_save).performClick();
		until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		CustomModeSetActivity set = next(detail, CustomModeSetActivity.class);
		// The copy is expected to get id 602, one above the only stored project, 601. The package
		// field is filled from the shared project.
		assertEquals("602", set.getIntent().getStringExtra("sc_id"));
		assertEquals("com.my." + name, ((EditText) set.findViewById(R.id.et_my_sc_pkg_name)).getText().toString());
		set.findViewById(R.id.btn_mysc_init_save).performClick();
		until(set::isFinishing);
		returnResult(detail, set);
		until(detail::isFinishing);
		assertEquals("Dice", ScManager.getMySc("602").get("my_ws_name"));
		// The layout must be copied unchanged under the new project's preference key, together
		// with a non-empty icon and the project's image.
		assertEquals("{\"id\":\"linear1\",\"type\":0}\n", new SharedPreferenceUtil(detail, "P13_602").getString("main.xml"));
		assertTrue(new File(Defines.getIconHome(), "602/icon.png").length() > 0);
		assertTrue(new File(Defines.getImageHome(), "602/ball.png").exists());
	}

	/** Picks a screenshot on the share screen's add tile, its last row. */
	private static void pick(ShareProjectActivity share, Uri image) {
		RecyclerView shots = (RecyclerView) share.findViewById(R.id.screen_list);
		// The add tile is the list's last row, so its position is the item count minus one.
		row(shots, shots.getAdapter().getItemCount() - 1).findViewById(R.id.img_screen).performClick();
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
	}

	@Test
	public void updatesPutNewScreenshotsInFreeSlotsAndLeaveOutImagesWithoutAFile() throws Exception {
		share("Dice " + name);
		SharedProjectDetailActivity detail = openDetail("Dice " + name);
		for (String title : new String[]{"Dice 2 " + name, "Dice 3 " + name}) {
			detail.findViewById(R.id.btn_update).performClick();
			ShareProjectActivity update = next(detail, ShareProjectActivity.class);
			((EditText) update.findViewById(R.id.et_title)).setText(title);
			// The second update removes the first screenshot and adds a content URI with no
			// readable file, which must be left out, then adds the PNG.
			if (title.startsWith("Dice 3")) { // removes screen1.png, keeps screen2.png
				row((RecyclerView) update.findViewById(R.id.screen_list), 0).findViewById(R.id.img_delete).performClick();
				pick(update, Uri.parse("content://media/external/images/media/7")); // no file behind it
			}
			pick(update, Uri.fromFile(new File(Defines.getSketchHome(), "shot.png")));
			update.findViewById(R.id.btn_save).performClick();
			until(update::isFinishing);
			returnResult(detail, update);
			until(() -> title.equals(((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));
		}
		HashMap<String, Object> shared = new HashMap<>();
		shared.put("shared_id", detail.getIntent().getIntExtra("shared_id", 0));
		// After both updates, images_seq must read "11": the new screenshot fills the freed first
		// slot and the image without a file takes no slot.
		assertEquals("11", ((HashMap) new HttpReqReceiver().reqSharedProjectDetail(shared).get(0)).get("images_seq"));
	}

	private static void assertFirstPageOnly(List<Object> rows, String newest) throws Exception {
		// Waits for the newest share to arrive, then requires it on top and no duplicate rows.
		// HashSet compares the HashMap rows by content, so a page appended twice shrinks the set.
		until(() -> rows.stream().anyMatch(row -> newest.equals(((HashMap) row).get("title"))));
		assertEquals(newest, ((HashMap) rows.get(0)).get("title"));
		assertEquals(rows.size(), new HashSet<>(rows).size());
	}

	@Test
	public void refreshWhileANextPageLoadsShowsTheFirstPageOnly() throws Exception {
		logInAs(name, name);
		HashMap<String, Object> params = new HashMap<>();
		// Shares are posted straight to the server with one-byte files. Their titles are numbered
		// so the last one, Page 27, is the newest.
		for (String key : new String[]{"content", "app_name", "pkg_name", "apk_name"}) params.put(key, "p");
		params.put("user_id", BaseSession.getUserId());
		params.put("proj_share_yn", "Y");
		params.put("language", "en");
		for (int i = 0; i < 28; i++) { // more than a first page of the tab and of the full list
			params.put("title", "Page " + i + " " + name);
			new HttpReqReceiver().shareProject(params, new byte[1], new byte[1], new byte[0], new ArrayList<>());
		}
		String newest = "Page 27 " + name;
		SharedListFragment tab = (SharedListFragment) main.getSupportFragmentManager().getFragments().get(2);
		RecyclerView recent = (RecyclerView) main.findViewById(R.id.list_recent);
		// The adapter's own list is kept, so every check below sees its current rows.
		List<Object> rows = ((SharedListFragment.SharedListAdapter) recent.getAdapter()).mDataSet;
		tab.refreshAllData();
		tab.refreshAllData(); // a refresh before the last one's rows have come
		assertFirstPageOnly(rows, newest);
		settle(); // and whatever comes late
		assertFirstPageOnly(rows, newest);
		row(recent, 0); // shown at full width, the list asks for its next page
		tab.refreshAllData(); // and a refresh comes before that page
		assertFirstPageOnly(rows, newest);

		main.findViewById(R.id.tv_recent_see_more).performClick();
		ShowAllSharedProjectActivity all = next(main, ShowAllSharedProjectActivity.class);
		RecyclerView list = (RecyclerView) all.findViewById(R.id.list);
		List<Object> allRows = ((ShowAllSharedProjectActivity.SharedListAdapter) list.getAdapter()).mDataSet;
		until(() -> allRows.size() > 0);
		// The second check covers the full list: its next-page request overlaps the refresh that
		// follows the detail screen's OK result.
		row(list, 0).findViewById(R.id.layout_item).performClick(); // asks for the next page, opens the first
		shadowOf(all).receiveResult(shadowOf(all).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertFirstPageOnly(allRows, newest);
	}
}
