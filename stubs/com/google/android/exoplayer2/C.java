// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): constants.
package com.google.android.exoplayer2;

public final class C {
	/** A time or duration that is not known. */
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;

	/** Data that is a manifest or playlist, as in load events. */
	public static final int DATA_TYPE_MANIFEST = 4;

	public static final int TRACK_TYPE_UNKNOWN = -1;
	public static final int TRACK_TYPE_AUDIO = 1;
	public static final int TRACK_TYPE_VIDEO = 2;

	private C() {
	}
}
