/*
 * Base for JSON API clients: it builds requests with app and session headers, sends them through
 * an OkHttp client owned by the instance, and hands the JSON reply to the subclass. The async
 * entry points run executeRequest on a new thread and report through onSuccess or onError on that
 * thread. requestSync returns the parsed reply directly. Each completed call passes its response
 * headers to updateSessionFromHeaders, which may store a renewed token and subscription code
 * through LoginSession.
 */
package com.sellalia.common.network;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.location.CountryCodeProvider;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiClient {
	private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
	private static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
	public final Class<?> logTag = getClass();
	/**
	 * Connect, read and write each time out after 10 seconds; the pool keeps up to 5 idle
	 * connections for 30 seconds.
	 */
	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(10000, TimeUnit.MILLISECONDS)
			.readTimeout(10000, TimeUnit.MILLISECONDS)
			.writeTimeout(10000, TimeUnit.MILLISECONDS)
			.connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS))
			.build();

	/**
	 * Sends data as a JSON POST body, or makes a GET when data is null.
	 */
	protected final void requestAsync(@NonNull String url, JSONObject data, Object returnData) {
		sendAsync(url, data, null, returnData);
	}

	/**
	 * Resolves the URL from the endpoint id and posts the params form-encoded, or makes a GET when
	 * params is null.
	 */
	protected final void requestWithParams(int endpoint, List<Pair<String, String>> params, Object returnData) {
		sendAsync(Utils.getApiUrl(endpoint), null, params, returnData);
	}

	protected final void requestWithJson(int endpoint, JSONObject data, Object returnData) {
		requestAsync(Utils.getApiUrl(endpoint), data, returnData);
	}

	/**
	 * Blocks the calling thread and returns a JSONObject, a JSONArray or null; null also covers
	 * failures, which are logged.
	 */
	@Nullable
	public final Object requestSync(@NonNull String url, JSONObject data) {
		try {
			return executeRequest(url, data, null);
		} catch (Exception ex) {
			Logger.warn(logTag, "Error making request", ex);
		}
		return null;
	}

	/**
	 * Starts one thread per request. A JSONArray reply fails the JSONObject cast and so reaches
	 * onError with the exception message; a null reply reaches onError with a fixed message.
	 */
	private void sendAsync(@NonNull final String url, final JSONObject data, final List<Pair<String, String>> params, final Object returnData) {
		Thread serviceThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Object response = executeRequest(url, data, params);
					if (response == null) {
						onError("Unable to get response.", returnData);
					} else {
						onSuccess((JSONObject)response, returnData);
					}
				} catch (Exception ex) {
					Logger.warn(logTag, "Error making request", ex);
					onError(ex.getMessage(), returnData);
				}
			}
		}, "HttpRequestThread");
		serviceThread.start();
	}

	/**
	 * Builds the request, executes it and parses the body by its first character: '[' gives a
	 * JSONArray, '{' a JSONObject, and anything else null. IOException and JSONException are
	 * logged and yield null, and the response is closed in every case.
	 */
	@Nullable
	private Object executeRequest(@NonNull String url, JSONObject data, List<Pair<String, String>> params) {
		Object output = null;
		Response response = null;
		Headers headers;
		try {
			Request.Builder builder = new Request.Builder().url(url);

			Headers.Builder hb = new Headers.Builder();
			Resources res = BaseApplication.getAppResources();
			String countryCode = CountryCodeProvider.getCountryCode();
			String siteName = res.getString(R.string.page_builder_site_name);
			String appName = res.getString(R.string.api_app_name);
			String userAuthToken = AppPreferences.getUserAuthToken();
			// Each header is added only when its value is non-empty, so a user without a stored
			// token sends no auth token header.
			if (!TextUtils.isEmpty(siteName)) {
				hb.add("X-Defy-SiteName", siteName);
			}
			if (!TextUtils.isEmpty(appName)) {
				hb.add("X-Defy-ApplicationName", appName);
			}
			if (!TextUtils.isEmpty(countryCode)) {
				hb.add("X-Defy-CountryCode", countryCode);
			}
			if (!TextUtils.isEmpty(userAuthToken)) {
				hb.add("X-Defy-AuthToken", userAuthToken);
			}

			headers = hb.build();
			if (headers != null) {
				builder.headers(headers);
			}

			// A JSON body takes precedence over params; with neither, the builder stays a GET.
			if (data != null) {
				builder.post(RequestBody.create(JSON_TYPE, data.toString()));
			} else if (params != null) {
				MediaType type = FORM_TYPE;
				StringBuilder dataBuilder = new StringBuilder();

				// Params are URL-encoded and joined as key=value pairs with &; for example, (q, "a
				// b") and (t, "x&y") give q=a+b&t=x%26y.
				for (Pair<String, String> param : params) {
					if (dataBuilder.length() > 0) {
						dataBuilder.append("&");
					}
					dataBuilder.append(URLEncoder.encode(param.first, "UTF-8")).append("=").append(URLEncoder.encode(param.second, "UTF-8"));
				}

				builder.post(RequestBody.create(type, dataBuilder.toString()));
			}

			response = client.newCall(builder.build()).execute();

			ResponseBody body = response.body();
			if (body != null) {
				String responseBody = body.string();
				if (Logger.debug) {
					String method = ((data == null) && (params == null)) ? "GET" : "POST";
					Logger.debug(logTag, "API Request (" + method + "): " + url + "\nResponse: " + responseBody);
				}
				if (responseBody.startsWith("[")) {
					output = new JSONArray(responseBody);
				} else if (responseBody.startsWith("{")) {
					output = new JSONObject(responseBody);
				}
			} else if (Logger.debug) {
				String method = ((data == null) && (params == null)) ? "GET" : "POST";
				Logger.debug(logTag, "API Request (" + method + "): " + url + "\nNo response body");
			}

			// Reached only after the call and the body parsing succeed, so failed requests never
			// touch the session.
			updateSessionFromHeaders(response.headers(), headers);

		} catch (IOException|JSONException ex) {
			Logger.warn(logTag, "Error making request: \n" + url + "\n" + ex.getMessage());
		} finally {
			Utils.closeQuietly(new Closeable[]{response});
		}
		return output;
	}

	/**
	 * Updates the session only when the token sent matches the one stored now, so a reply to a
	 * request made under an earlier login cannot overwrite the current session. A missing or
	 * non-numeric X-Defy-Subscription header becomes -1 through the caught NumberFormatException.
	 * For example, a value of 15 with no new token stores code 15 and keeps the token.
	 */
	public void updateSessionFromHeaders(Headers responseHeaders, Headers requestHeaders) {
		if ((responseHeaders != null) && requiresLogin() && (requestHeaders != null)) {
			final String lastAuthToken = AppPreferences.getUserAuthToken();
			String requestToken = requestHeaders.get("X-Defy-AuthToken");
			if (!TextUtils.isEmpty(requestToken) && requestToken.equals(lastAuthToken)) {
				int expiryDate = -1;
				try {
					expiryDate = Integer.parseInt(responseHeaders.get("X-Defy-Subscription"));
				} catch (NumberFormatException ignore) {}

				String newAuthToken = responseHeaders.get("X-Defy-AuthToken");
				if ((expiryDate >= 0) || !TextUtils.isEmpty(newAuthToken)) {
					LoginSession.setSession(expiryDate, newAuthToken);
				}
			}
		}
	}

	public abstract void onSuccess(JSONObject data, Object returnData);

	public abstract void onError(String errorMessage, Object returnData);

	/**
	 * Subclasses return false to keep their responses from changing the session.
	 */
	public boolean requiresLogin() {
		return true;
	}
}
