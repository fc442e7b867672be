/*
 * A page item that holds nested modules built from its own "modules" array. Each array entry that
 * is a JSON object goes to PageBuilder.createItem. Non-null results are kept in array order. The
 * factory pairs the view name "collection" with this constructor.
 */
package com.sellalia.common.catalog.network.feed;

import android.support.annotation.NonNull;

import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectionItem extends PageItem {

	public static final class CollectionFactory implements PageItemFactory {

		@Override
		@NonNull
		public final String getViewName() {
			return "collection";
		}

		@Override
		@NonNull
		public final PageItem create(@NonNull JSONObject json) {
			return new CollectionItem(json);
		}

	}

	public final ArrayList<PageItem> modules;

	public CollectionItem(@NonNull JSONObject json) {
		super(json);
		final JSONArray data = json.optJSONArray("modules");
		// A missing or non-array "modules" gives size 0, so modules is empty but never null.
		final int modulesSize = data == null ? 0 : data.length();
		modules = new ArrayList<>(modulesSize);
		for (int i = 0; i < modulesSize; ++i) {
			final JSONObject moduleJson = data.optJSONObject(i);
			// Non-object entries and modules that createItem returns null for are skipped.
			if (moduleJson != null) {
				final PageItem module = PageBuilder.createItem(moduleJson);
				if (module != null) {
					modules.add(module);
				}
			}
		}
	}

}
