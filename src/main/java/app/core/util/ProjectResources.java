package app.core.util;

import android.content.Context;

import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.lanvalio.sketch.manager.DesignDataManager;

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
		images.addAll(DesignDataManager.readLines(store.getString("images"), ProjectResourceBean.class));
		sounds.addAll(DesignDataManager.readLines(store.getString("sounds"), ProjectResourceBean.class));
		fonts.addAll(DesignDataManager.readLines(store.getString("fonts"), ProjectResourceBean.class));
	}
}
