// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): passes its log lines on to android.util.Log when the start options enable logging.
package com.ixdenor.analytics.mobile.dfy;

import android.util.Log;

final class Logger {
	private static final String TAG = "Moat";

	private Logger() {
	}

	private static boolean enabled() {
		return ((Analytics) MoatAnalytics.getInstance()).options.loggingEnabled;
	}

	static void log(int priority, String tag, Object source, String message) {
		if (enabled())
			Log.println(priority, tag == null ? TAG : tag, String.valueOf(message));
	}

	static void logException(String tag, Object source, String message, Exception e) {
		if (enabled())
			Log.e(tag == null ? TAG : tag, String.valueOf(message), e);
	}

	static void logMessage(String tag, Object source, String message) {
		log(Log.DEBUG, tag, source, message);
	}
}
