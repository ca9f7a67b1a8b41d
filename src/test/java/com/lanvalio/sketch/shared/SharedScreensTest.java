/*
 * Drives the sharing screens through Robolectric against the stub server: sharing a new project,
 * editing and overwriting shares, the home lists and pager, and the detail screen's report,
 * private, editor's-choice, ban and delete actions. Each test signs up a fresh account in setUp,
 * and helpers make shares directly through HttpReqReceiver so the screens have data to show.
 * Screen actions finish later, so tests tap views with tap, click or clickDialog and then poll
 * with until, which keeps running main-looper work until the expected state appears. Results are
 * checked by reading rows back through the API or files from the stub server's data folder.
 */
package com.lanvalio.sketch.shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.util.ClickGuard;

import com.lanvalio.sketch.CustomModeSetActivity;
import com.lanvalio.sketch.DesignActivity;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.InAppActivity;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.HttpReqReceiver;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final HttpReqReceiver api = new HttpReqReceiver();
	private final FileUtil fileUtil = new FileUtil();
	/**
	 * Id of the account joined in setUp; share and newestShare send it as user_id.
	 */
	private int userId;
	/** A layout of one view, as the editor stores it. */
	private static final String VIEW = "{\"id\":\"linear1\",\"parent\":\"root\",\"type\":0}";

	@Before
	public void setUp() throws Exception {
		// The server's data lives under target/stubserver, which the tests read back through
		// StubServer.dataDir().
		StubServer.ensureStarted(new File("target/stubserver"));
		// ClickGuard's static lastClick survives from one test to the next in the same JVM, so it
		// is set to -1000 by reflection before each test.
		java.lang.reflect.Field lastClick = ClickGuard.class.getDeclaredField("lastClick");
		lastClick.setAccessible(true);
		lastClick.set(null, -1000L);
		ScManager.initialize(app, true);
		// Grants external storage writing up front, so checks for that permission pass.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HashMap<String, Object> join = new HashMap<>();
		// nanoTime gives every test a new login id, so the join creates a new account; its user_id
		// is read from the join reply.
		String login = "user" + System.nanoTime();
		join.put("login_id", login);
		join.put("login_pwd", "pw");
		join.put("user_alias", login);
		userId = MapUtil.getInt(api.join(join), "user_id");
		BaseSession.initialize(app);
		BaseSession.setSession(login, "pw", userId, login);
	}

	/**
	 * Polls the condition up to 500 times, sleeping 10 ms and running due main-looper work between
	 * tries, about five seconds in all; the final check fails the test if the condition never
	 * held.
	 */
	private static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/**
	 * Advances the main looper's clock by one second and runs what is due before clicking, so
	 * successive taps are at least a simulated second apart and earlier posted work has run.
	 */
	private static boolean tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return view.performClick();
	}

	/**
	 * Searches depth-first for the first TextView, buttons included, whose text equals text
	 * exactly, and taps it; returns false when nothing matches so the caller can assert.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return tap(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (click(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	private static void clickDialog(String text) {
		assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
	}

	/** An own project whose layout was made in the editor, which stores it on leaving. */
	private String localProject() throws Exception {
		// Takes the next free own-project id, so several local projects in one test do not
		// collide.
		String scId = ScManager.getNewCustomScId();
		HashMap<String, Object> project = new HashMap<>();
		project.put("sc_id", scId);
		project.put("my_sc_pkg_name", "com.my.app" + scId);
		project.put("my_ws_name", "App" + scId);
		project.put("my_app_name", "App " + scId);
		project.put("sc_ver_code", "1");
		project.put("sc_ver_name", "1.0");
		ScManager.insertMySc(scId, project);
		// Seeds main.xml under the preference file P13_<id> before the editor is built, set up and
		// paused.
		new SharedPreferenceUtil(app, "P13_" + scId).putObject("main.xml", VIEW + "\n");
		Robolectric.buildActivity(DesignActivity.class, new Intent(app, DesignActivity.class).putExtra("sc_id", scId)).setup().pause();
		return scId;
	}

	private HashMap<String, Object> share(String title, String logic) throws Exception {
		HashMap<String, Object> params = new HashMap<>();
		// Every text field gets the title, so a row can be recognised by title, app name or
		// package.
		for (String key : new String[]{"title", "content", "app_name", "pkg_name", "apk_name"}) params.put(key, title);
		params.put("user_id", userId);
		params.put("proj_share_yn", "Y");
		params.put("language", "en");
		params.put("sketchware_ver", "69");
		// Project data in three sections: #project with the metadata a saved copy takes over
		// (package com.my.saved), #view holding main.xml with VIEW, and #logic with the given
		// text.
		String data = "#project\n{\"my_sc_pkg_name\":\"com.my.saved\",\"my_ws_name\":\"Saved\",\"my_app_name\":\"Saved\",\"sc_ver_code\":\"1\",\"sc_ver_name\":\"1.0\"}\n#view\n@main.xml\n" + VIEW + "\n#logic\n" + logic + "\n";
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		// One 8×8 PNG serves as the icon and as the single screenshot.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", icon);
		api.shareProject(params, icon.toByteArray(), fileUtil.textToBytes(data), new byte[0], Collections.singletonList(icon.toByteArray()));
		return newestShare();
	}

	/**
	 * Newest share of this account, relying on rows coming newest first; null if it has none.
	 */
	private HashMap<String, Object> newestShare() throws Exception {
		HashMap<String, Object> params = new HashMap<>();
		params.put("user_id", userId);
		List<Object> rows = api.reqRecentSharedProject(params);
		return rows == null ? null : (HashMap<String, Object>) rows.get(0);
	}

	private HashMap<String, Object> detail(int sharedId) throws Exception {
		HashMap<String, Object> params = new HashMap<>();
		params.put("shared_id", sharedId);
		List<Object> rows = api.reqSharedProjectDetail(params);
		return rows == null ? null : (HashMap<String, Object>) rows.get(0);
	}

	@Test
	public void sharesANewProjectAfterTheTermsButNotBeyondTheQuotaUnpaid() throws Exception {
		String scId = localProject();
		// share_type 0 with sc_id starts sharing a local project as a new share.
		Intent intent = new Intent(app, ShareProjectActivity.class).putExtra("share_type", 0).putExtra("sc_id", scId);
		ShareProjectActivity form = Robolectric.buildActivity(ShareProjectActivity.class, intent).setup().get();
		// The terms dialog comes first; agreeing opens ShareConsentActivity for a result, and its
		// result code after btn_agree is handed back to the form by hand, since a separately built
		// activity does not deliver it.
		until(() -> ShadowDialog.getLatestDialog() != null);
		clickDialog(app.getString(R.string.common_word_agree));
		Intent consent = shadowOf(form).getNextStartedActivityForResult().intent;
		ShareConsentActivity consentScreen = Robolectric.buildActivity(ShareConsentActivity.class, consent).setup().get();
		tap(consentScreen.findViewById(R.id.btn_agree));
		shadowOf(form).receiveResult(consent, shadowOf(consentScreen).getResultCode(), null);
		((EditText) form.findViewById(R.id.et_title)).setText("My first share");
		((EditText) form.findViewById(R.id.et_desc)).setText("A calculator");
		File png = new File(app.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Hands the form the PNG's file URI as a result for request code 207.
		form.onActivityResult(207, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		tap(form.findViewById(R.id.btn_save));
		until(form::isFinishing);
		HashMap<String, Object> row = newestShare();
		assertEquals("My first share", row.get("title"));
		// One screenshot was given, so images_seq is "1".
		assertEquals("1", row.get("images_seq"));
		int sharedId = MapUtil.getInt(row, "shared_id");
		// Reads the stored project data from shared/<id % 10>/<id>/sketchware.data and checks that
		// the layout the editor stored for main.xml went into its #view section.
		byte[] data = Files.readAllBytes(new File(StubServer.dataDir(), "shared/" + sharedId % 10 + "/" + sharedId + "/sketchware.data").toPath());
		String views = new SharedPreferenceUtil(app, "P13_" + scId).getString("main.xml");
		assertTrue(views.contains("\"linear1\"") && fileUtil.bytesToText(data).contains("#view\n@main.xml\n" + views));

		// Nine more shares bring the account to ten; opening the form again then shows a dialog,
		// and choosing purchase opens InAppActivity.
		for (int i = 0; i < 9; i++) share("filler " + i, "");
		form = Robolectric.buildActivity(ShareProjectActivity.class, intent).setup().get();
		until(() -> ShadowDialog.getLatestDialog().isShowing());
		clickDialog(app.getString(R.string.common_word_purchase));
		Intent purchase = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(InAppActivity.class.getName(), purchase.getComponent().getClassName());
		InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, purchase).setup().get();
		tap(inApp.findViewById(R.id.btn_buy));
		// Tapping buy leaves the purchase screen open, and the account still has exactly ten
		// shares.
		assertFalse(inApp.isFinishing());
		assertEquals(10, api.getSharedProjectCount(new HashMap<>(Collections.singletonMap("user_id", (Object) userId))));
	}

	@Test
	public void editsAShareAndOverwritesOneWithALocalProject() throws Exception {
		HashMap<String, Object> row = share("Before", "");
		// share_type 2 edits an existing share, passed as its row in shared_data.
		Intent edit = new Intent(app, ShareProjectActivity.class).putExtra("share_type", 2).putExtra("shared_data", row);
		ShareProjectActivity form = Robolectric.buildActivity(ShareProjectActivity.class, edit).setup().get();
		((EditText) form.findViewById(R.id.et_title)).setText("After");
		tap(form.findViewById(R.id.btn_save));
		until(form::isFinishing);
		assertEquals("After", detail(MapUtil.getInt(row, "shared_id")).get("title"));

		String scId = localProject();
		ArrayList<HashMap<String, Object>> shares = new ArrayList<>(Collections.singletonList(detail(MapUtil.getInt(row, "shared_id"))));
		// share_type 1 overwrites one of the listed shares with the local project; afterwards the
		// row carries the local app name and one screenshot.
		Intent overwrite = new Intent(app, ShareProjectActivity.class).putExtra("share_type", 1).putExtra("sc_id", scId).putExtra("shared_list", shares);
		form = Robolectric.buildActivity(ShareProjectActivity.class, overwrite).setup().get();
		tap(form.findViewById(R.id.btn_save));
		until(form::isFinishing);
		HashMap<String, Object> after = detail(MapUtil.getInt(row, "shared_id"));
		assertEquals("App " + scId, after.get("app_name"));
		assertEquals("1", after.get("images_seq"));
	}

	@Test
	public void homeListsEditorsChoiceFavouritesAndRecentAndPagesFurther() throws Exception {
		// Twelve shares, the newest titled Recent 11, which must head the recent list.
		for (int i = 0; i < 12; i++) share("Recent " + i, "");
		HashMap<String, Object> choice = new HashMap<>();
		choice.put("shared_id", MapUtil.getInt(newestShare(), "shared_id"));
		choice.put("choice_type", 1);
		// Marks the newest share as editor's choice so it must appear in that list.
		assertTrue(api.setEditorsChoice(choice));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedListAdmobFragment home = new SharedListAdmobFragment();
		// commitNow attaches the fragment at once, so its loading has started before the wait
		// below.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
		until(() -> !home.isLoading && home.recentProjects.size() > 0);
		assertEquals("Recent 11", MapUtil.getString((HashMap) home.recentProjects.get(0), "title"));
		assertTrue(home.editorChoiceProjects.stream().anyMatch(row -> choice.get("shared_id").equals(MapUtil.getInt((HashMap) row, "shared_id"))));
		assertTrue(home.favoriteProjects.size() > 0);
		int firstPage = home.recentProjects.size();
		// Asks for the next page as scrolling would; the wait expects it to add rows to the list.
		home.recentScrollListener.onLoadMore(1, firstPage, home.recentList);
		until(() -> home.recentProjects.size() > firstPage);
	}

	@Test
	public void aboutTabShowsReportsMakesPrivatePicksAndIsDeletedByItsOwner() throws Exception {
		int sharedId = MapUtil.getInt(share("About me", ""), "shared_id");
		// Raises the session level to 9 before the detail screen opens.
		BaseSession.setLevel(9);
		Intent intent = new Intent(app, SharedProjectDetailActivity.class).putExtra("shared_id", sharedId);
		SharedProjectDetailActivity detail = Robolectric.buildActivity(SharedProjectDetailActivity.class, intent).setup().get();
		// The app name label is filled in once the detail has loaded.
		until(() -> "About me".equals(((TextView) detail.findViewById(R.id.tv_app_name)).getText().toString()));

		tap(detail.findViewById(R.id.report_project));
		View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The fifth reason, index 4, is picked below.
		RadioGroup reasons = (RadioGroup) report.findViewById(R.id.rg_type);
		((RadioButton) reasons.getChildAt(4)).setChecked(true);
		((EditText) report.findViewById(R.id.ed_input)).setText("spam");
		clickDialog(app.getString(R.string.common_word_submit));
		File log = new File(StubServer.dataDir(), "insert.log");
		// The report is written to insert.log; the pattern needs the id to end at a comma or
		// brace, so for id 12 a record with 123 does not match, and (?s) lets it span the whole
		// multi-line log.
		until(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).matches("(?s).*\"shared_id\":" + sharedId + "[,}].*"));

		tap(detail.findViewById(R.id.set_private));
		// Confirms through the alert's positive button; the row then shows proj_share_yn N, and
		// the editor's-choice step below sets choice_type 1 the same way.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		until(() -> "N".equals(detail(sharedId).get("proj_share_yn")));
		tap(detail.findViewById(R.id.set_editors_choice));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		until(() -> "1".equals(detail(sharedId).get("choice_type")));

		// Deleting closes the screen, and the detail lookup then returns null.
		tap(detail.findViewById(R.id.delete_project));
		clickDialog(app.getString(R.string.common_word_delete));
		until(detail::isFinishing);
		assertNull(detail(sharedId));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveAsNewMakesAnOwnProjectThroughTheProjectSettings() throws Exception {
		// The #logic section gets one event header so the copy carries logic.
		int sharedId = MapUtil.getInt(share("To copy", "@MainActivity.java_onCreate_initializeLogic"), "shared_id");
		Intent intent = new Intent(app, SharedProjectDetailActivity.class).putExtra("shared_id", sharedId);
		SharedProjectDetailActivity detail = Robolectric.buildActivity(SharedProjectDetailActivity.class, intent).setup().get();
		until(() -> "To copy".equals(((TextView) detail.findViewById(R.id.tv_app_name)).getText().toString()));
		// Save as new opens CustomModeSetActivity for a result; its result code and intent are
		// passed back to the detail screen by hand.
		tap(detail.findViewById(R.id.btn_save_as_new));
		until(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(CustomModeSetActivity.class.getName(), settings.getComponent().getClassName());
		CustomModeSetActivity set = Robolectric.buildActivity(CustomModeSetActivity.class, settings).setup().get();
		tap(set.findViewById(R.id.btn_mysc_init_save));
		until(set::isFinishing);
		shadowOf(detail).receiveResult(settings, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		until(detail::isFinishing);
		// The detail screen writes the new own project's id into its own intent under
		// save_as_new_id.
		String scId = detail.getIntent().getStringExtra("save_as_new_id");
		// The copy's package comes from the #project section written by share.
		assertEquals("com.my.saved", ScManager.getMySc(scId).get("my_sc_pkg_name"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView projects = (RecyclerView) main.findViewById(R.id.mysc_list);
		// A RecyclerView makes item views only during layout, so it is measured and laid out
		// before the item at position 1 is clicked.
		projects.measure(0, 0);
		projects.layout(0, 0, 1080, 4000);
		projects.findViewHolderForAdapterPosition(1).itemView.performClick();
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Robolectric.buildActivity(DesignActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Opening the copy in the editor shows the layout from the share's #view section.
		assertEquals("linear1", DesignDataManager.getAllViews("main.xml").get(0).id);
	}

	@Test
	public void aboutTabReportsTheLastReasonAndUndoesABanWithAReason() throws Exception {
		int sharedId = MapUtil.getInt(share("Flagged", ""), "shared_id");
		BaseSession.setLevel(9);
		Intent intent = new Intent(app, SharedProjectDetailActivity.class).putExtra("shared_id", sharedId);
		SharedProjectDetailActivity detail = Robolectric.buildActivity(SharedProjectDetailActivity.class, intent).setup().get();
		until(() -> "Flagged".equals(((TextView) detail.findViewById(R.id.tv_app_name)).getText().toString()));

		tap(detail.findViewById(R.id.report_project));
		View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		RadioGroup reasons = (RadioGroup) report.findViewById(R.id.rg_type);
		// The report dialog has eight reasons; the last, index 7, is labelled with the type_8
		// string.
		assertEquals(8, reasons.getChildCount());
		RadioButton other = (RadioButton) reasons.getChildAt(7);
		assertEquals(app.getString(R.string.shared_project_detail_about_report_project_title_reason_type_8), other.getText().toString());
		other.setChecked(true);
		((EditText) report.findViewById(R.id.ed_input)).setText("spam");
		clickDialog(app.getString(R.string.common_word_submit));
		// Lines are checked one at a time, so shared_id and reason_type 7 must appear in the same
		// record.
		File log = new File(StubServer.dataDir(), "insert.log");
		until(() -> log.exists() && Files.readAllLines(log.toPath()).stream().anyMatch(line ->
				line.matches(".*\"shared_id\":" + sharedId + "[,}].*") && line.matches(".*\"reason_type\":7[,}].*")));

		// Banning asks for a reason; after confirming, a new alert with its own input appears to
		// undo the ban, and its reason field must be visible.
		tap(detail.findViewById(R.id.ban_user));
		AlertDialog ban = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ban.findViewById(R.id.ed_input)).setText("spam");
		tap(ban.getButton(AlertDialog.BUTTON_POSITIVE));
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != ban && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ed_input) != null);
		AlertDialog undo = ShadowAlertDialog.getLatestAlertDialog();
		EditText reason = (EditText) undo.findViewById(R.id.ed_input);
		assertTrue(reason.isShown());
		reason.setText("banned by mistake");
		tap(undo.getButton(AlertDialog.BUTTON_POSITIVE));
		HashMap<String, Object> account = new HashMap<>();
		account.put("login_id", BaseSession.getLoginId());
		account.put("login_pwd", "pw");
		// Undoing the ban sets the account's level back to 0, as a fresh login reports.
		until(() -> MapUtil.getInt(api.checkLogin(account), "level") == 0);
	}

	@Test
	public void homePagerShowsItsPagesAgainWhenItsViewIsMadeAnew() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SharedListAdmobFragment home = new SharedListAdmobFragment();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
		until(() -> !home.isLoading);
		// Detaching and attaching makes the fragment build its view anew; the new pager must again
		// hold three pages.
		main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
		ViewGroup pager = (ViewGroup) home.getView().findViewById(R.id.shared_list_pager);
		until(() -> pager.getChildCount() == 3);
	}
}
