// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a track's format (video size and bitrate).
package com.google.android.exoplayer2;

public final class Format {
	/** -1 when not known. */
	public final int width;
	public final int height;
	public final int bitrate;

	public Format(int width, int height, int bitrate) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
	}
}
