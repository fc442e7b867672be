// Stand-in for Twitter Kit (not served; obfuscated name kept): the handler of an authorization
// in progress; a(requestCode, resultCode, data) takes its activity result and tells whether it
// was its own.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public abstract class a_2 {
	public abstract boolean a(int requestCode, int resultCode, Intent data);
}
