/*
 * Keeps a static list of built-in entries, each a map with keys such as sc_id, sc_view_sort and
 * sc_studying, and stores user-made entries as JSON in the "P15" preference store, keyed by id.
 * initialize must run first, because it sets the context and the stores that every other method
 * reads. Reading the saved entries sets sc_studying on each matching built-in entry, and
 * sortScList uses that flag to move those entries to the bottom. Each update method reads an
 * entry's JSON, changes some keys and writes the whole map back, and does nothing for an id that
 * is not saved.
 */
package com.lanvalio.sketch.manager;

import android.content.Context;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.ScDefine;
import com.lanvalio.sketch.lib.utils.FileUtil;
import com.lanvalio.sketch.lib.utils.MapUtil;
import com.lanvalio.sketch.lib.utils.SharedPreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class ScManager {
	/**
	 * Shared by all callers. It is null until initialize builds it and is rebuilt only when
	 * initialize is called with force.
	 */
	protected static ArrayList<HashMap<String, Object>> scList;
	/**
	 * Set on every initialize call. deleteMySc needs it to open the per-id preference stores.
	 */
	static Context context;
	static SharedPreferenceUtil sharedMysc;
	static SharedPreferenceUtil sharedSysSet;
	static SharedPreferenceUtil sharedInstall;

	/**
	 * The store objects are created once and kept across calls, even with force set; force resets
	 * only the list.
	 */
	public static void initialize(Context _context, boolean force) {

		if (force)
			scList = null;

		context = _context;

		if (sharedMysc == null)
			sharedMysc = new SharedPreferenceUtil(context, "P15");

		if (sharedSysSet == null)
			sharedSysSet = new SharedPreferenceUtil(context, "P12");

		if (sharedInstall == null)
			sharedInstall = new SharedPreferenceUtil(context, "P1");

		if (scList == null) {

			scList = new ArrayList<HashMap<String, Object>>();

			// sort++ passes the value before it increments, so the thirteen entries get
			// sc_view_sort 1 through 13 in the order they are added.
			int sort = 1;
			scList.add(ScDefine.makeToast(context, false, sort++));
			scList.add(ScDefine.makeWebBrowser(context, false, sort++));
			scList.add(ScDefine.makeFamilyCall(context, false, sort++));
			scList.add(ScDefine.makeWhoami(context, false, sort++));
			scList.add(ScDefine.makeGetTime(context, false, sort++));
			scList.add(ScDefine.makeMemo(context, false, sort++));
			scList.add(ScDefine.makeDice(context, false, sort++));
			scList.add(ScDefine.makeRps(context, false, sort++));
			scList.add(ScDefine.makeCalc(context, false, sort++));
			scList.add(ScDefine.makeLotto(context, false, sort++));
			scList.add(ScDefine.makeBaseball(context, false, sort++));
			scList.add(ScDefine.makeSpeedClick(context, false, sort++));
			scList.add(ScDefine.makePairPic(context, false, sort++));

			// Called here for its side effect: it sets sc_studying on each built-in entry whose id
			// is also a saved key.
			getMyScList();

		}
	}

	/**
	 * "P12I1" defaults to true. Collections.sort is stable, so the second pass moves studying
	 * entries last and keeps the sc_view_sort order within each group. For example, A(1,true),
	 * B(2,false), C(3,false) becomes B, C, A.
	 */
	public static void sortScList() {
		// sort scList(basic order, bottom order)
		if (sharedSysSet.getBoolean("P12I1", true)) {
			Collections.sort(scList, new BasicComparator());
			Collections.sort(scList, new BottomComparator());
		} else
			Collections.sort(scList, new BasicComparator());
	}

	public static final ArrayList<HashMap<String, Object>> getScList() {
		return scList;
	}

	static class BasicComparator implements Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
			int c1 = MapUtil.getInt(lhs, "sc_view_sort");
			int c2 = MapUtil.getInt(rhs, "sc_view_sort");
			// Compares instead of subtracting, so large sort values cannot overflow.
			return (c1 < c2) ? -1 : ((c1 == c2) ? 0 : 1);
		}
	}

	static class BottomComparator implements Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
			boolean c1 = MapUtil.getBoolean(lhs, "sc_studying");
			boolean c2 = MapUtil.getBoolean(rhs, "sc_studying");
			// false sorts before true, which puts studying entries last.
			return (c1 == c2) ? 0 : c1 ? 1 : -1;
		}
	}

	/**
	 * Scans the list in order and matches on the string form of sc_id. Every entry must hold
	 * sc_id, because toString on a missing one throws. Returns null when nothing matches.
	 */
	public static final HashMap<String, Object> getScMap(String id) {
		for (int n = 0; n < scList.size(); n++) {
			HashMap<String, Object> map = scList.get(n);
			if (map.get("sc_id").toString().equals(id))
				return map;
		}
		return null;
	}

	/**
	 * The result follows the store's key iteration order, which a HashMap leaves unspecified.
	 */
	public static ArrayList<HashMap<String, Object>> getMyScList() {

		ArrayList<HashMap<String, Object>> myScList = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> myscAll = sharedMysc.readState();
		Iterator<String> myscIt = myscAll.keySet().iterator();

		while (myscIt.hasNext()) {
			HashMap<String, Object> myscHash = null;
			String scId = myscIt.next();
			myscHash = sharedMysc.readJSON(scId);
			HashMap<String, Object> scHash = getScMap(scId);
			if (scHash != null) {
				// Flags the built-in entry so that BottomComparator places it last.
				scHash.put("sc_studying", true); // for sort
			}
			myScList.add(myscHash);
		}

		return myScList;
	}

	/**
	 * Ids start at 601; otherwise the result is one more than the largest saved key. With keys 601
	 * and 605 it is 606, and with no keys it is 601. Every saved key must parse as an int, or
	 * parseInt throws NumberFormatException.
	 */
	public static String getNewCustomScId() {

		int newScId = 0;
		HashMap<String, Object> myscAll = sharedMysc.readState();
		Iterator<String> myscIt = myscAll.keySet().iterator();
		newScId = Integer.parseInt("600") + 1;
		while (myscIt.hasNext()) {
			String scId = myscIt.next();
			newScId = Math.max(newScId, Integer.parseInt(scId) + 1);
		}

		return String.valueOf(newScId);
	}

	/**
	 * Returns null for an id that is not in the store.
	 */
	public static HashMap<String, Object> getMySc(String key) {
		HashMap<String, Object> myscHash = null;
		if (sharedMysc.containKey(key))
			myscHash = sharedMysc.readJSON(key);
		return myscHash;
	}

	/**
	 * Never overwrites: if the id already exists, its stored JSON is kept and the new map is
	 * dropped.
	 */
	public static void insertMySc(String scId, HashMap<String, Object> map) {
		if (!sharedMysc.containKey(scId))
			sharedMysc.writeJSON(scId, map);
	}

	/**
	 * custom_icon is kept unless updateData has it. The other fields are always replaced,
	 * with null when missing from updateData. Does nothing for an unsaved id.
	 */
	public static void updateMySc(String scId, HashMap<String, Object> updateData) {
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			if (updateData.containsKey("custom_icon"))
				map.put("custom_icon", updateData.get("custom_icon"));
			map.put("my_sc_pkg_name", updateData.get("my_sc_pkg_name"));
			map.put("my_ws_name", updateData.get("my_ws_name"));
			map.put("my_app_name", updateData.get("my_app_name"));
			map.put("sc_ver_code", updateData.get("sc_ver_code"));
			map.put("sc_ver_name", updateData.get("sc_ver_name"));
			sharedMysc.writeJSON(scId, map);
		}
	}

	/**
	 * Changes only custom_icon and keeps the other stored fields.
	 */
	public static void updateMyScIcon(String scId, boolean data) {
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			map.put("custom_icon", data);
			sharedMysc.writeJSON(scId, map);
		}
	}

	public static void updateMyScScreens(String scId, ArrayList<String> data) {
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			map.put("screens", data);
			sharedMysc.writeJSON(scId, map);
		}
	}

	/**
	 * Returns false both for an unknown id and for a saved entry that has no screens key.
	 */
	public static boolean hasScreenInfo(String scId) {
		boolean findScreens = false;
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			findScreens = map.containsKey("screens");
		}
		return findScreens;
	}

	public static void removeScreenInfo(String scId) {
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			map.remove("screens");
			sharedMysc.writeJSON(scId, map);
		}
	}

	public static void updateMyScImages(String scId, ArrayList<String> data) {
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			map.put("images", data);
			sharedMysc.writeJSON(scId, map);
		}
	}

	public static boolean hasImageInfo(String scId) {
		boolean findImages = false;
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			findImages = map.containsKey("images");
		}
		return findImages;
	}

	public static void removeImageInfo(String scId) {
		if (sharedMysc.containKey(scId)) {
			HashMap<String, Object> map = sharedMysc.readJSON(scId);
			map.remove("images");
			sharedMysc.writeJSON(scId, map);
		}
	}

	/**
	 * Clears the stored JSON first. It then deletes the entry's workspace, image and icon folders
	 * and empties its four per-id preference stores. An unknown id leaves everything untouched.
	 */
	public static void deleteMySc(String scId) {
		if (sharedMysc.containKey(scId)) {
			sharedMysc.clear(scId);

			FileUtil fu = new FileUtil();
			String scPath = Defines.getMyScWorkSpaceHome(scId);
			fu.deleteDir(scPath);
			String imgPath = Defines.getImageHome() + File.separator + scId;
			fu.deleteDir(imgPath);
			String iconPath = Defines.getIconHome() + File.separator + scId;
			fu.deleteDir(iconPath);

			new SharedPreferenceUtil(context, "P13_" + scId).clearAll();
			new SharedPreferenceUtil(context, "P14_" + scId).clearAll();
			new SharedPreferenceUtil(context, "P17_" + scId).clearAll();
			new SharedPreferenceUtil(context, "P18_" + scId).clearAll();
		}
	}
}
