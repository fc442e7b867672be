// Stand-in for the comScore 3.x analytics API (not served): keeps the settings and the
// application events it is given, for a test to read.
package com.comscore.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class comScore {
	public static Context appContext;
	public static String customerC2;
	public static String publisherSecret;
	public static int autoUpdateInterval;
	public static boolean autoUpdateForegroundOnly;
	/** Application events in the order given: "uxActive", "uxInactive", "enterForeground", "exitForeground". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private comScore() {
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static void setCustomerC2(String c2) {
		customerC2 = c2;
	}

	public static void setPublisherSecret(String secret) {
		publisherSecret = secret;
	}

	public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
		autoUpdateInterval = intervalSeconds;
		autoUpdateForegroundOnly = foregroundOnly;
	}

	public static void onUxActive() {
		events.add("uxActive");
	}

	public static void onUxInactive() {
		events.add("uxInactive");
	}

	public static void onEnterForeground() {
		events.add("enterForeground");
	}

	public static void onExitForeground() {
		events.add("exitForeground");
	}
}
