/*
 * A content-list module for the "content list" view that also copies every appended batch of
 * content into a ContentFeedController. The controller is created on the first append. The Parcel
 * constructor and writeToParcel leave everything to ContentListModule and do not store the
 * controller. So an unparcelled instance has a null controller until appendItems runs again.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.ContentListModule;
import com.sellalia.common.network.pagebuilder.PageItem;

import java.util.List;

import org.json.JSONObject;

public class ContentListItem extends ContentListModule implements Parcelable {

	public static final class ContentListFactory implements PageItemFactory {

		@Override
		public final String getViewName() {
			return "content list";
		}

		@Override
		@NonNull
		public final PageItem create(@NonNull JSONObject json) {
			return new ContentListItem(json);
		}

	}

	public static final Creator<ContentListItem> CREATOR = new Creator<ContentListItem>() {
        @Override
        public final ContentListItem createFromParcel(Parcel in) {
            return new ContentListItem(in);
        }

        @Override
        public final ContentListItem[] newArray(int size) {
            return new ContentListItem[size];
        }
    };

    /**
     * Stays null until the first appendItems call, and is not written to the parcel.
     */
    public ContentFeedController contentList;

    public ContentListItem(@NonNull Parcel in) {
    	super(in);
    }

    public ContentListItem(@NonNull JSONObject json) {
    	super(json);
    }

    @Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
	}

    @Override
	public int describeContents() {
		return 0;
	}

    @Override
	public final synchronized void appendItems(List<? extends Content> list) {
		// The module's own list is updated before the controller receives the same batch.
		super.appendItems(list);
		if (contentList == null) {
			contentList = new ContentFeedController();
		}
		contentList.addItems(list);
	}

}
