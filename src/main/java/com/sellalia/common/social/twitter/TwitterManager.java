/*
 * Follows a Twitter account on the user's behalf and signs the user in first when needed. A lazily
 * created singleton checks once per process that the consumer key and secret resources are both
 * non-empty, and creates identityManager only then. authorizeAndFollow either calls followUser at
 * once or starts sign-in with a FollowAfterSignInCallback, which calls followUser when sign-in
 * succeeds. followUser sends the follow through FollowApiClient and shows a toast when it
 * succeeds.
 */
package com.sellalia.common.social.twitter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.c;
import com.twitter.sdk.android.core.identity.h;
import com.twitter.sdk.android.core.j;
import com.twitter.sdk.android.core.s;
import com.twitter.sdk.android.core.u;

public final class TwitterManager {
	private static TwitterManager instance;
	/**
	 * Static and boxed so the resource check runs once per process; null means the check has not
	 * run yet.
	 */
	private static Boolean configured;

	/**
	 * Stays null when the consumer key or secret resource is empty. authorizeAndFollow then does
	 * nothing whenever no session exists.
	 */
	public h identityManager;
	
	public static TwitterManager getInstance(){
		if(instance == null){
			instance = new TwitterManager();
		}
		return instance;
	}

	private TwitterManager() {
		if (configured == null) {
			final Resources r = BaseApplication.getAppResources();
			configured = !TextUtils.isEmpty(r.getString(R.string.twitter_consumer_key))
						 && !TextUtils.isEmpty(r.getString(R.string.twitter_consumer_secret));
		}
		if (configured) {
			identityManager = new h();
		}
	}
	
	/**
	 * As the signed-in user, follow screenName on Twitter. With no active session the user signs in
	 * first, from activity, and the follow is sent once that succeeds. Without a configured client
	 * nothing happens.
	 */
	public final void authorizeAndFollow(final String screenName, @NonNull final Activity activity) {
		// A non-null s.a().b.a() is the same value followUser falls back to when given no session,
		// so the follow is sent directly.
		if (s.a().b.a() != null) {
			followUser(screenName, null);
		} else if (identityManager != null) {
			identityManager.a(activity, new FollowAfterSignInCallback(this, screenName));
		}
	}

	/** As the current user, follow the specified screenName on Twitter. */
	public final void followUser(final String screenName, final u userSession) {
        // Without a given session, the active session is used
        final u session = userSession != null
	        ? userSession
	        : s.a().b.a();

        // The request runs asynchronously. The a taking j shows the follow_success toast, and the
        // a taking TwitterException logs only when Logger.debug is on, so the user never sees a
        // failure.
        new FollowApiClient(session).followService().create(screenName).enqueue(
                new c<Object>() {
		                @Override
						public final void a(final j<Object> result) {
                             Utils.showToastResource(R.string.follow_success, Toast.LENGTH_LONG);
                        }

                        @Override
						public final void a(@NonNull final TwitterException exception) {
                            if (Logger.debug) {
                                Logger.error(TwitterManager.this.getClass(), "Error creating Twitter friendship with " + screenName + ": " + exception.getMessage());
                            }
                        }
                });
	}

	/**
	 * Holds the manager and screen name so the follow can continue after sign-in. It passes a null
	 * session, so followUser resolves the session itself. A failed sign-in is only logged.
	 */
	public static final class FollowAfterSignInCallback extends c<u> {
		final TwitterManager manager;
		final String screenName;

		public FollowAfterSignInCallback(TwitterManager manager, String screenName) {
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
			Logger.error(manager.getClass(), "Failed to get twitter account setting. TwitterException is " + exception);
		}
	}
}
