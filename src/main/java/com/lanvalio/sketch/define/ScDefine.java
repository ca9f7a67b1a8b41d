/*
 * Builds the description map of each built-in example. Each public factory passes its fixed id,
 * workspace name, prerequisites and resource ids to make, which fills a new HashMap on every call.
 * The caller supplies only whether the example is being studied and its place in the list.
 * isCustomEditMode tells those example ids apart from project ids by numeric range.
 */
package com.lanvalio.sketch.define;

import android.content.Context;

import com.lanvalio.sketch.R;

import java.util.HashMap;

/**
 * Built-in example entries (ids 101-114) and the custom-project id range (601 and up).
 */
public class ScDefine {

	/**
	 * scId must parse as an int, or NumberFormatException is thrown. "601" gives true, while "600"
	 * and the example id "114" give false.
	 */
	public static boolean isCustomEditMode(String scId) {
		return Integer.parseInt(scId) > 600;
	}

	// sc_pre_step lists prerequisite sc ids joined by ';'; sc_desc_res rows are {imageResId, flipIntervalMs}.
	private static HashMap<String, Object> make(String id, String wsName, String preStep, int name, int tag, int desc, int feature, int bg, int img1, int img2, boolean studying, int sort) {
		// Lowercased once and then used for the icon name and both package strings: "WhoAmI"
		// becomes "sc_whoami_icon" and "com.lanvalio.example.whoami".
		String key = wsName.toLowerCase();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Values keep their own types: sc_id is a String, the name, tag, desc, feature and bg
		// entries are int resource ids boxed as Integer, and sc_studying is a Boolean, so readers
		// must cast to match.
		map.put("sc_id", id);
		map.put("sc_name", name);
		map.put("sc_tag", tag);
		map.put("sc_desc", desc);
		map.put("sc_feature", feature);
		map.put("sc_desc_bg", bg);
		// Both frames use 3000 ms, and img1 comes first.
		map.put("sc_desc_res", new int[][] { { img1, 3000 }, { img2, 3000 } });
		map.put("sc_app_icon", "sc_" + key + "_icon");
		map.put("sc_pkg_name", "com.lanvalio.example." + key);
		// Holds the same package string as sc_pkg_name.
		map.put("sc_market_url", "com.lanvalio.example." + key);
		map.put("sc_ws_name", wsName);
		map.put("sc_pre_step", preStep);
		// studying and sort are stored as given and are not derived from the id.
		map.put("sc_studying", studying);
		map.put("sc_view_sort", sort);
		return map;
	}

	/**
	 * The context parameter of each factory is not read; the maps differ only by the constants
	 * passed to make.
	 */
	public static HashMap<String, Object> makeToast(Context context, boolean studying, int sort) {
		// The only example whose sc_pre_step is empty.
		return make("101", "Toast", "", R.string.sc_toast_name, R.string.sc_toast_tag, R.string.sc_toast_desc, R.string.sc_toast_feature, R.drawable.sc_toast_bg, R.drawable.sc_toast_desc_1, R.drawable.sc_toast_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeWebBrowser(Context context, boolean studying, int sort) {
		// Needs Toast (101) first; FamilyCall, WhoAmI, GetTime and Dice have the same single
		// prerequisite.
		return make("111", "WebBrowser", "101", R.string.sc_webbrowser_name, R.string.sc_webbrowser_tag, R.string.sc_webbrowser_desc, R.string.sc_webbrowser_feature, R.drawable.sc_webbrowser_bg, R.drawable.sc_webbrowser_desc_1, R.drawable.sc_webbrowser_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeFamilyCall(Context context, boolean studying, int sort) {
		return make("110", "FamilyCall", "101", R.string.sc_familycall_name, R.string.sc_familycall_tag, R.string.sc_familycall_desc, R.string.sc_familycall_feature, R.drawable.sc_familycall_bg, R.drawable.sc_familycall_desc_1, R.drawable.sc_familycall_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeWhoami(Context context, boolean studying, int sort) {
		return make("112", "WhoAmI", "101", R.string.sc_whoami_name, R.string.sc_whoami_tag, R.string.sc_whoami_desc, R.string.sc_whoami_feature, R.drawable.sc_whoami_bg, R.drawable.sc_whoami_desc_1, R.drawable.sc_whoami_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeGetTime(Context context, boolean studying, int sort) {
		return make("109", "GetTime", "101", R.string.sc_gettime_name, R.string.sc_gettime_tag, R.string.sc_gettime_desc, R.string.sc_gettime_feature, R.drawable.sc_gettime_bg, R.drawable.sc_gettime_desc_1, R.drawable.sc_gettime_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeMemo(Context context, boolean studying, int sort) {
		// Memo and Calc follow WhoAmI (112), which in turn needs Toast, so their chain is two
		// steps deep.
		return make("105", "Memo", "112", R.string.sc_memo_name, R.string.sc_memo_tag, R.string.sc_memo_desc, R.string.sc_memo_feature, R.drawable.sc_memo_bg, R.drawable.sc_memo_desc_1, R.drawable.sc_memo_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeDice(Context context, boolean studying, int sort) {
		return make("113", "Dice", "101", R.string.sc_dice_name, R.string.sc_dice_tag, R.string.sc_dice_desc, R.string.sc_dice_feature, R.drawable.sc_dice_bg, R.drawable.sc_dice_desc_1, R.drawable.sc_dice_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeRps(Context context, boolean studying, int sort) {
		// Rps and Lotto both follow Dice (113).
		return make("102", "Rps", "113", R.string.sc_rps_name, R.string.sc_rps_tag, R.string.sc_rps_desc, R.string.sc_rps_feature, R.drawable.sc_rps_bg, R.drawable.sc_rps_desc_1, R.drawable.sc_rps_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeCalc(Context context, boolean studying, int sort) {
		return make("104", "Calc", "112", R.string.sc_calc_name, R.string.sc_calc_tag, R.string.sc_calc_desc, R.string.sc_calc_feature, R.drawable.sc_calc_bg, R.drawable.sc_calc_desc_1, R.drawable.sc_calc_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeLotto(Context context, boolean studying, int sort) {
		return make("114", "Lotto", "113", R.string.sc_lotto_name, R.string.sc_lotto_tag, R.string.sc_lotto_desc, R.string.sc_lotto_feature, R.drawable.sc_lotto_bg, R.drawable.sc_lotto_desc_1, R.drawable.sc_lotto_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeBaseball(Context context, boolean studying, int sort) {
		// Two prerequisites: splitting "104;114" on ';' gives Calc (104) and Lotto (114).
		return make("103", "Baseball", "104;114", R.string.sc_baseball_name, R.string.sc_baseball_tag, R.string.sc_baseball_desc, R.string.sc_baseball_feature, R.drawable.sc_baseball_bg, R.drawable.sc_baseball_desc_1, R.drawable.sc_baseball_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makeSpeedClick(Context context, boolean studying, int sort) {
		// Follows GetTime (109).
		return make("107", "SpeedClick", "109", R.string.sc_speedclick_name, R.string.sc_speedclick_tag, R.string.sc_speedclick_desc, R.string.sc_speedclick_feature, R.drawable.sc_speedclick_bg, R.drawable.sc_speedclick_desc_1, R.drawable.sc_speedclick_desc_2, studying, sort);
	}

	public static HashMap<String, Object> makePairPic(Context context, boolean studying, int sort) {
		// Follows Rps (102) and Dice (113).
		return make("108", "PairPic", "102;113", R.string.sc_pairpic_name, R.string.sc_pairpic_tag, R.string.sc_pairpic_desc, R.string.sc_pairpic_feature, R.drawable.sc_pairpic_bg, R.drawable.sc_pairpic_desc_1, R.drawable.sc_pairpic_desc_2, studying, sort);
	}
}
