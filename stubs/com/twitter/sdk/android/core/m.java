// Stand-in for Twitter Kit (not served; obfuscated name kept): its logger. c() gives the one
// instance; a(tag, message) logs at debug level, c(tag, message, error) at error level.
package com.twitter.sdk.android.core;

import android.util.Log;

public class m {
	private static final m instance = new m();

	public static m c() {
		return instance;
	}

	public void a(String tag, String message) {
		Log.d(tag, message);
	}

	public void c(String tag, String message, Throwable error) {
		Log.e(tag, message, error);
	}
}
