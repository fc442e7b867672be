// Stand-in for Twitter Kit (not served; obfuscated name kept): the core, whose field b is the
// session manager of signed-in users.
package com.twitter.sdk.android.core;

public class s {
	private static final s instance = new s();

	public final SessionManager<u> b = new SessionManager<u>();

	private s() {
	}

	public static s a() {
		return instance;
	}
}
