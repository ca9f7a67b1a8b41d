// Stand-in for Google Analytics' Tracker (play-services 11 era, not served): accepts hits and drops them.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
