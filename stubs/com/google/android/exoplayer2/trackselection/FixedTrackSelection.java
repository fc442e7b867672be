// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a selection of one fixed track.
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection implements TrackSelection {
	public static final class Factory implements TrackSelection.Factory {
		public Factory() {
		}
	}

	private FixedTrackSelection() {
	}
}
