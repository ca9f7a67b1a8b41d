package com.lanvalio.sketch.lib.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user, kept in preference file "P3" once a login succeeds.
 */
public class BaseSession {
	private static SharedPreferences pref;

	public static void initialize(Context context) {
		pref = context.getApplicationContext().getSharedPreferences("P3", Context.MODE_PRIVATE);
	}

	public static void setSession(String loginId, String loginPwd, int userId, String userAlias) {
		pref.edit().putString("login_id", loginId).putString("login_pwd", loginPwd)
				.putInt("user_id", userId).putString("user_alias", userAlias).apply();
	}

	public static void setUserAlias(String userAlias) {
		pref.edit().putString("user_alias", userAlias).apply();
	}

	public static void clearSession() {
		pref.edit().clear().apply();
	}

	public static boolean existSession() {
		return pref != null && pref.contains("login_id");
	}

	public static String getLoginId() {
		return pref == null ? "" : pref.getString("login_id", "");
	}

	public static String getLoginPwd() {
		return pref == null ? "" : pref.getString("login_pwd", "");
	}

	public static int getUserId() {
		return pref == null ? 0 : pref.getInt("user_id", 0);
	}

	public static String getSessionId() {
		return pref == null ? "" : pref.getString("session_id", "");
	}

	/** The id the server gives at login and sign-up; calls that need the login send it as session_id. */
	public static void setSessionId(String sessionId) {
		pref.edit().putString("session_id", sessionId).apply();
	}

	public static void setLevel(int level) {
		pref.edit().putInt("level", level).apply();
	}

	/** Levels of 8 and more are the administrators; 9 and more may also edit and delete others' shares. */
	public static boolean isAdmin() {
		return pref != null && pref.getInt("level", 0) >= 8;
	}

	public static boolean isModerator() {
		return pref != null && pref.getInt("level", 0) >= 9;
	}

	/** An account whose sign-up is complete: logged in with an alias (cf. MyScListFragment's login check). */
	public static boolean isVerified() {
		return existSession() && !getUserAlias().isEmpty();
	}

	public static String getUserAlias() {
		return pref == null ? "" : pref.getString("user_alias", "");
	}
}
