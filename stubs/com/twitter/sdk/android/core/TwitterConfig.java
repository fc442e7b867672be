// Stand-in for Twitter Kit (not served): the configuration Twitter.initialize takes.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
	private TwitterConfig() {
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
			return this;
		}

		public TwitterConfig build() {
			return new TwitterConfig();
		}
	}
}
