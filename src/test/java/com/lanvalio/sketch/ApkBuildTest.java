/*
 * End-to-end build tests. Each writes a project straight into the app's preference stores and file
 * folders, opens it from My projects, taps run, and inspects what the build leaves. build tells
 * success from failure by the toast or dialog it ends with. The custom-project test then opens the
 * APK as a signed jar and checks its entries, dex class names and aapt badging, then the send
 * intent. The other two cover built-in example images, and a corrupt image that must fail with the
 * aapt message and leave no APK.
 */
package com.lanvalio.sketch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.fragment.MyScListFragment;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.ScManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkBuildTest extends ScreenTestBase {
	private static final Gson gson = new Gson();

	/** An own project whose store holds one view per screen (main first), as the editor leaves it. */
	static void ownProject(String scId, String name, ViewBean... screens) {
		// The package name comes from the lower-cased name, so Dice gives com.my.dice, which the
		// dex and badging checks expect.
		HashMap<String, Object> project = new HashMap<>();
		project.put("sc_id", scId);
		project.put("my_sc_pkg_name", "com.my." + name.toLowerCase());
		project.put("my_ws_name", name);
		project.put("my_app_name", name + " App");
		// These version values reappear in the aapt badging assertion.
		project.put("sc_ver_code", "3");
		project.put("sc_ver_name", "1.2");
		project.put("my_sc_reg_dt", "20240101120000");
		project.put("custom_icon", true);
		ScManager.insertMySc(scId, project);
		// main is left out of this list; only screen1 onward are written, one JSON line each.
		String files = "";
		for (int i = 0; i < screens.length; i++) {
			String screen = i == 0 ? "main" : "screen" + i;
			if (i > 0) files += gson.toJson(new ProjectFileBean(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, screen)) + "\n";
			// Every view is placed directly under root.
			screens[i].parent = "root";
			// Each screen's layout is stored under its xml name as one JSON line per view.
			new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P13_" + scId).putObject(screen + ".xml", gson.toJson(screens[i]) + "\n");
		}
		// With a single screen this stays empty; with two it holds the one line for screen1.
		new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P17_" + scId).putObject("activity", files);
	}

	static ViewBean view(String id, int type, String image) {
		ViewBean bean = new ViewBean(id, type);
		bean.image.resName = image;
		return bean;
	}

	/** Opens the project from My projects and runs it; returns the build's error message, or null. */
	static String build(MainActivity main) throws Exception {
		((MyScListFragment) main.getSupportFragmentManager().getFragments().get(1)).recyclerViewUpdate();
		// Row 1 of the refreshed list is taken as the inserted project.
		row((RecyclerView) main.findViewById(R.id.mysc_list), 1).performClick();
		// The click starts an activity for result; the test waits for that before taking the
		// design screen.
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		DesignActivity design = next(main, DesignActivity.class);
		ShadowToast.reset();
		shadowOf(design).clickMenuItem(R.id.menu_view_run);
		// Polls up to 3000 times at 50 ms, about 150 seconds, while the progress dialog is up and
		// no toast has appeared, idling the main looper each round so the build's callbacks run.
		for (int i = 0; i < 3000 && ShadowToast.getLatestToast() == null && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A toast means success and gives null; otherwise the latest dialog is taken as the error
		// alert and its message is returned.
		return ShadowToast.getLatestToast() != null ? null : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static File png(String path, int color) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// An 8 by 8 image of one colour is enough for a valid PNG.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static byte[] read(JarFile jar, JarEntry entry) throws Exception {
		try (InputStream in = jar.getInputStream(entry)) {
			return com.lanvalio.sketch.lib.utils.FileUtil.readAll(in);
		}
	}

	@Test
	public void customProjectBuildsToASignedApkThatSendAndShareOffer() throws Exception {
		// Two screens: main with a button, and screen1 with an image using the resource ball.
		ownProject("601", "Dice", view("button1", 3, ""), view("imageview1", 6, "ball"));
		// ball is registered as a file image, so the build takes it from the image folder written
		// next.
		new SharedPreferenceUtil(RuntimeEnvironment.getApplication(), "P18_601").putObject("images",
				gson.toJson(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_FILE, "ball", "ball.png")) + "\n");
		png(Defines.getImageHome() + "/601/ball.png", 0xFF2E7D32);
		byte[] icon = Files.readAllBytes(png(Defines.getIconHome() + "/601/icon.png", 0xFFC62828).toPath());
		MainActivity main = launch(MainActivity.class, null);
		assertNull(build(main));

		File apk = new File(Defines.getMyScWorkSpaceHome("601"), "bin/Dice.apk");
		HashMap<String, byte[]> entries = new HashMap<>();
		try (JarFile jar = new JarFile(apk, true)) {
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
				JarEntry entry = e.nextElement();
				// The entry is read fully before its signers are asked for, since a JarFile only
				// knows them after that.
				entries.put(entry.getName(), read(jar, entry));
				// META-INF holds the signature files themselves, which are not signed.
				if (!entry.getName().startsWith("META-INF/")) assertNotNull(entry.getName(), entry.getCodeSigners());
			}
		}
		for (String name : new String[]{"AndroidManifest.xml", "resources.arsc", "res/layout/main.xml", "res/layout/screen1.xml", "classes.dex"})
			assertTrue(name, entries.containsKey(name));
		// ISO-8859-1 maps each byte to one char, so the class descriptors in the dex can be found
		// with contains.
		String dex = new String(entries.get("classes.dex"), StandardCharsets.ISO_8859_1);
		assertTrue(dex.contains("Lcom/my/dice/MainActivity;") && dex.contains("Lcom/my/dice/Screen1Activity;"));
		ArrayList<String> images = new ArrayList<>();
		// Folder names are stripped, so ball.png is found whichever drawable folder it lands in.
		for (String name : entries.keySet()) if (name.startsWith("res/drawable")) images.add(name.replaceAll(".*/", ""));
		// The custom icon must appear as app_icon.png.
		assertTrue(images.toString(), images.contains("ball.png") && images.contains("app_icon.png"));

		// Needs the aapt tool on the path of the machine running the test.
		Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
		String badging = new String(com.lanvalio.sketch.lib.utils.FileUtil.readAll(aapt.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(badging, badging.contains("package: name='com.my.dice' versionCode='3' versionName='1.2'"));
		assertTrue(badging, badging.contains("application-label:'Dice App'"));
		assertTrue(badging, badging.contains("launchable-activity: name='com.my.dice.MainActivity'"));

		// Opens the row's menu and picks item 3; the started intent is a chooser whose inner
		// intent must carry the APK as a file URI.
		row((RecyclerView) main.findViewById(R.id.mysc_list), 1).findViewById(R.id.img_mysc_menu).performClick();
		((MyScListFragment) main.getSupportFragmentManager().getFragments().get(1)).onContextItemSelected(new RoboMenuItem(3));
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + apk.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void exampleProjectBuildsWithItsBuiltInImages() throws Exception {
		// rock is not registered as a file image, so the build must supply it itself; it is
		// expected in the xhdpi drawable folder.
		ownProject("102", "Rps", view("imageview1", 6, "rock"));
		assertNull(build(launch(MainActivity.class, null)));
		try (JarFile jar = new JarFile(new File(Defines.getMyScWorkSpaceHome("102"), "bin/Rps.apk"), true)) {
			assertNotNull(jar.getEntry("res/drawable-xhdpi-v4/rock.png"));
			assertTrue(new String(read(jar, jar.getJarEntry("classes.dex")), StandardCharsets.ISO_8859_1).contains("Lcom/my/rps/MainActivity;"));
		}
	}

	@Test
	public void brokenImageFailsTheBuildWithItsMessageAndNoApk() throws Exception {
		ownProject("601", "Dice", view("imageview1", 6, "ball"));
		File image = new File(Defines.getImageHome() + "/601/ball.png");
		image.getParentFile().mkdirs();
		// Text bytes under a .png name make the resource step fail.
		Files.write(image.toPath(), "not an image".getBytes("UTF-8"));
		String message = build(launch(MainActivity.class, null));
		// The message must come from aapt and name the file.
		assertTrue(message, message.startsWith("aapt: ") && message.contains("ball.png"));
		// A failed build leaves no APK behind.
		assertFalse(new File(Defines.getMyScWorkSpaceHome("601"), "bin/Dice.apk").exists());
	}
}
