/*
 * Declares a Retrofit service that posts to Twitter's friendship-create endpoint with screen_name
 * as a query parameter. followService passes that interface to the inherited a, using the session
 * given to the constructor.
 */
package com.sellalia.common.social.twitter;

import android.support.annotation.NonNull;

import com.twitter.sdk.android.core.n;
import com.twitter.sdk.android.core.u;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** Twitter API Client for calling friendship-related endpoints. */
public final class FollowApiClient extends n {
    FollowApiClient(@NonNull final u session) {
        super(session);
    }

    interface FollowService {
        @POST("/1.1/friendships/create.json")
        @NonNull Call<Object> create(@Query("screen_name") final String screenName);
    }

    final FollowService followService() {
        return a(FollowService.class);
    }
}
