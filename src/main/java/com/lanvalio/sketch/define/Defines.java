package com.lanvalio.sketch.define;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on the device's storage, and the id prefixes of the widgets.
 */
public class Defines {
	public static String getSketchHome() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".sketch";
	}

	public static String getSketchMyscHome() {
		return getSketchHome() + File.separator + "mysc";
	}

	public static String getMyScWorkSpaceHome(String scId) {
		return getSketchMyscHome() + File.separator + scId;
	}

	public static String getImageHome() {
		return getSketchHome() + File.separator + "resources" + File.separator + "images";
	}

	public static String getResourceDir() {
		return getSketchHome() + File.separator + "resources" + File.separator + "sounds";
	}

	/**
	 * Folder of a project's own data files.
	 */
	public static String getProjectPath(String scId) {
		return getSketchHome() + File.separator + "data" + File.separator + scId;
	}

	public static void setupProject(Context context, String scId) {
		new File(getMyScWorkSpaceHome(scId)).mkdirs();
	}

	public static String getViewDir() {
		return getSketchHome() + File.separator + "resources" + File.separator + "fonts";
	}

	// The files a share carries in res.zip: the project's images, sounds and fonts.
	public static String getAssetsPath() {
		return getImageHome();
	}

	public static String getJarsPath() {
		return getResourceDir();
	}

	public static String getLibsPath() {
		return getViewDir();
	}

	public static void init(String scId) {
		for (String dir : new String[]{getAssetsPath(), getJarsPath(), getLibsPath(), getProjectPath("")})
			new File(dir, scId).mkdirs();
	}

	public static String getIconHome() {
		return getSketchHome() + File.separator + "resources" + File.separator + "icons";
	}

	/** The publish wizard's folder: the service account's key file. */
	public static String getPublishDir() {
		return getSketchHome() + File.separator + "publish";
	}

	// The publish wizard's builds: the folders of a project's images, sounds and fonts (by sc_id), as the editor's build reads them.
	public static String getSaveDir() {
		return getImageHome();
	}

	public static String getLibDir() {
		return getResourceDir();
	}

	public static String getLayoutDir() {
		return getViewDir();
	}

	public static String getResourcesDir(String scId) {
		return getImageHome() + File.separator + scId;
	}

	public static String getReleaseDir() {
		return getSketchHome() + File.separator + "release";
	}

	public static String getTempImgHome() {
		return getSketchHome() + File.separator + "temp" + File.separator + "images";
	}

	public static String getDownloadApkHome() {
		return getSketchHome() + File.separator + "download" + File.separator + "apk";
	}

	public static String getDownloadDataHome() {
		return getSketchHome() + File.separator + "download" + File.separator + "data";
	}

	public static String getWidgetPrefix(int type) {
		switch (type) {
			case 0: return "linear";
			case 3: return "button";
			case 4: return "textview";
			case 5: return "edittext";
			case 6: return "imageview";
			case 9: return "listview";
			case 10: return "spinner";
			case 11: return "checkbox";
			default: return "view";
		}
	}
}
