/*
 * A page item that wraps one ContentItem, built from the "currentContent" object or restored from
 * a Parcel. On the JSON path the content is made by the shared parser's factory and tagged with
 * this item's viewName as its owner URL. content stays null whenever the factory returns nothing.
 * writeToParcel writes the PageItem fields and then the content, and the Parcel constructor reads
 * them back in that same order, so the two must stay matched.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public final class CurrentContentItem extends PageItem implements Parcelable {

	public static final class CurrentContentFactory implements PageItemFactory {

		@Override
		@NonNull
		public final String getViewName() {
			return "current content";
		}

		@Override
		@NonNull
		public final PageItem create(@NonNull JSONObject json) {
			return new CurrentContentItem(json);
		}

	}

	public static final Creator<CurrentContentItem> CREATOR = new Creator<CurrentContentItem>() {
		        @Override
		        public final CurrentContentItem createFromParcel(Parcel in) {
		            return new CurrentContentItem(in);
		        }

		        @Override
		        public final CurrentContentItem[] newArray(int size) {
		            return new CurrentContentItem[size];
		        }
		    };

	public final ContentItem content;

	public CurrentContentItem(@NonNull Parcel in) {
		super(in);
		// The class loader must be given so the concrete ContentItem type can be rebuilt.
		content = in.readParcelable(ContentItem.class.getClassLoader());
	}

	public CurrentContentItem(@NonNull JSONObject json) {
		super(json);
		// This requires the parser singleton to be a CatalogItemFactory.
		final CatalogItemFactory factory = (CatalogItemFactory) ContentParser.getInstance();
		content = factory.createItem(json.optJSONObject("currentContent"), null);
		if (content != null) {
			// viewName has already been set by the PageItem constructor at this point.
			content.setOwnerUrl(viewName);
		}
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(@NonNull Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// A null content is written as a null parcelable and comes back as null.
		dest.writeParcelable(content, flags);
	}

}
