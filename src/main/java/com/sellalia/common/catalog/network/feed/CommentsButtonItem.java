/*
 * A page item for the "comments button" view that reports the comments drawer type to the content
 * fragment worker. It can be built from JSON through its factory or rebuilt from a Parcel through
 * CREATOR. Both constructors leave everything to PageItem. It adds no fields, so PageItem's parcel
 * handling covers it completely.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.activity.ContentFragmentWorker;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public final class CommentsButtonItem extends PageItem implements Parcelable,
	ContentFragmentWorker.DrawerProvider {

	public static final class CommentsButtonFactory implements PageItemFactory {

		@Override
		@NonNull
		public final String getViewName() {
			return "comments button";
		}

		@Override
		@NonNull
		public final PageItem create(@NonNull JSONObject json) {
			return new CommentsButtonItem(json);
		}

	}

	public static final Creator<CommentsButtonItem> CREATOR = new Creator<CommentsButtonItem>() {
        @Override
        public final CommentsButtonItem createFromParcel(Parcel in) {
            return new CommentsButtonItem(in);
        }

        @Override
        public final CommentsButtonItem[] newArray(int size) {
            return new CommentsButtonItem[size];
        }
    };

    public CommentsButtonItem(@NonNull Parcel in) {
    	super(in);
    }

    public CommentsButtonItem(@NonNull JSONObject json) {
		super(json);
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	@NonNull
	public final ContentFragmentWorker.DrawerType getDrawerType() {
		// Fixed for every instance, whatever the JSON held.
		return ContentFragmentWorker.DrawerType.COMMENTS;
	}

}
