// Stand-in for the IMA SDK v3 (Interactive Media Ads, not served at a matching version): the position and duration of the playing ad, in milliseconds.
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {
	/** The player does not know its position or duration yet. */
	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1L, -1L);

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
	}
}
