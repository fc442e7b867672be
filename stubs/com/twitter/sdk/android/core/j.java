// Stand-in for Twitter Kit (not served; obfuscated name kept): the result of a successful call,
// with its data (a) and its HTTP response (b).
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class j<T> {
	public final T a;
	public final Response b;

	public j(T data, Response response) {
		a = data;
		b = response;
	}
}
