// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): selects the tracks that a player's renderers play.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {
	/**
	 * Called by the stand-in player once a source is prepared, with the track groups each renderer
	 * can play; returns the selection of every renderer.
	 */
	public abstract TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups);
}
