// Stand-in for Twitter Kit (not served; obfuscated name kept): the handler of an authorization
// in progress; a(requestCode, resultCode, data) takes its activity result and tells whether it
// was its own. OK with an access token ("tk") makes a session, the active one, and answers the
// callback with it; any other result answers failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.j;
import com.twitter.sdk.android.core.s;
import com.twitter.sdk.android.core.u;

public class a_2 {
	/** The authorize activity's request code, Twitter Kit's default. */
	static final int REQUEST_CODE = 140;

	private final c<u> callback;

	a_2(c<u> callback) {
		this.callback = callback;
	}

	public boolean a(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE)
			return false;
		String token = data != null ? data.getStringExtra("tk") : null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			u session = new u(token);
			s.a().b.a(session);
			callback.a(new j<u>(session, null));
		} else {
			callback.a(new TwitterException("Authorize failed."));
		}
		return true;
	}
}
