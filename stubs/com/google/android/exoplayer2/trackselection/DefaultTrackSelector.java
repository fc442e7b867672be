// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the default selector, adaptive through the factory it is given.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends MappingTrackSelector {
	public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
	}
}
