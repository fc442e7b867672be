// Stand-in for Twitter Kit (not served; obfuscated name kept): a signed-in user's session, made
// from the access token that the Twitter app's authorize answers.
package com.twitter.sdk.android.core;

public class u {
	private final String token;

	public u(String token) {
		this.token = token;
	}
}
