// Stand-in for the Quantcast measurement SDK (not served): keeps the session it is given and
// sends nothing.
package com.quantcast.measurement.service;

import android.app.Activity;

public final class QuantcastClient {
	private static String apiKey;
	private static String userId;
	private static String[] labels;
	private static int activeActivities;

	private QuantcastClient() {
	}

	public static synchronized void activityStart(Activity activity, String key, String user, String[] sessionLabels) {
		apiKey = key;
		userId = user;
		labels = sessionLabels;
		activeActivities++;
	}

	public static synchronized void activityStop() {
		if (activeActivities > 0)
			activeActivities--;
	}
}
