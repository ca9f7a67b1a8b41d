package com.lanvalio.sketch.define;

import android.content.Context;

import com.lanvalio.sketch.editor.src.ManifestSourceMaker;
import com.lanvalio.sketch.lib.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The folder of one project's app: its manifest, layouts (res/layout) and the built apk (bin).
 * The build's runtime folders (bin, gen) are not uploaded with the workspace.
 */
public class Workspace {
	public String wsHome;
	public String pkgName;
	public String apkName;
	public String appName;
	public String outApk;
	public String uploadZip;
	public ArrayList<String> excepFileList = new ArrayList<>();
	private Context context;

	public Workspace(Context context, String wsHome, String pkgName, String apkName, String appName) {
		this.context = context;
		this.wsHome = wsHome;
		this.pkgName = pkgName;
		this.apkName = apkName;
		this.appName = appName;
		this.outApk = wsHome + File.separator + "bin" + File.separator + apkName + ".apk";
		excepFileList.add(new File(wsHome, "bin").getAbsolutePath());
		excepFileList.add(new File(wsHome, "gen").getAbsolutePath());
	}

	public boolean existApkFile() {
		return new File(outApk).exists();
	}

	/**
	 * The manifest goes to the workspace's root, every other xml file to res/layout.
	 */
	public void saveFile(String name, String content) throws IOException {
		File file = name.equals("AndroidManifest.xml") ? new File(wsHome, name)
				: new File(wsHome + File.separator + "res" + File.separator + "layout", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	public void createRuntimeFile() {
		new File(wsHome, "bin").mkdirs();
		new File(wsHome, "gen").mkdirs();
	}

	public void deleteRuntimeFile() {
		new FileUtil().deleteDir(new File(wsHome, "gen"));
	}

	/**
	 * Writes the manifest when the workspace has none yet, so that an upload always holds one:
	 * the template's MainActivity.
	 */
	public void dumpManifestXml() {
		if (new File(wsHome, "AndroidManifest.xml").exists()) return;
		ManifestSourceMaker maker = new ManifestSourceMaker(context, null, this);
		maker.saveSource();
	}
}
