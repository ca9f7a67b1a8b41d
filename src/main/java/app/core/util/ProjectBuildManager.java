package app.core.util;

import android.content.Context;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.Workspace;
import com.lanvalio.sketch.editor.src.ManifestSourceMaker;
import com.lanvalio.sketch.editor.src.XmlSourceMaker;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.manager.DesignDataManager;
import com.lanvalio.sketch.manager.ProjectFileManager;
import com.lanvalio.sketch.manager.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The Android project of the user's app in its workspace: AndroidManifest.xml, res (layouts,
 * images, sounds, the icon), assets (fonts), gen (one Activity per screen, and R from aapt) and
 * bin (what the build makes; the signed APK is releaseApkPath, the workspace's outApk). The
 * generated activities show their screen's layout: the logic tab's blocks are not turned into Java.
 */
public class ProjectBuildManager {
	public String resDir;
	public String assetsDir;
	public String packageName;
	public String releaseApkPath;
	public final String genDir;
	public final String binDir;
	public final String versionCode;
	public final String versionName;
	public final Workspace workspace;
	private final Context context;
	private final String scId;
	private final FileUtil fileUtil = new FileUtil();

	public ProjectBuildManager(Context context, String projectDir, HashMap<String, Object> projectData) {
		this.context = context;
		scId = MapUtil.getString(projectData, "sc_id");
		packageName = MapUtil.getString(projectData, "my_sc_pkg_name");
		String code = MapUtil.getString(projectData, "sc_ver_code");
		String name = MapUtil.getString(projectData, "sc_ver_name");
		versionCode = code.isEmpty() ? "1" : code;
		versionName = name.isEmpty() ? "1.0" : name;
		workspace = new Workspace(context, projectDir, packageName, MapUtil.getString(projectData, "my_ws_name"),
				MapUtil.getString(projectData, "my_app_name"));
		resDir = projectDir + File.separator + "res";
		assetsDir = projectDir + File.separator + "assets";
		genDir = projectDir + File.separator + "gen";
		binDir = projectDir + File.separator + "bin";
		releaseApkPath = workspace.outApk;
	}

	public void initBuildDirs() {
		workspace.createRuntimeFile();
		fileUtil.makeDir(resDir);
		fileUtil.makeDir(assetsDir);
	}

	/** Drops what an earlier build made or copied; the layouts and the manifest stay. */
	public void cleanBuildDirs() {
		for (String dir : new String[]{genDir, binDir, assetsDir, resDir + File.separator + "drawable-xhdpi", resDir + File.separator + "raw"})
			fileUtil.deleteDir(dir);
		initBuildDirs();
	}

	/** The app's own icon stands for the user's app until a custom one is set. */
	public void prepareAssets(Context context) throws IOException {
		writeDrawable(context, R.drawable.default_icon, "app_icon");
	}

	/** One Activity per screen, in the app's package, that shows the screen's layout. */
	public void prepareProject() throws IOException {
		File src = new File(genDir, packageName.replace('.', File.separatorChar));
		fileUtil.deleteDir(src);
		for (int i = 0; i < ProjectFileManager.javaFileList.size(); i++) {
			String java = ProjectFileManager.javaFileList.get(i);
			String name = java.substring(0, java.length() - ".java".length());
			String layout = ProjectFileManager.xmlFileList.get(i);
			fileUtil.writeText(new File(src, java).getPath(), "package " + packageName + ";\n\n"
					+ "public class " + name + " extends android.app.Activity {\n"
					+ "\t@Override\n\tprotected void onCreate(android.os.Bundle savedInstanceState) {\n"
					+ "\t\tsuper.onCreate(savedInstanceState);\n"
					+ "\t\tsetContentView(R.layout." + layout.substring(0, layout.length() - ".xml".length()) + ");\n\t}\n}\n");
		}
	}

	/** The images built into this app that the project uses (its image list, kept for dir). */
	public void copyResources(Context context, String dir) throws IOException {
		ResourceManager images = new ResourceManager(context, dir);
		images.loadProjectResource();
		for (ProjectResourceBean image : images.getImages())
			if (image.resType == ProjectResourceBean.PROJECT_RES_TYPE_RESOURCE)
				writeDrawable(context, context.getResources().getIdentifier(image.resName, "drawable", context.getPackageName()), image.resName);
	}

	public void setCustomIcon(String iconPath) throws IOException {
		fileUtil.copyFile(iconPath, resDir + File.separator + "drawable-xhdpi" + File.separator + "app_icon.png");
	}

	/** Saves the editor's working copies, then writes the layouts, the manifest and, if asked, the custom icon. */
	public void writeProjectFiles(ProjectDataWriter dataWriter, ProjectCleaner cleaner, ProjectIconWriter iconWriter, boolean withIcon) throws IOException {
		dataWriter.initialize();
		dataWriter.write(context);
		cleaner.initialize();
		cleaner.clean();
		createResourceFiles();
		createBuildFiles();
		if (withIcon) {
			iconWriter.initialize();
			if (iconWriter.iconPath != null) setCustomIcon(iconWriter.iconPath);
		}
	}

	/**
	 * The manifest: one activity per screen (the template declares the first, MainActivity, as the
	 * launcher), and the vibrate permission when a screen uses a vibrator.
	 */
	public void createBuildFiles() {
		ManifestSourceMaker manifestMaker = new ManifestSourceMaker(context, scId, workspace);
		boolean vibrate = false;
		for (String java : ProjectFileManager.javaFileList) {
			if (!java.equals("MainActivity.java"))
				manifestMaker.addActivity(java.substring(0, java.length() - ".java".length()));
			for (ComponentBean c : DesignDataManager.getComponents(java))
				vibrate |= c.type == ComponentBean.COMPONENT_TYPE_VIBRATOR;
		}
		if (vibrate) manifestMaker.addPermission(2);
		manifestMaker.saveSource();
	}

	/** The layout of each screen. */
	public void createResourceFiles() {
		XmlSourceMaker xmlMaker = new XmlSourceMaker(context, scId, workspace);
		for (String xml : ProjectFileManager.xmlFileList) {
			xmlMaker.makeSource(DesignDataManager.getAllViews(xml));
			xmlMaker.saveSource(xml);
		}
	}

	/** Removes what only the build needs; the signed APK stays. */
	public void cleanUp() {
		workspace.deleteRuntimeFile();
		for (File file : new File[]{new File(binDir, "classes"), new File(binDir, "dex"), new File(binDir, "resources.ap_"), new File(binDir, "unsigned.apk")})
			fileUtil.deleteDir(file);
	}

	private void writeDrawable(Context context, int id, String name) throws IOException {
		File target = new File(resDir + File.separator + "drawable-xhdpi", name + ".png");
		target.getParentFile().mkdirs();
		try (InputStream in = context.getResources().openRawResource(id); FileOutputStream out = new FileOutputStream(target)) {
			out.write(FileUtil.readAll(in));
		}
	}
}
