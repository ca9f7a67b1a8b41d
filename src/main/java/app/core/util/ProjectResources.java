package app.core.util;

import android.content.Context;

import com.google.gson.Gson;
import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.lib.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The images, sounds and fonts of a project, read from its "resource" section file: lines of
 * ProjectResourceBean JSON under the headers "@images", "@sounds" and "@fonts".
 */
public class ProjectResources {
	public ArrayList<ProjectResourceBean> images = new ArrayList<>();
	public ArrayList<ProjectResourceBean> sounds = new ArrayList<>();
	public ArrayList<ProjectResourceBean> fonts = new ArrayList<>();
	private final String scId;

	public ProjectResources(String scId, String images, String sounds, String fonts) {
		this.scId = scId;
	}

	public void load(Context context, int connectionType) throws java.io.IOException {
		File file = new File(Defines.getProjectPath(scId), "resource");
		if (!file.exists()) return;
		ArrayList<ProjectResourceBean> list = null;
		for (String line : new FileUtil().readText(file.getPath()).split("\n")) {
			if (line.startsWith("@")) {
				list = line.equals("@images") ? images : line.equals("@sounds") ? sounds : line.equals("@fonts") ? fonts : null;
			} else if (list != null && line.trim().length() > 0) {
				list.add(new Gson().fromJson(line, ProjectResourceBean.class));
			}
		}
	}
}
