// Stand-in for the comScore 3.x utility class (not served): the one helper the app calls.
package com.comscore.utils;

public final class Utils {
	private Utils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
