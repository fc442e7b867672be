// Stand-in for Twitter Kit (not served): keeps the active session; a() gives it (null when no
// one is signed in), a(session) makes that one active.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
	private T activeSession;

	SessionManager() {
	}

	public T a() {
		return activeSession;
	}

	public void a(T session) {
		activeSession = session;
	}
}
