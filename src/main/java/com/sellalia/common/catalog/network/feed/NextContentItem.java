/*
 * Page module holding one ContentItem built in NEXT style from the "currentContent" object. The
 * item is written to a parcel after the base fields and read back in the same order.
 * NextContentFactory returns null when the content could not be built, so callers of create must
 * handle a null module.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public final class NextContentItem extends PageItem implements Parcelable {

	public static final Creator<NextContentItem> CREATOR = new Creator<NextContentItem>() {
		@Override
		public NextContentItem createFromParcel(Parcel in) {
			return new NextContentItem(in);
		}

		@Override
		public NextContentItem[] newArray(int size) {
			return new NextContentItem[size];
		}
	};

	public final ContentItem currentContent;

	public NextContentItem(@NonNull JSONObject data) {
		super(data);

		final JSONObject content = data.optJSONObject("currentContent");
		//noinspection unchecked
		currentContent = ((CatalogItemFactory) ContentParser.getInstance()).createItem(content,
				ContentListAdapter.ItemStyle.NEXT);
	}

	public NextContentItem(@NonNull Parcel in) {
		super(in);
		// Reads in the order writeToParcel writes: the base fields first, then the content item.
		currentContent = in.readParcelable(ContentItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(currentContent, flags);
	}

	public static final class NextContentFactory implements PageItem.PageItemFactory {

		@NonNull
		@Override
		public String getViewName() {
			return "next content";
		}

		@Nullable
		@Override
		public PageItem create(@NonNull JSONObject data) {
			final NextContentItem item = new NextContentItem(data);
			// A module without buildable content is dropped rather than shown empty.
			return item.currentContent != null ? item : null;
		}
	}
}
