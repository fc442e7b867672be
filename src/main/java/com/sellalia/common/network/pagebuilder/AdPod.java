/*
 * Holds one ad pod's timing, its duration in milliseconds and whether it is a pod, read from JSON
 * through a shared parser or rebuilt from a Parcel.
 */
package com.sellalia.common.network.pagebuilder;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

// ad pod timing parsed from JSON
public final class AdPod implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(@NonNull Parcel out, int flags) {
        // Written as two ints, the flag as 1 or 0; the Parcel constructor reads them back in this
        // order.
        out.writeInt(durationMs);
        out.writeInt(isAdPod ? 1 : 0);
    }

    public final int durationMs;
    public final boolean isAdPod;

    private static JsonUtils.JsonObjectParser<AdPod> factory;

    /**
     * The parser is created on the first call, and the same instance is returned afterwards.
     */
    static JsonUtils.JsonObjectParser<AdPod> getFactory() {
        if (factory == null) {
            factory = new JsonUtils.JsonObjectParser<AdPod>() {
                @Override
                public final AdPod parse(@NonNull JSONObject json) {
                    return new AdPod(json);
                }
            };
        }
        return factory;
    }

    public AdPod(@NonNull JSONObject json) {
        // Missing keys give 0 and false, since optInt and optBoolean fall back to those defaults.
        durationMs = json.optInt("timeInMilliseconds");
        isAdPod = json.optBoolean("adPod");
    }

    /**
     * Reads in writeToParcel order: the duration, then the flag.
     */
    public AdPod(@NonNull Parcel in) {
        durationMs = in.readInt();
        isAdPod = in.readInt() != 0;
    }

    // seems to require a field with this exact name
    public static final Creator<AdPod> CREATOR = new Creator<AdPod>() {
        @Override
        public final AdPod createFromParcel(Parcel in) {
            return new AdPod(in);
        }

        @Override
        public final AdPod[] newArray(int size) {
            return new AdPod[size];
        }
    };
}
