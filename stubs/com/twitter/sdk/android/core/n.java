// Stand-in for Twitter Kit (not served; obfuscated name kept): the API client of a session.
// a(Class) builds the service through Retrofit on the local server, http://127.0.0.1:8089/;
// callbacks run on the main thread. Responses are read as plain text.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class n {
	private static final String BASE_URL = "http://127.0.0.1:8089/";

	private final Retrofit retrofit;

	public n(u session) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		retrofit = new Retrofit.Builder()
				.baseUrl(BASE_URL)
				.client(new OkHttpClient())
				.addConverterFactory(new Converter.Factory() {
					@Override
					public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
						if (type != Object.class && type != String.class)
							return null;
						return new Converter<ResponseBody, String>() {
							@Override
							public String convert(ResponseBody body) throws IOException {
								return body.string();
							}
						};
					}
				})
				.callbackExecutor(new Executor() {
					@Override
					public void execute(Runnable command) {
						mainHandler.post(command);
					}
				})
				.build();
	}

	protected <T> T a(Class<T> service) {
		return retrofit.create(service);
	}
}
