/*
 * A name and value pair attached to content, read from a JSON entry with a nested "tag" object or
 * rebuilt from a Parcel in id, name, value order.
 */
package com.sellalia.common.network.pagebuilder;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

public class ContentTag implements Parcelable {
    public int id;
    public String name;
    public String value;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(value);
    }

    private static JsonUtils.JsonObjectParser<ContentTag> factory;

    /**
     * The parser is built on the first call and reused after that.
     */
    static JsonUtils.JsonObjectParser<ContentTag> getFactory() {
        if (factory == null) {
            factory = new JsonUtils.JsonObjectParser<ContentTag>() {
                @Override
                public final ContentTag parse(JSONObject json) {
                    return new ContentTag(json);
                }
            };
        }
        return factory;
    }

    public ContentTag(JSONObject json) {
        // A null object or an empty or missing "value" leaves every field at its default: id 0,
        // and null name and value.
        if (json != null) {
            final JSONObject tag = json.optJSONObject("tag");
            // -1 marks an entry without a "tag" object, and it is stored only when a value is
            // present.
            int id = -1;
            String name = null;
            if (tag != null) {
                id = tag.optInt("id");
                name = tag.optString("contentTagName");
            }
            String value = json.optString("value");
            if (!TextUtils.isEmpty(value)) {
                this.id = id;
                // name falls back to "" and value to null, the defaults passed to trimOrDefault.
                this.name = JsonUtils.trimOrDefault(name, "");
                this.value = JsonUtils.trimOrDefault(value, null);
            }
        }
    }

    public ContentTag(@NonNull Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.value = in.readString();
    }

    // seems to require a field with this exact name
    public static final Creator<ContentTag> CREATOR = new Creator<ContentTag>() {
        @Override
        public final ContentTag createFromParcel(Parcel in) {
            return new ContentTag(in);
        }

        @Override
        public final ContentTag[] newArray(int size) {
            return new ContentTag[size];
        }
    };
}
