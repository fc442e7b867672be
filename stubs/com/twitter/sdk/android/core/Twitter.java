// Stand-in for Twitter Kit (not served): takes the configuration it is set up with and keeps nothing.
package com.twitter.sdk.android.core;

public final class Twitter {
	private Twitter() {
	}

	public static synchronized void initialize(TwitterConfig twitterConfig) {
	}
}
