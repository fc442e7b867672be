// Stand-in for Twitter Kit (not served): keeps the active session; a() gives it (null when no
// one is signed in, which is always the case here).
package com.twitter.sdk.android.core;

public class SessionManager<T> {
	private T activeSession;

	SessionManager() {
	}

	public T a() {
		return activeSession;
	}
}
