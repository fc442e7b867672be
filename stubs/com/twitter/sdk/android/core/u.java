// Stand-in for Twitter Kit (not served; obfuscated name kept): a signed-in user's session. No
// sign-in succeeds here, so none is ever made.
package com.twitter.sdk.android.core;

public class u {
	u() {
	}
}
