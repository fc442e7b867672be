// Stand-in for Twitter Kit (not served): the authorization in progress, if any; a() tells
// whether one is, field a holds its handler.
package com.twitter.sdk.android.core.identity;

import java.util.concurrent.atomic.AtomicReference;

public class AuthState {
	public final AtomicReference<a_2> a = new AtomicReference<a_2>(null);

	AuthState() {
	}

	public boolean a() {
		return a.get() != null;
	}
}
