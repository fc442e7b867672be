/*
 * ContentListItem subtype created for the "related button" view name that reports the RELATED
 * drawer type to ContentFragmentWorker. Parcelling is handled entirely by the ContentListItem
 * constructors and fields.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.activity.ContentFragmentWorker;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public final class RelatedButtonItem extends ContentListItem implements Parcelable,
		ContentFragmentWorker.DrawerProvider {

	public static final Creator<RelatedButtonItem> CREATOR = new Creator<RelatedButtonItem>() {
		@Override
		public RelatedButtonItem createFromParcel(Parcel in) {
			return new RelatedButtonItem(in);
		}

		@Override
		public RelatedButtonItem[] newArray(int size) {
			return new RelatedButtonItem[size];
		}
	};

	public RelatedButtonItem(@NonNull JSONObject data) {
		super(data);
	}

	public RelatedButtonItem(@NonNull Parcel in) {
		super(in);
	}

	@NonNull
	@Override
	public ContentFragmentWorker.DrawerType getDrawerType() {
		// Fixed for every instance, whatever the JSON data holds.
		return ContentFragmentWorker.DrawerType.RELATED;
	}

	public static final class RelatedButtonFactory implements PageItem.PageItemFactory {

		@NonNull
		@Override
		public String getViewName() {
			return "related button";
		}

		@NonNull
		@Override
		public PageItem create(@NonNull JSONObject data) {
			return new RelatedButtonItem(data);
		}
	}
}
