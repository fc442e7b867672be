// Stand-in for the Crashlytics SDK (not served): keeps the keys, log lines and exceptions it is
// given, and sends nothing.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final Map<String, String> keys = Collections.synchronizedMap(new HashMap<String, String>());
	private static final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
	private static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());

	public Crashlytics() {
	}

	public static void setString(String key, String value) {
		keys.put(key, value);
	}

	public static void log(String message) {
		logLines.add(message);
	}

	public static void logException(Throwable throwable) {
		exceptions.add(throwable);
	}
}
