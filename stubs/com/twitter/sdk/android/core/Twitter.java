// Stand-in for Twitter Kit (not served): keeps the configuration it is set up with.
package com.twitter.sdk.android.core;

public final class Twitter {
	private static TwitterConfig config;

	private Twitter() {
	}

	public static synchronized void initialize(TwitterConfig twitterConfig) {
		config = twitterConfig;
	}
}
