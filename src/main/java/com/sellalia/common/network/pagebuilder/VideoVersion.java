/*
 * Describes one rendition of a video: its URL, dimensions, bit rate and purpose. It can be built
 * from JSON, from a bare URL, or from a Parcel written by writeToParcel.
 */
package com.sellalia.common.network.pagebuilder;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public class VideoVersion implements Parcelable {

	public String url; // the URL to this object
	public final int height;
	public final int width;
	public final int bitRate;
	public final String mediaPurpose; // defaults to "play"

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull final Parcel dest, final int flags) {
		dest.writeString(url);
		dest.writeInt(height);
		dest.writeInt(width);
		dest.writeInt(bitRate);
		dest.writeString(mediaPurpose);
	}

	public static final Creator<VideoVersion> CREATOR = new Creator<VideoVersion>() {
		@Override
		public VideoVersion createFromParcel(final Parcel source) {
			return new VideoVersion(source);
		}

		@Override
		public VideoVersion[] newArray(final int size) {
			return new VideoVersion[size];
		}
	};

	/**
	 * Fields are read in exactly the order writeToParcel writes them.
	 */
	public VideoVersion(@NonNull final Parcel in) {
		url = in.readString();
		height = in.readInt();
		width = in.readInt();
		bitRate = in.readInt();
		mediaPurpose = in.readString();
	}

	public VideoVersion(@NonNull final JSONObject json) {
		// unless the uri already ends in a known media type,
		// replace its extension with .mp4 or append one
		String uri = json.optString("uri");
		// For example, "a/b/clip.mov" becomes "a/b/clip.mp4". For "a/b.dir/clip", the dot at index
		// 3 comes before the slash at index 7, so it becomes "a/b.dir/clip.mp4". A missing uri
		// becomes ".mp4".
		if (!uri.endsWith(".mp4") && !uri.endsWith(".m3u8")) {
			int dotIndex = uri.lastIndexOf('.');
			// A dot counts as an extension only if it comes after the last slash, so dots in
			// directory names are left alone.
			if (dotIndex > uri.lastIndexOf('/')) {
				uri = uri.substring(0, dotIndex) + ".mp4";
			} else {
				uri = uri + ".mp4";
			}
		}

		url = uri;
		// A missing height becomes -1, while a missing width or bit rate becomes 0.
		height = json.optInt("height", -1);
		width = json.optInt("width");
		bitRate = json.optInt("bitRate");
		mediaPurpose = json.optString("mediaPurpose", "play");
	}

	public VideoVersion(final String url) {
		// Unlike the JSON constructor, this one stores the URL as given, with no extension
		// rewrite.
		this.url = url;

		// unknown values:
		this.height = 0;
		this.width = 0;
		this.bitRate = 0;
		this.mediaPurpose = "play";
	}

	@NonNull
	@Override
	public String toString() {
		return "VideoVersion{" +
				bitRate + ", " + width + "x" + height + ", " + mediaPurpose + ", " + url +
				'}';
	}
}
