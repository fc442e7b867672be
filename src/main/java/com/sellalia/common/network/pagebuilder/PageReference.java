/*
 * A link to another page with id, title and uri, read from JSON through a shared parser or rebuilt
 * from a Parcel.
 */
package com.sellalia.common.network.pagebuilder;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

public class PageReference implements Parcelable {
    public int id;
    public String title;
    public String uri;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(uri);
    }

    private static JsonUtils.JsonObjectParser<PageReference> factory;

    /**
     * The parser is created on the first call and then reused.
     */
    static JsonUtils.JsonObjectParser<PageReference> getFactory() {
        if (factory == null) {
            factory = new JsonUtils.JsonObjectParser<PageReference>() {
                @Override
                public final PageReference parse(JSONObject json) {
                    return new PageReference(json);
                }
            };
        }
        return factory;
    }

    public PageReference(JSONObject json) {
        // A null object leaves id at 0 and title and uri null.
        if (json != null) {
            id = json.optInt("id");
            // A missing key reaches trimOrDefault as "" from optString, and the default passed
            // there is null.
            title = JsonUtils.trimOrDefault(json.optString("title"), null);
            uri = JsonUtils.trimOrDefault(json.optString("uri"), null);
        }
    }

    public PageReference(@NonNull Parcel in) {
        id = in.readInt();
        title = in.readString();
        uri = in.readString();
    }

    // seems to require a field with this exact name
    public static final Creator<PageReference> CREATOR = new Creator<PageReference>() {
        @Override
        public final PageReference createFromParcel(Parcel in) {
            return new PageReference(in);
        }

        @Override
        public final PageReference[] newArray(int size) {
            return new PageReference[size];
        }
    };
}
