/*
 * Page module that keeps the first entry of its "contentList" array as a summary-style
 * ContentItem, owned by this module's viewName. The item is written to a parcel after the base
 * PageItem fields and read back in the same order. HeroFactory builds one for each module with the
 * "hero" view name.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HeroItem extends PageItem implements Parcelable {

	public static final Creator<HeroItem> CREATOR = new Creator<HeroItem>() {
		@Override
		public HeroItem createFromParcel(Parcel in) {
			return new HeroItem(in);
		}

		@Override
		public HeroItem[] newArray(int size) {
			return new HeroItem[size];
		}
	};

	public ContentItem heroContent;

	public HeroItem(@NonNull JSONObject data) {
		super(data);

		final JSONArray contents = data.optJSONArray("contentList");
		// Only index 0 is used; a missing or empty array, or a factory returning null, leaves
		// heroContent null.
		if (contents != null && contents.length() > 0) {
			final CatalogItemFactory factory = (CatalogItemFactory) ContentParser.getInstance();
			heroContent = factory.createItem(contents.optJSONObject(0), ContentListAdapter.ItemStyle.SUMMARY);
			if (heroContent != null) {
				heroContent.setOwnerUrl(viewName);
			}
		}
	}

	public HeroItem(@NonNull Parcel in) {
		super(in);
		// Must read in the order writeToParcel writes: the base fields first, then the content
		// item.
		heroContent = in.readParcelable(ContentItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(heroContent, flags);
	}

	public static final class HeroFactory implements PageItem.PageItemFactory {

		@NonNull
		@Override
		public String getViewName() {
			return "hero";
		}

		@NonNull
		@Override
		public PageItem create(@NonNull JSONObject data) {
			return new HeroItem(data);
		}
	}
}
