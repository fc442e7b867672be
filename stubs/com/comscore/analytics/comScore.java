// Stand-in for the comScore 3.x analytics API (not served): it takes the settings and the
// application events and keeps nothing.
package com.comscore.analytics;

import android.content.Context;

public final class comScore {
	private comScore() {
	}

	public static void setAppContext(Context context) {
	}

	public static void setCustomerC2(String c2) {
	}

	public static void setPublisherSecret(String secret) {
	}

	public static void enableAutoUpdate(int intervalSeconds, boolean foregroundOnly) {
	}

	public static void onUxActive() {
	}

	public static void onUxInactive() {
	}

	public static void onEnterForeground() {
	}

	public static void onExitForeground() {
	}
}
