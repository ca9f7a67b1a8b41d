package app.core.util;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.manager.ProjectFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Removes the layouts of screens that the project no longer has from its workspace, so that a
 * build does not package them.
 */
public class ProjectCleaner {
	private final String scId;
	private final ArrayList<File> stale = new ArrayList<>();

	public ProjectCleaner(String scId) {
		this.scId = scId;
	}

	public void initialize() {
		stale.clear();
		File[] layouts = new File(Defines.getMyScWorkSpaceHome(scId), "res" + File.separator + "layout").listFiles();
		for (int i = 0; layouts != null && i < layouts.length; i++)
			if (!ProjectFileManager.xmlFileList.contains(layouts[i].getName())) stale.add(layouts[i]);
	}

	public void clean() {
		for (File file : stale) file.delete();
		stale.clear();
	}
}
