// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): the media a sender loads onto a receiver.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;
	/** The duration of a stream that has none (live). */
	public static final long UNKNOWN_DURATION = -1L;

	private int streamType = STREAM_TYPE_BUFFERED;
	private MediaMetadata metadata;
	private JSONObject customData;

	private MediaInfo() {
	}

	public int getStreamType() {
		return streamType;
	}

	public MediaMetadata getMetadata() {
		return metadata;
	}

	public JSONObject getCustomData() {
		return customData;
	}

	public static final class Builder {
		private final MediaInfo info;

		public Builder(String contentId) {
			if (contentId == null || contentId.isEmpty()) {
				throw new IllegalArgumentException("Content ID cannot be empty");
			}
			info = new MediaInfo();
		}

		public Builder setContentType(String contentType) {
			return this;
		}

		public Builder setStreamType(int streamType) {
			info.streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			info.metadata = metadata;
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			info.customData = customData;
			return this;
		}

		public MediaInfo build() {
			return info;
		}
	}
}
