/*
 * Registers the "featured" view name with a factory that wraps each JSON module in a FeaturedItem,
 * which adds nothing to SingleFeed.
 */
package com.sellalia.common.catalog.network.feed;

import android.support.annotation.NonNull;

import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public final class FeaturedItem extends SingleFeed {

	public FeaturedItem(@NonNull JSONObject data) {
		super(data);
	}

	public static final class FeaturedFactory implements PageItem.PageItemFactory {

		@NonNull
		@Override
		public String getViewName() {
			return "featured";
		}

		@NonNull
		@Override
		public PageItem create(@NonNull JSONObject data) {
			return new FeaturedItem(data);
		}
	}
}
