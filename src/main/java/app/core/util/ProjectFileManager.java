package app.core.util;

import com.lanvalio.sketch.lib.utils.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * The files of a project that a build copies: its images, sounds and fonts, each kept in its own
 * folder, copied into the user's app (res/drawable-xhdpi, res/raw, assets/fonts).
 */
public class ProjectFileManager {
	private final String imagesPath;
	private final String soundsPath;
	private final String fontsPath;

	public ProjectFileManager(String scId, String imagesPath, String soundsPath, String fontsPath) {
		this.imagesPath = imagesPath;
		this.soundsPath = soundsPath;
		this.fontsPath = fontsPath;
	}

	public void initialize() {
		for (String path : new String[]{imagesPath, soundsPath, fontsPath}) new File(path).mkdirs();
	}

	public void copyImages(String targetDir) throws IOException {
		copyFiles(imagesPath, targetDir);
	}

	public void copySounds(String targetDir) throws IOException {
		copyFiles(soundsPath, targetDir);
	}

	public void copyFonts(String targetDir) throws IOException {
		copyFiles(fontsPath, targetDir);
	}

	private static void copyFiles(String from, String to) throws IOException {
		File[] files = new File(from).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isFile()) new FileUtil().copyFile(files[i].getPath(), to + File.separator + files[i].getName());
	}
}
