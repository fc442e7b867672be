package com.sellalia.common.social.twitter;

import com.sellalia.common.util.Logger;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.j;
import com.twitter.sdk.android.core.u;

/**
 * Callback that follows screenName once a result arrives, passing a null session so followUser
 * picks the active one.
 */
public final class TwitterManager$1 extends c<u> {
	final TwitterManager manager;
	final String screenName;

	public TwitterManager$1(TwitterManager manager, String screenName) {
		super();
		this.manager = manager;
		this.screenName = screenName;
	}

	@Override
	public final void a(j<u> result) {
		manager.followUser(screenName, null);
	}

	@Override
	public final void a(TwitterException exception) {
		// On failure the follow is not attempted; the error is only logged.
		Logger.error(manager.getClass(), "Failed to get twitter account setting. TwitterException is " + exception);
	}
}
