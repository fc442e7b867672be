// Stand-in for the Crashlytics SDK (not served): takes the keys, log lines and exceptions it is
// given, and keeps and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	public Crashlytics() {
	}

	public static void setString(String key, String value) {
	}

	public static void log(String message) {
	}

	public static void logException(Throwable throwable) {
	}
}
