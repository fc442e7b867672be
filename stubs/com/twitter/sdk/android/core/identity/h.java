// Stand-in for Twitter Kit (not served; obfuscated name kept): the sign-in client. Authorizing
// (a(Activity, c)) starts the Twitter app's authorize activity for a result and keeps its handler
// as the authorization in progress (field b), which takes that result (a_2).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.u;

public class h {
	public final AuthState b = new AuthState();

	public h() {
	}

	public void a(Activity activity, c<u> callback) {
		b.a.set(new a_2(callback));
		activity.startActivityForResult(new Intent().setComponent(new ComponentName("com.twitter.android", "com.twitter.android.SingleSignOnActivity")), a_2.REQUEST_CODE);
	}
}
