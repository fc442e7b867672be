// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a selection of tracks within one track group.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
	/** Makes track selections; named in selection overrides. */
	interface Factory {
	}
}
