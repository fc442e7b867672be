/*
 * Adapts the base ApiClient to page-builder responses. The asynchronous calls report through an
 * ApiCallback, while fetchJson blocks and returns the unwrapped data or null. extractData accepts
 * a response only when "success" is 1. onSuccess then passes the data to onResponse, or joins the
 * server messages and goes through onError, which calls onEmpty. onSuccess and onError cast extra
 * to ApiCallback, so any request whose extra reaches them must carry one.
 */
package com.sellalia.common.network.pagebuilder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageBuilderApiClient extends com.sellalia.common.network.ApiClient {

	public final void request(final String url, final ApiCallback callback) {
		requestAsync(url, null, callback);
	}

	public final void requestWithParams(final int apiResId, final JSONObject requestParams, final ApiCallback callback) {
		requestWithJson(apiResId, requestParams, callback);
	}

	@Nullable
	public final JSONObject fetchJson(final String uri) {
		return fetchJsonParsed(uri, null);
	}

	@Nullable
	public final JSONObject fetchJsonParsed(final String uri, final JSONObject requestParams) {
		JSONObject result = null;
		// Any result that is not a JSONObject gives null. The warning is only logged when
		// Logger.debug is set.
		final Object o = requestSync(uri, requestParams);
		if (o instanceof JSONObject) {
			// With a null extra, an exception inside extractData goes to onError, which then
			// notifies no one.
			result = extractData((JSONObject) o, null);
		} else if (Logger.debug) {
			Logger.warn(logTag, "Invalid response: " + (o == null ? null : (o.getClass().getSimpleName() + ": " + o)));
		}
		return result;
	}

	@Override
	public final void onSuccess(@NonNull final JSONObject o, @NonNull final Object extra) {
		try {
			final JSONObject data = extractData(o, extra);
			if (data != null) {
				((ApiCallback) extra).onResponse(data);
			} else {
				// getJSONArray throws if "messages" is absent, so the catch reports the exception
				// text instead.
				final JSONArray messages = o.getJSONArray("messages");

				final StringBuilder sb = new StringBuilder();
				// Empty messages are skipped and the rest are joined with newlines, so ["a", "",
				// "b"] becomes "a\nb".
				for (int i = 0, count = messages.length(); i < count; i++) {
					final String message = messages.getString(i);
					if (message != null && message.length() > 0) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(message);
					}
				}
				onError(sb.toString(), extra);
			}
		} catch (Exception e) {
			Logger.error(logTag, "Error parsing response", e);
			onError(e.getMessage(), extra);
		}
	}

	@Nullable
	private JSONObject extractData(final JSONObject o, final Object extra) {
		if (o != null) {
			try {
				// success must be the integer 1. A missing or non-numeric value counts as failure
				// and returns null, so the caller reports the error once.
				if (o.optInt("success", 0) == 1) {
					final JSONObject data = o.optJSONObject("data");
					// When there is no "data" object, the whole response is returned as the data.
					return data != null ? data : o;
				}
			} catch (Exception e) {
				Logger.error(logTag, "Error parsing response", e);
				onError(e.getMessage(), extra);
			}
		}
		return null;
	}

	@Override
	public final void onError(final String errorMessage, final Object extra) {
		// The error text is not passed on; the callback only learns that nothing usable came back.
		if (extra != null) {
			((ApiCallback) extra).onEmpty();
		}
	}

	public interface ApiCallback {
		void onResponse(JSONObject data);
		void onEmpty();
	}
}
