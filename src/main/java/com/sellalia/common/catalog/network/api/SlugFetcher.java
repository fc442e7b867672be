/*
 * Fetches the first few content items for a slug and hands them to a callback. The slug is wrapped
 * into a small JSON request before any thread starts. A new thread named "SlugRequest" then builds
 * the URL, fetches the JSON and turns each "data" entry into a ContentItem through the shared
 * parser's factory. onSuccess is called only with a non-empty list. A null response, a missing
 * data array or no parsable entries all end in onFailure, on that background thread.
 */
package com.sellalia.common.catalog.network.api;

import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlugFetcher {

	private static final Class<?> TAG = SlugFetcher.class;

	public interface SlugCallback {

        void onSuccess(ArrayList<ContentItem> items);
        void onFailure();

    }

	public static void fetch(String slug, @NonNull final SlugCallback callback) {
		// A null result means the slug was empty or the JSON could not be built, and nothing is
		// started.
		final String json = buildRequestJson(slug);
		if (!TextUtils.isEmpty(json)) {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					final Resources r = BaseApplication.getAppResources();
					// The request JSON, holding slug, pageNumber and pageSize, travels as the
					// encoded "apiRequestJson" query parameter, next to the app and site names
					// from resources.
					final String url = Uri.parse(ContentHelper.getApiUrl(R.string.api_slug))
							.buildUpon()
							.appendQueryParameter("appName", r.getString(R.string.api_app_name))
		    				.appendQueryParameter("apiRequestJson", json)
							.appendQueryParameter("siteName", r.getString(R.string.page_builder_site_name))
							.build()
							.toString();
					final JSONObject response = new PageBuilderApiClient().fetchJson(url);
					final ArrayList<ContentItem> items;
					if (response != null) {
						final JSONArray data = response.optJSONArray("data");
						// A missing "data" array counts as zero entries. That gives an empty list,
						// which ends in onFailure.
						final int length = data != null ? data.length() : 0;
						items = new ArrayList<>(length);
						// This cast requires the parser singleton to be a CatalogItemFactory; any
						// other parser throws ClassCastException on this thread.
						final CatalogItemFactory factory = (CatalogItemFactory) ContentParser.getInstance();
						for (int i = 0; i < length; ++i) {
							final ContentItem item = factory.createItem(data.optJSONObject(i), null);
							// Entries the factory cannot turn into an item are dropped, so the
							// list can be shorter than the array.
							if (item != null) {
								items.add(item);
							}
						}
					} else {
						items = null;
					}
		    		// A null list (no response) and an empty list are both reported as failure.
		    		if (!ContentHelper.isEmptyCollection(items)) {
		    			callback.onSuccess(items);
		    		} else {
		    			callback.onFailure();
		    		}
				}
			}, "SlugRequest").start();
		} else {
			// This failure is delivered synchronously on the caller's thread, not on a background
			// thread.
			callback.onFailure();
		}
	}

	@Nullable
	private static String buildRequestJson(String slug) {
		// A null or empty slug skips building and returns null.
		if (!TextUtils.isEmpty(slug)) {
			try {
				final JSONObject request = new JSONObject();
				request.put("slug", slug);
				request.put("pageNumber", 1);
				request.put("pageSize", 4);
				return request.toString();
			} catch (JSONException e) {
				Logger.warn(TAG, "Error", e);
			}
		}
		return null;
	}

}
