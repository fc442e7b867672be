/*
 * Holds one poll answer with its id, display position, text and vote count. It can be read from
 * JSON, copied from another option, or passed through a Parcel. writeToParcel and the Parcel
 * constructor use the same field order (id, text, position, votes), and the two must stay in step
 * for unparcelling to work. Equality and hashing cover all four fields, so the same answer with a
 * different vote count is not equal.
 */
package com.sellalia.common.catalog.contentlist.a;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public final class PollOption implements Parcelable {
    public final int optionId;
    public final int position;
    public final String text;
    /**
     * Not final, because PollItem.onVoted increments it after a confirmed vote.
     */
    public int votes;

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(optionId);
        dest.writeString(text);
        dest.writeInt(position);
        dest.writeInt(votes);
    }

    public PollOption(@NonNull JSONObject json) {
        // Missing keys fall back to 0 or an empty string, so a sparse entry still yields an
        // option.
        this.optionId = json.optInt("optionId");
        this.text = json.optString("optionText");
        this.position = json.optInt("position");
        // The vote count is read from the total key.
        this.votes = json.optInt("total");
    }

    public PollOption(@NonNull PollOption original) {
        this.optionId = original.optionId;
        this.text = original.text;
        this.position = original.position;
        this.votes = original.votes;
    }

    public PollOption(@NonNull Parcel parcel) {
        this.optionId = parcel.readInt();
        this.text = parcel.readString();
        this.position = parcel.readInt();
        this.votes = parcel.readInt();
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PollOption that = (PollOption) o;
        return (this.optionId == that.optionId && this.position == that.position
                && this.votes == that.votes && this.text.equals(that.text));
    }

    @Override public int hashCode() {
        // Combines the fields that equals compares with the usual multiplier of 31, which keeps
        // hashing consistent with equality.
        int result = optionId;
        result = 31 * result + text.hashCode();
        result = 31 * result + position;
        result = 31 * result + votes;
        return result;
    }

    /**
     * Android looks up this static field to rebuild options from a Parcel.
     */
    public static final Parcelable.Creator<PollOption> CREATOR = new Parcelable.Creator<PollOption>() {
        public PollOption createFromParcel(Parcel parcel) {
            return new PollOption(parcel);
        }
        public PollOption[] newArray(int size) {
            return new PollOption[size];
        }
    };
}
