// Stand-in for Twitter Kit (not served; obfuscated name kept): the callback of a call, also a
// Retrofit callback: a(j) on success, a(TwitterException) on failure.
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class c<T> implements Callback<T> {
	public abstract void a(j<T> result);

	public abstract void a(TwitterException exception);

	@Override
	public final void onResponse(Call<T> call, Response<T> response) {
		if (response.isSuccessful())
			a(new j<T>(response.body(), response));
		else
			a(new TwitterException("HTTP " + response.code() + " " + response.message()));
	}

	@Override
	public final void onFailure(Call<T> call, Throwable t) {
		a(new TwitterException("Request failed", t));
	}
}
