/*
 * ContentListModule subtype created for the "next content list" view name. It adds no state, so
 * both constructors and writeToParcel simply delegate to the base class, and CREATOR rebuilds
 * instances through the parcel constructor.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.network.pagebuilder.ContentListModule;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public final class NextContentListItem extends ContentListModule implements Parcelable {

	public static final Creator<NextContentListItem> CREATOR = new Creator<NextContentListItem>() {
		@Override
		public NextContentListItem createFromParcel(Parcel in) {
			return new NextContentListItem(in);
		}

		@Override
		public NextContentListItem[] newArray(int size) {
			return new NextContentListItem[size];
		}
	};

	public NextContentListItem(@NonNull JSONObject data) {
		super(data);
	}

	public NextContentListItem(@NonNull Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		// Only base fields are written, matching the parcel constructor, which reads through super
		// alone.
		super.writeToParcel(dest, flags);
	}

	public static final class NextContentListFactory implements PageItem.PageItemFactory {

		@NonNull
		@Override
		public String getViewName() {
			return "next content list";
		}

		@NonNull
		@Override
		public PageItem create(@NonNull JSONObject data) {
			return new NextContentListItem(data);
		}
	}
}
