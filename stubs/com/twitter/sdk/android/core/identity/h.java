// Stand-in for Twitter Kit (not served; obfuscated name kept): the sign-in client. No Twitter app
// or server exists here, so authorizing (a(Activity, c)) reports failure to its callback at once
// and leaves no authorization in progress (field b).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.u;

public class h {
	public final AuthState b = new AuthState();

	public h() {
	}

	public void a(Activity activity, c<u> callback) {
		callback.a(new TwitterException("Authorize failed: no Twitter app or sign-in service is available"));
	}
}
