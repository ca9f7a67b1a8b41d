package app.core.util;

import android.content.Context;

import com.google.gson.Gson;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;

import java.util.ArrayList;

/**
 * The images, sounds and fonts of a project, read from its resource store (P18_ and the id, as the
 * editor keeps it): lines of ProjectResourceBean JSON under the keys "images", "sounds" and "fonts".
 */
public class ProjectResources {
	public ArrayList<ProjectResourceBean> images = new ArrayList<>();
	public ArrayList<ProjectResourceBean> sounds = new ArrayList<>();
	public ArrayList<ProjectResourceBean> fonts = new ArrayList<>();
	private final String scId;

	public ProjectResources(String scId, String images, String sounds, String fonts) {
		this.scId = scId;
	}

	public void load(Context context, int connectionType) {
		SharedPreferenceUtil store = new SharedPreferenceUtil(context, "P18_" + scId);
		read(store.getString("images"), images);
		read(store.getString("sounds"), sounds);
		read(store.getString("fonts"), fonts);
	}

	private static void read(String lines, ArrayList<ProjectResourceBean> list) {
		for (String line : lines.split("\n")) {
			if (line.trim().length() > 0) list.add(new Gson().fromJson(line, ProjectResourceBean.class));
		}
	}
}
