// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the track groups of a source or of one renderer.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
	public static final TrackGroupArray EMPTY = new TrackGroupArray();

	public final int length;
	private final TrackGroup[] trackGroups;

	public TrackGroupArray(TrackGroup... trackGroups) {
		this.trackGroups = trackGroups;
		this.length = trackGroups.length;
	}

	public TrackGroup get(int index) {
		return trackGroups[index];
	}
}
