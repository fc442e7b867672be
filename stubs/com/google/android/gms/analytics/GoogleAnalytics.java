// Stand-in for Google Analytics of Play services 11.x (not served): makes trackers, which keep the
// hits sent to them; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final List<Tracker> trackers = new ArrayList<>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** configResId names the tracker's XML configuration; the stand-in only keeps it. */
	public synchronized Tracker newTracker(int configResId) {
		Tracker tracker = new Tracker(configResId);
		trackers.add(tracker);
		return tracker;
	}

	/** Hits stay in their trackers, as there is no analytics server to send them to. */
	public void dispatchLocalHits() {
	}

	/** The trackers made so far, oldest first, so a test can read the hits they were sent. */
	public synchronized List<Tracker> getTrackers() {
		return Collections.unmodifiableList(new ArrayList<>(trackers));
	}
}
