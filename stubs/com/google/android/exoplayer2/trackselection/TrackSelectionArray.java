// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the selections of all renderers (null for a renderer with nothing selected).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
	public TrackSelectionArray(TrackSelection... selections) {
	}
}
