/*
 * Keeps the open project's design in static maps, so one project is held at a time. initialize
 * must run first: it binds the two preference stores and empties the maps. loadWorkingCopies fills
 * the maps from the stores, callers then edit the lists handed out by the getters in place, and
 * saveWorkingCopies writes every map back. Each getter creates and stores an empty list for an
 * unknown key, so it never returns null, and items added to a returned list are the ones the next
 * save writes.
 */
package com.lanvalio.sketch.manager;

import android.content.Context;
import android.util.Pair;

import com.lanvalio.sketch.define.BlockBean;
import com.lanvalio.sketch.define.ComponentBean;
import com.lanvalio.sketch.define.EventBean;
import com.lanvalio.sketch.define.ViewBean;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The open project's views (per xml file, working copy "P19") and logic (per java file, "P20"),
 * one JSON object per line under each key. Logic keys are "<java>_events", "<java>_components",
 * "<java>_func" (moreblocks as [name, spec]) and "<java>_<id>_<event>" (blocks; a moreblock's own
 * blocks under "<name>_moreBlock"). A moreblock is called by blocks with opCode "definedFunc"
 * whose spec starts with its name.
 */
public class DesignDataManager {
	/**
	 * One Gson instance serves every line read or written.
	 */
	private static final Gson gson = new Gson();
	private static SharedPreferenceUtil prefView;
	private static SharedPreferenceUtil prefLogic;
	private static HashMap<String, ArrayList<ViewBean>> views = new HashMap<>();
	private static HashMap<String, ArrayList<EventBean>> events = new HashMap<>();
	private static HashMap<String, ArrayList<ComponentBean>> components = new HashMap<>();
	private static HashMap<String, ArrayList<String[]>> functions = new HashMap<>();
	/**
	 * Java file, then block key such as "button1_onClick" or "myFunc_moreBlock", then that key's
	 * blocks.
	 */
	private static HashMap<String, HashMap<String, ArrayList<BlockBean>>> blocks = new HashMap<>();

	/**
	 * Clearing the maps drops any data held from a project opened earlier.
	 */
	public static void initialize(Context context) {
		prefView = new SharedPreferenceUtil(context, "P19");
		prefLogic = new SharedPreferenceUtil(context, "P20");
		views.clear();
		events.clear();
		components.clear();
		functions.clear();
		blocks.clear();
	}

	public static void loadWorkingCopies() {
		// Each view key is an xml file name, and its value is that file's views, one JSON object
		// per line.
		for (Map.Entry<String, Object> e : prefView.readState().entrySet())
			views.put(e.getKey(), readLines(String.valueOf(e.getValue()), ViewBean.class));
		for (Map.Entry<String, Object> e : prefLogic.readState().entrySet()) {
			// For "MainActivity.java_button1_onClick", idx is the index of ".java_", so java
			// becomes "MainActivity.java" and kind "button1_onClick"; keys without ".java_" are
			// skipped, and any kind other than events, components or func is treated as a block
			// key.
			int idx = e.getKey().indexOf(".java_");
			if (idx < 0) continue;
			String java = e.getKey().substring(0, idx + 5);
			String kind = e.getKey().substring(idx + 6);
			String data = String.valueOf(e.getValue());
			if (kind.equals("events")) events.put(java, readLines(data, EventBean.class));
			else if (kind.equals("components")) components.put(java, readLines(data, ComponentBean.class));
			else if (kind.equals("func")) functions.put(java, readLines(data, String[].class));
			else blockMap(java).put(kind, readLines(data, BlockBean.class));
		}
	}

	public static void saveWorkingCopies() {
		// Both stores are cleared before writing, so keys of removed files or removed block lists
		// do not survive the save.
		prefView.clearAll();
		for (Map.Entry<String, ArrayList<ViewBean>> e : views.entrySet())
			prefView.putObject(e.getKey(), writeLines(e.getValue()), false);
		prefView.commit();
		prefLogic.clearAll();
		for (String java : events.keySet()) prefLogic.putObject(java + "_events", writeLines(events.get(java)), false);
		for (String java : components.keySet()) prefLogic.putObject(java + "_components", writeLines(components.get(java)), false);
		for (String java : functions.keySet()) prefLogic.putObject(java + "_func", writeLines(functions.get(java)), false);
		// Block keys are rebuilt as "<java>_<key>", which is the form loadWorkingCopies splits at
		// ".java_".
		for (String java : blocks.keySet())
			for (Map.Entry<String, ArrayList<BlockBean>> e : blocks.get(java).entrySet())
				prefLogic.putObject(java + "_" + e.getKey(), writeLines(e.getValue()), false);
		prefLogic.commit();
	}

	/**
	 * Blank lines are skipped, so an empty string yields an empty list; a line that is not valid
	 * JSON makes Gson throw.
	 */
	public static <T> ArrayList<T> readLines(String data, Class<T> cls) {
		ArrayList<T> list = new ArrayList<>();
		for (String line : data.split("\n"))
			if (line.trim().length() > 0) list.add(gson.fromJson(line, cls));
		return list;
	}

	public static String writeLines(ArrayList<?> list) {
		StringBuilder sb = new StringBuilder();
		// Gson's compact output puts no raw newline inside an object, so the "\n" after each
		// object is the separator readLines splits on.
		for (Object o : list) sb.append(gson.toJson(o)).append("\n");
		return sb.toString();
	}

	/**
	 * Missing keys get a new empty list stored under them, so callers can add to the result and
	 * have it kept.
	 */
	private static <T> ArrayList<T> list(HashMap<String, ArrayList<T>> map, String key) {
		ArrayList<T> list = map.get(key);
		if (list == null) map.put(key, list = new ArrayList<>());
		return list;
	}

	/**
	 * Same create-on-miss rule as list, one level up: a java file with no blocks gets an empty
	 * map.
	 */
	private static HashMap<String, ArrayList<BlockBean>> blockMap(String javaFile) {
		HashMap<String, ArrayList<BlockBean>> map = blocks.get(javaFile);
		if (map == null) blocks.put(javaFile, map = new HashMap<>());
		return map;
	}

	// Views

	public static ArrayList<ViewBean> getAllViews(String xmlFile) {
		return list(views, xmlFile);
	}

	/**
	 * The view first, then all its descendants.
	 */
	public static ArrayList<ViewBean> getViews(String xmlFile, ViewBean bean) {
		// Breadth-first: result grows while it is walked, and each pass appends the children of
		// result[i]; for A, B with parent A, and C with parent B, the result is [A, B, C].
		ArrayList<ViewBean> result = new ArrayList<>();
		result.add(bean);
		for (int i = 0; i < result.size(); i++)
			for (ViewBean v : getAllViews(xmlFile))
				if (result.get(i).id.equals(v.parent)) result.add(v);
		return result;
	}

	public static void addView(String xmlFile, ViewBean bean) {
		getAllViews(xmlFile).add(bean);
	}

	public static void removeView(String xmlFile, ViewBean bean) {
		// Every view with the bean's id is removed; its descendants stay in the list.
		for (Iterator<ViewBean> it = getAllViews(xmlFile).iterator(); it.hasNext(); )
			if (it.next().id.equals(bean.id)) it.remove();
	}

	/** Drops a removed screen's views (its layout) and logic (its activity). */
	public static void removeFile(String xmlFile, String javaFile) {
		// This changes only memory; the stores lose the file at the next saveWorkingCopies, which
		// rewrites them from the maps.
		views.remove(xmlFile);
		events.remove(javaFile);
		components.remove(javaFile);
		functions.remove(javaFile);
		blocks.remove(javaFile);
	}

	// Events

	public static ArrayList<EventBean> getEvents(String javaFile) {
		return list(events, javaFile);
	}

	public static void addEvent(String javaFile, EventBean bean) {
		getEvents(javaFile).add(bean);
	}

	public static void addEvent(String javaFile, int eventType, int targetType, String targetId, String eventName) {
		addEvent(javaFile, new EventBean(eventType, targetType, targetId, eventName));
	}

	/**
	 * Every event aimed at that target id is removed, not just the first.
	 */
	public static void removeEvent(String javaFile, String targetId) {
		for (Iterator<EventBean> it = getEvents(javaFile).iterator(); it.hasNext(); )
			if (it.next().targetId.equals(targetId)) it.remove();
	}

	// Components

	public static ArrayList<ComponentBean> getComponents(String javaFile) {
		return list(components, javaFile);
	}

	/**
	 * Throws IndexOutOfBoundsException when index is outside the file's components.
	 */
	public static ComponentBean getComponentByIndex(String javaFile, int index) {
		return getComponents(javaFile).get(index);
	}

	public static void addComponent(String javaFile, int type, String name) {
		getComponents(javaFile).add(new ComponentBean(type, name));
	}

	public static void addComponent(String javaFile, int type, String name, String fileName) {
		ComponentBean bean = new ComponentBean(type, name);
		// The file name goes into param1; the three-argument addComponent leaves param1 unset.
		bean.param1 = fileName;
		getComponents(javaFile).add(bean);
	}

	public static void removeComponent(String javaFile, String componentId) {
		for (Iterator<ComponentBean> it = getComponents(javaFile).iterator(); it.hasNext(); )
			if (it.next().componentId.equals(componentId)) it.remove();
	}

	/**
	 * Names taken in the java file: view ids of its layout, component ids and moreblock names.
	 */
	public static ArrayList<String> getAllNamesForValid(String javaFile) {
		ArrayList<String> names = new ArrayList<>();
		// Views come from the xml file that ProjectFileManager pairs with this java file.
		for (ViewBean v : getAllViews(ProjectFileManager.getXmlNameFromJava(javaFile))) names.add(v.id);
		for (ComponentBean c : getComponents(javaFile)) names.add(c.componentId);
		for (String[] f : list(functions, javaFile)) names.add(f[0]);
		return names;
	}

	// Moreblocks and blocks

	public static ArrayList<Pair<String, String>> getFunctions(String javaFile) {
		ArrayList<Pair<String, String>> result = new ArrayList<>();
		// Each pair holds the moreblock name first and its spec second.
		for (String[] f : list(functions, javaFile)) result.add(new Pair<>(f[0], f[1]));
		return result;
	}

	public static void addFunction(String javaFile, String name, String spec) {
		list(functions, javaFile).add(new String[]{name, spec});
	}

	public static void removeFunction(String javaFile, String name) {
		for (Iterator<String[]> it = list(functions, javaFile).iterator(); it.hasNext(); )
			if (it.next()[0].equals(name)) it.remove();
	}

	/**
	 * Whether a block of the file, outside the moreblock's own definition, calls it.
	 */
	public static boolean isExistDefinedBlock(String javaFile, String funcId) {
		for (Map.Entry<String, ArrayList<BlockBean>> e : blockMap(javaFile).entrySet()) {
			// Blocks inside the moreblock's own definition are skipped, so a call to itself there
			// does not count as a use.
			if (e.getKey().equals(funcId + "_moreBlock")) continue;
			// A spec matches when it equals the name or starts with the name and a space, so "foo"
			// matches "foo %s" but not "foobar".
			for (BlockBean b : e.getValue())
				if ("definedFunc".equals(b.opCode) && (b.spec.equals(funcId) || b.spec.startsWith(funcId + " ")))
					return true;
		}
		return false;
	}

	public static ArrayList<BlockBean> getBlocks(String javaFile, String key) {
		return list(blockMap(javaFile), key);
	}

	public static void setBlocks(String javaFile, String key, ArrayList<BlockBean> list) {
		// The given list replaces any list stored under the key; later edits to it are what gets
		// saved.
		blockMap(javaFile).put(key, list);
	}

	public static void removeBlocks(String javaFile, String key) {
		blockMap(javaFile).remove(key);
	}
}
