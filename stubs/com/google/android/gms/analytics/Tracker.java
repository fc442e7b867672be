// Stand-in for the Google Analytics Tracker of Play services 11.x (not served): keeps every hit it
// is sent, in order, with the screen name set on it, for a test to read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final int configResId;
	private final Map<String, String> trackerParams = new HashMap<>();
	private final List<Map<String, String>> sentHits = new ArrayList<>();

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public synchronized void setScreenName(String screenName) {
		if (screenName != null) {
			trackerParams.put("&cd", screenName);
		} else {
			trackerParams.remove("&cd");
		}
	}

	/** Keeps the hit merged with the tracker's own values (the screen name); hit values win. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(trackerParams);
		if (params != null) {
			hit.putAll(params);
		}
		sentHits.add(Collections.unmodifiableMap(hit));
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(new ArrayList<>(sentHits));
	}

	@Override
	public String toString() {
		return "Tracker(" + configResId + ")";
	}
}
