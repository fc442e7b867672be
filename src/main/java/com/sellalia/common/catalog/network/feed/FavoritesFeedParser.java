/*
 * Loads favorites one page at a time from an endpoint URL built once in the constructor. Each
 * getItems call adds pageNumber and pageSize query parameters, fetches JSON, keeps only video
 * entries from "data", marks them favorited and passes them to the listener. It then advances the
 * page and sets endReached when the page came back short. A null response also sets endReached,
 * while a parse failure returns null without advancing the page.
 */
package com.sellalia.common.catalog.network.feed;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches pages of favorited video items.
 */
public final class FavoritesFeedParser implements PageBuilder.PageData<ContentItem> {

	/**
	 * Sent as the page size and also used as the threshold for endReached.
	 */
	private static final int pageSize = PageBuilder.getPageSize();

	private final String feedUrl;
	private final Listener listener;

	public int pageNumber = 1;
	public boolean endReached;

	public interface Listener {

		/**
		 * Called when a page of favorites has been loaded.
		 * @param favorites The loaded items.
		*/
		void onContentsLoaded(List<ContentItem> favorites);
	}

	public FavoritesFeedParser(Listener listener) {
		// If the URL cannot be built, feedUrl stays null and getItems returns an empty list
		// without a request.
		String url = null;
		try {
			url = new URL(ContentHelper.getApiUrl(R.string.api_favorite_get)).toURI().toString();
		} catch (MalformedURLException | URISyntaxException e) {
			Logger.error(getClass(), "Error parsing favorites feed URL", e);
		}
		feedUrl = url;
		this.listener = listener;
	}

	@Nullable
	@Override
	public ArrayList<ContentItem> getItems() {
		ArrayList<ContentItem> items = new ArrayList<>();
		if (!TextUtils.isEmpty(feedUrl)) {
			final Uri uri = Uri.parse(feedUrl).buildUpon()
					.appendQueryParameter("pageNumber", String.valueOf(pageNumber))
					.appendQueryParameter("pageSize", String.valueOf(pageSize))
					.build();

			final PageBuilderApiClient client = new PageBuilderApiClient();
			final JSONObject response = client.fetchJson(uri.toString());
			if (response != null) {
				try {
					//noinspection unchecked
					final CatalogItemFactory factory = (CatalogItemFactory) ContentParser.getInstance();

					final JSONArray array = response.getJSONArray("data");
					final int length = array.length();
					for (int i = 0; i < length; i++) {
						final JSONObject data = array.getJSONObject(i);
						if (Content.typeOf(data) == Content.Type.VIDEO) {
							final ContentItem item = factory.createItem(data, ContentListAdapter.ItemStyle.SUMMARY);
							if (item != null) {
								// Every item from this feed gets favorited set, as
								// MyStuffFeed.markFavorites also does.
								item.favorited = true;
								items.add(item);
							}
						}
					}

					if (listener != null){
						listener.onContentsLoaded(items);
					}

					// Advanced only after a successful parse, so after a failure the next call
					// requests the same page again.
					pageNumber ++;
					// Counts every entry, including non-video ones that were dropped; for example,
					// with a pageSize of 20, a page of 20 entries holding 5 videos does not end
					// paging.
					endReached = length < pageSize;

				} catch (Exception e) {
					// Any JSON, factory or listener exception yields null and leaves pageNumber
					// and endReached unchanged.
					items = null;
					e.printStackTrace();
				}
			} else {
				// A missing response ends paging, with no retry.
				endReached = true;
			}
		}

		return items;
	}

	@Override
	public int getTotalCount() {
		// No total is tracked, so this returns 0.
		return 0;
	}
}
