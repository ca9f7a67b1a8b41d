/*
 * Parses the project data file into raw text blocks keyed by section@key, then decodes those
 * blocks into beans on demand with Gson. The constructor reads the whole file first, then builds
 * the file list and hands the stored image resources to a ResourceManager. Every getter goes
 * through read, which decodes new objects on each call; getComponents is the one getter that
 * caches, per java name. A key that is missing gives an empty list, not null.
 */
package com.lanvalio.sketch.show;

import android.content.Context;

import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ProjectFileBean;
import com.lanvalio.sketch.define.ProjectResourceBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.manager.ResourceManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A downloaded project, read only, from the data file a share writes: "#section" lines, "@key" lines,
 * and under each key the lines of its value, one JSON object each (the keys of DesignDataManager).
 */
public class ShowDesignManager {
	private final Gson gson = new Gson();
	private final HashMap<String, String> values = new HashMap<>();
	private final HashMap<String, ArrayList<ComponentBean>> components = new HashMap<>();
	public final ArrayList<ProjectFileBean> files = new ArrayList<>();
	public final ResourceManager resourceManager;

	public ShowDesignManager(Context context, String dir) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dir, "sketchware.data")), "utf-8"))) {
			String section = "", key = "";
			for (String line; (line = reader.readLine()) != null; ) {
				// Blank lines are skipped, so they never turn into empty JSON lines in read.
				if (line.length() <= 0) continue;
				if (line.charAt(0) == '#') section = line.substring(1);
				else if (line.charAt(0) == '@') key = line.substring(1);
				else {
					String value = values.get(section + "@" + key);
					values.put(section + "@" + key, (value == null ? "" : value) + line + "\n");
				}
			}
		}
		// main is added ahead of the stored list, so files is never empty and main is always index
		// 0.
		files.add(new ProjectFileBean(ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY, "main"));
		// Entries of any other file type are dropped.
		for (ProjectFileBean file : read("file", "activity", ProjectFileBean.class))
			if (file.fileType == ProjectFileBean.PROJECT_FILE_TYPE_ACTIVITY) files.add(file);
		resourceManager = new ResourceManager(context, dir);
		resourceManager.setImages(read("resource", "images", ProjectResourceBean.class));
	}

	private <T> ArrayList<T> read(String section, String key, Class<T> cls) {
		ArrayList<T> list = new ArrayList<>();
		String data = values.get(section + "@" + key);
		// split drops the trailing empty string left after the last newline, so each element is
		// one JSON line.
		if (data != null)
			for (String line : data.split("\n")) list.add(gson.fromJson(line, cls));
		return list;
	}

	public ArrayList<ViewBean> getViews(String xmlName) {
		return read("view", xmlName, ViewBean.class);
	}

	public ArrayList<EventBean> getEvents(String javaName) {
		return read("logic", javaName + "_events", EventBean.class);
	}

	/** Events of the component: not of a view, and aimed at its id. */
	public ArrayList<EventBean> getEvents(String javaName, ComponentBean component) {
		ArrayList<EventBean> list = new ArrayList<>();
		for (EventBean event : getEvents(javaName))
			if (event.eventType != EventBean.EVENT_TYPE_VIEW && event.targetId.equals(component.componentId)) list.add(event);
		return list;
	}

	/** The same beans on every call, so their folded state stays. */
	public ArrayList<ComponentBean> getComponents(String javaName) {
		// The first call decodes and stores the list; later calls return that same list object,
		// which getComponent also indexes into.
		if (!components.containsKey(javaName)) components.put(javaName, read("logic", javaName + "_components", ComponentBean.class));
		return components.get(javaName);
	}

	public ComponentBean getComponent(String javaName, int pos) {
		// pos must be inside the cached list, or get throws.
		return getComponents(javaName).get(pos);
	}

	/** Moreblocks as [name, spec]. */
	public ArrayList<String[]> getFunctions(String javaName) {
		// Each stored line is a JSON array decoded as String[]; ShowLogicListFragment shows
		// element 0 as the row label.
		return read("logic", javaName + "_func", String[].class);
	}

	public ArrayList<BlockBean> getBlocks(String javaName, String key) {
		// key is the part after the java name: for a java name J, id button1 and event onClick,
		// ShowLogicEditorActivity reads J_button1_onClick in section logic.
		return read("logic", javaName + "_" + key, BlockBean.class);
	}
}
