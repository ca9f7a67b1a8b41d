/*
 * Tests the publish wizard, PublishActivity, against stub Play endpoints. signIn builds own
 * project 601 under a unique name and package with version code 3, gives it an icon, logs in, and
 * deletes the service-account key; tests that need the key recreate it with serviceAccount.
 * PlayEndpoints.addApp registers a store app, and app(pkg) exposes the listings, images, tracks
 * and apks the wizard uploaded, which the tests check after publishing. Steps advance through
 * tv_nextbtn, and each new step is awaited with until(activity, id) before the test types into it.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.lib.base.BaseSession;
import com.lanvalio.sketch.manager.ScManager;
import com.lanvalio.sketch.publish.GooglePublishExceptionDialogActivity;
import com.lanvalio.sketch.publish.OneFinalStepActivity;
import com.lanvalio.sketch.publish.PublishActivity;
import com.lanvalio.sketch.publish.account.PublishAccountSettingActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;
import com.lanvalio.sketch.stubserver.PlayEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class PublishTest extends ScreenTestBase {
	private String name;
	private String pkg;

	/** A logged-in user (the keystore calls send its login and session) with an own project, version code 3. */
	@Before
	public void signIn() throws Exception {
		// The nanoTime suffix keeps each test's package apart in the shared stub store.
		name = "pub" + System.nanoTime();
		pkg = "com.my." + name;
		ApkBuildTest.ownProject("601", name, ApkBuildTest.view("button1", 3, ""));
		ApkBuildTest.png(Defines.getIconHome() + "/601/icon.png", 0xFF2E7D32);
		logInAs(name, name);
		new File(Defines.getPublishDir(), "service_account.json").delete();
	}

	private static void serviceAccount() throws Exception {
		PlayEndpoints.createServiceAccount(new File(Defines.getPublishDir(), "service_account.json"));
	}

	private static <T extends View> T find(Activity activity, int id) {
		// The return type is inferred at each call site, so callers need no cast.
		return activity.findViewById(id);
	}

	private static void next(PublishActivity wizard) {
		find(wizard, R.id.tv_nextbtn).performClick();
	}

	private static void until(Activity activity, int id) throws Exception {
		// Waits both for the step's view and for any open dialog to close, so the test does not
		// act while a step is still loading.
		until(() -> activity.findViewById(id) != null && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
	}

	private static File file(String name, byte[] data) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** Answers the screen's last request (a picker) with the file. */
	private static void pick(Activity activity, File file) {
		// Answers the latest for-result request with RESULT_OK and the file's Uri, as a file
		// picker would.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static PublishActivity wizard(Intent intent) throws Exception {
		PublishActivity wizard = launch(PublishActivity.class, intent);
		// Loading ends either when the app name is filled in or when the wizard has started
		// another screen, such as the error screen for an unknown package.
		until(() -> ((TextView) find(wizard, R.id.tv_app_name)).length() > 0 || shadowOf(wizard).peekNextStartedActivity() != null);
		return wizard;
	}

	/** Commits the edit from the preview step; returns the completion screen's text. */
	private static String publish(PublishActivity wizard) throws Exception {
		next(wizard);
		until(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
		// The completion screen is launched by hand from the intent the wizard started; its OK
		// result, passed back, closes the wizard.
		PublishCompleteActivity complete = launch(PublishCompleteActivity.class, shadowOf(wizard).getNextStartedActivityForResult().intent);
		find(complete, R.id.btn_ok).performClick();
		returnResult(wizard, complete);
		assertTrue(wizard.isFinishing());
		return ((TextView) find(complete, R.id.tv_message)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void wholeWizardUploadsTheSignedReleaseAndCommitsIt() throws Exception {
		// The app already has version code 2, so the project's 3 is a valid upgrade; afterwards
		// apks holds two entries.
		PlayEndpoints.addApp(pkg, "en-US", 2);
		serviceAccount();
		PublishActivity wizard = launch(PublishActivity.class, null);
		((ListView) find(wizard, R.id.lv_projects)).performItemClick(null, 0, 0);
		until(() -> find(wizard, R.id.tv_nextbtn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, find(wizard, R.id.lv_projects).getVisibility());
		assertEquals(name + " App", ((TextView) find(wizard, R.id.tv_app_name)).getText().toString());
		next(wizard);
		next(wizard);
		until(wizard, R.id.ed_title);
		((EditText) find(wizard, R.id.ed_title)).setText("Dice");
		((EditText) find(wizard, R.id.ed_short_desc)).setText("Roll it");
		((EditText) find(wizard, R.id.ed_full_desc)).setText("A dice to roll");
		next(wizard);
		until(wizard, R.id.btn_icon);
		find(wizard, R.id.btn_icon).performClick();
		pick(wizard, new File(Defines.getIconHome() + "/601/icon.png"));
		find(wizard, R.id.btn_screenshot).performClick();
		pick(wizard, file("shot.png", new byte[]{4, 5, 6}));
		// The screenshot counter updates asynchronously, so the test waits for it to read "1 …".
		until(() -> ((TextView) find(wizard, R.id.tv_screenshots)).getText().toString().startsWith("1 "));
		next(wizard);
		until(wizard, R.id.ed_release_notes);
		((EditText) find(wizard, R.id.ed_release_notes)).setText("First release");
		next(wizard);
		until(wizard, R.id.rg_apk);
		next(wizard);
		until(wizard, R.id.tv_release_notes);
		assertEquals("Dice", ((TextView) find(wizard, R.id.tv_title)).getText().toString());

		String shown = publish(wizard);
		// The completion text names the production track and version code 3.
		assertTrue(shown, shown.contains("production") && shown.contains("3"));
		Map<String, Object> app = PlayEndpoints.app(pkg);
		assertEquals("Roll it", ((Map<String, Map<String, Object>>) app.get("listings")).get("en-US").get("shortDescription"));
		Map<String, List<Object>> images = ((Map<String, Map<String, List<Object>>>) app.get("images")).get("en-US");
		assertEquals(1, images.get("icon").size());
		assertEquals(1, images.get("phoneScreenshots").size());
		// The production track's first release lists only the uploaded code 3.
		Map<String, Object> release = (Map<String, Object>) ((List<Object>) ((Map<String, Map<String, Object>>) app.get("tracks")).get("production").get("releases")).get(0);
		assertEquals("[3]", release.get("versionCodes").toString());
		assertEquals(3, ((Map<String, Object>) ((List<Object>) app.get("apks")).get(1)).get("versionCode"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withoutUploadTheReleaseStepLeadsToThePreviewAndReleasesTheHeldApk() throws Exception {
		PlayEndpoints.addApp(pkg, "en-US", 3);
		serviceAccount();
		PublishActivity wizard = wizard(new Intent().putExtra("sc_id", "601"));
		next(wizard);
		((RadioGroup) find(wizard, R.id.rg_upload_apk)).check(R.id.rb_upload_no);
		next(wizard);
		until(wizard, R.id.ed_title);
		next(wizard);
		until(wizard, R.id.btn_icon);
		next(wizard);
		until(wizard, R.id.ed_release_notes);
		assertFalse(find(wizard, R.id.ed_version_code).isEnabled());
		((EditText) find(wizard, R.id.ed_release_notes)).setText("Fixes");
		next(wizard);
		until(wizard, R.id.tv_release_notes);
		assertNull(find(wizard, R.id.rg_apk));
		assertEquals("Fixes", ((TextView) find(wizard, R.id.tv_release_notes)).getText().toString());

		assertTrue(publish(wizard).contains("3"));
		Map<String, Object> app = PlayEndpoints.app(pkg);
		Map<String, Object> release = (Map<String, Object>) ((List<Object>) ((Map<String, Map<String, Object>>) app.get("tracks")).get("production").get("releases")).get(0);
		assertEquals("Fixes", ((Map<String, Object>) ((List<Object>) release.get("releaseNotes")).get(0)).get("text"));
		// No new APK was added, so the release refers to the one already stored with code 3.
		assertEquals(1, ((List<Object>) app.get("apks")).size());
	}

	@Test
	public void exampleStartedAsAnOwnProjectWithNoVersionGoesOnToTheStoreListing() throws Exception {
		MainActivity main = launch(MainActivity.class, null);
		row((RecyclerView) main.findViewById(R.id.sc_list), 1).performClick();
		ScDetailActivity detail = next(main, ScDetailActivity.class);
		detail.findViewById(R.id.btn_start).performClick();
		MyScSetActivity set = next(detail, MyScSetActivity.class);
		set.findViewById(R.id.btn_mysc_init_save).performClick();
		until(set::isFinishing);
		String scId = detail.getIntent().getStringExtra("sc_id");
		// The package is taken from the saved project, and the app is registered without a
		// version.
		PlayEndpoints.addApp((String) ScManager.getMySc(scId).get("my_sc_pkg_name"), "en-US");
		serviceAccount();
		PublishActivity wizard = wizard(new Intent().putExtra("sc_id", scId));
		next(wizard);
		next(wizard);
		until(wizard, R.id.ed_title);
	}

	@Test
	public void aProjectThatFailsToBuildShowsTheCompileErrorAndStaysOnTheUploadChoice() throws Exception {
		// The project is rebuilt with an image view whose "ball" image holds plain text, so the
		// APK build fails.
		ApkBuildTest.ownProject("601", name, ApkBuildTest.view("imageview1", 6, "ball"));
		File image = new File(Defines.getImageHome() + "/601/ball.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), "not an image".getBytes("UTF-8"));
		PlayEndpoints.addApp(pkg, "en-US", 2);
		serviceAccount();
		PublishActivity wizard = wizard(new Intent().putExtra("sc_id", "601"));
		next(wizard);
		next(wizard);
		// The failure appears as a compile-error dialog, and the wizard stays on the upload choice
		// instead of moving to the listing.
		until(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wizard.getString(R.string.publish_title_dialog_compile_apk_failed)));
		assertNotNull(find(wizard, R.id.rg_upload_apk));
		assertNull(find(wizard, R.id.ed_title));
	}

	@Test
	public void wizardNeedsALoginAndAsksForAMissingKeyFileWhichTheSettingScreenKeeps() throws Exception {
		BaseSession.clearSession();
		// Without a session, the wizard finishes as soon as it is launched.
		assertTrue(launch(PublishActivity.class, new Intent().putExtra("sc_id", "601")).isFinishing());
		logInAs(name, name);
		PublishActivity wizard = launch(PublishActivity.class, new Intent().putExtra("sc_id", "601"));
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// signIn deleted the key, so the wizard reports an invalid key file; the dialog's button
		// opens the account setting screen.
		assertTrue(text(dialog).contains(wizard.getString(R.string.publish_title_dialog_invalid_json)));
		button(dialog).performClick();
		PublishAccountSettingActivity setting = next(wizard, PublishAccountSettingActivity.class);
		find(setting, R.id.btn_ok).performClick();
		pick(setting, file("notes.json", "{}".getBytes()));
		// A JSON file that is not a service-account key is refused, and the setting screen stays
		// open.
		assertFalse(setting.isFinishing());
		File key = new File(RuntimeEnvironment.getApplication().getCacheDir(), "key.json");
		PlayEndpoints.createServiceAccount(key);
		find(setting, R.id.btn_ok).performClick();
		pick(setting, key);
		assertTrue(setting.isFinishing());
		// An accepted key is copied byte for byte into the publish directory.
		assertArrayEquals(Files.readAllBytes(key.toPath()), Files.readAllBytes(new File(Defines.getPublishDir(), "service_account.json").toPath()));
	}

	@Test
	public void keyThatGoogleRefusesShowsTheAuthorizationDialog() throws Exception {
		serviceAccount();
		File key = new File(Defines.getPublishDir(), "service_account.json");
		// Renaming "publisher-" to "deleted-" in the key makes the stub refuse it, which triggers
		// the authorization dialog.
		Files.write(key.toPath(), new String(Files.readAllBytes(key.toPath()), "UTF-8").replace("publisher-", "deleted-").getBytes("UTF-8"));
		PublishActivity wizard = launch(PublishActivity.class, new Intent().putExtra("sc_id", "601"));
		until(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wizard.getString(R.string.publish_title_dialog_authorization_error)));
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
		assertNotNull(next(wizard, PublishAccountSettingActivity.class));
	}

	@Test
	public void uploadOfAVersionCodeNotAboveTheTracksClosesTheWizard() throws Exception {
		PlayEndpoints.addApp(pkg, "en-US", 3);
		serviceAccount();
		PublishActivity wizard = wizard(new Intent().putExtra("sc_id", "601"));
		next(wizard);
		next(wizard);
		// These steps are title, images, release and APK choice; the last next uploads code 3 to
		// an app whose tracks already hold 3.
		for (int step : new int[]{R.id.ed_title, R.id.btn_icon, R.id.ed_version_code, R.id.rg_apk}) {
			until(wizard, step);
			next(wizard);
		}
		until(() -> shadowOf(wizard).peekNextStartedActivity() != null);
		GooglePublishExceptionDialogActivity error = next(wizard, GooglePublishExceptionDialogActivity.class);
		// The stub's reason is passed to the error screen, whose OK closes the wizard; apks keeps
		// only its original entry.
		assertEquals("apkUpgradeVersionConflict", error.getIntent().getStringExtra("reason"));
		find(error, R.id.btn_ok).performClick();
		returnResult(wizard, error);
		assertTrue(wizard.isFinishing());
		assertEquals(1, ((List<?>) PlayEndpoints.app(pkg).get("apks")).size());
	}

	@Test
	public void unknownPackageLeadsToTheFinalStepInThePlayConsole() throws Exception {
		serviceAccount();
		// No app was registered for the package, so loading ends on the error screen, and after it
		// comes the Play Console final-step screen naming the package.
		PublishActivity wizard = wizard(new Intent().putExtra("sc_id", "601"));
		GooglePublishExceptionDialogActivity error = next(wizard, GooglePublishExceptionDialogActivity.class);
		find(error, R.id.btn_ok).performClick();
		returnResult(wizard, error);
		OneFinalStepActivity finalStep = next(wizard, OneFinalStepActivity.class);
		assertTrue(((TextView) find(finalStep, R.id.tv_message)).getText().toString().contains(pkg));
		assertTrue(wizard.isFinishing());
	}

	private static String text(View view) {
		// Joins the text of every TextView depth-first, with a newline after each; buttons count
		// as TextViews here as well.
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		String text = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text += text(((ViewGroup) view).getChildAt(i));
		return text;
	}

	private static Button button(View view) {
		// Returns the first Button found depth-first, or null when the tree has none.
		if (view instanceof Button) return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button button = button(((ViewGroup) view).getChildAt(i));
			if (button != null) return button;
		}
		return null;
	}
}
