/*
 * Page-builder item for the "single" view: the superclass parses it from JSON or restores it from
 * a Parcel, and this class adds one enabled flag. From JSON, enabled is whatever
 * AppPreferences.updateModuleVersion returns for the item id and content id, with 0 when content
 * is null. From a Parcel it is read back as one byte that writeToParcel writes after the
 * superclass fields. SingleFeedFactory links the view name "single" to the JSON constructor.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.network.pagebuilder.ContentPageItem;
import com.sellalia.common.network.pagebuilder.PageItem;

import org.json.JSONObject;

public class SingleFeed extends ContentPageItem implements Parcelable {

    public static final Parcelable.Creator<SingleFeed> CREATOR = new Parcelable.Creator<SingleFeed>() {
        @Override
        public SingleFeed createFromParcel(Parcel in) {
            return new SingleFeed(in);
        }

        @Override
        public SingleFeed[] newArray(int size) {
            return new SingleFeed[size];
        }
    };
    public final boolean enabled;

    public SingleFeed(@NonNull Parcel in) {
        super(in);
        // Must be read after super(in) because writeToParcel writes this byte after the superclass
        // fields; changing either order breaks restoring.
        enabled = in.readByte() != 0;
    }

    public SingleFeed(@NonNull JSONObject data) {
        super(data);
        // Content id 0 stands in when there is no content object.
        enabled = AppPreferences.updateModuleVersion(itemId, content != null ? content.id : 0);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Stored as 1 for true and 0 for false; the Parcel constructor treats any non-zero byte as
        // true.
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final class SingleFeedFactory implements PageItem.PageItemFactory {

        @Override
        @NonNull
        public String getViewName() {
            // Page items whose view name is "single" are built by this factory.
            return "single";
        }

        @Override
        @NonNull
        public PageItem create(@NonNull JSONObject jsonItem) {
            return new SingleFeed(jsonItem);
        }
    }
}
