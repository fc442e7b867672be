// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a selector that maps track groups to renderers and keeps selection overrides per renderer.
// The stand-in sources tell no tracks, so every renderer gets an empty group array and nothing is
// selected; overrides are kept for the group array they were made for.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public abstract class MappingTrackSelector extends TrackSelector {
	/** Forces the tracks of one group for a renderer. */
	public static final class SelectionOverride {
		public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
		}
	}

	/** The track groups mapped to each renderer by the last selection. */
	public static final class MappedTrackInfo {
		private final TrackGroupArray[] trackGroups;

		MappedTrackInfo(TrackGroupArray[] trackGroups) {
			this.trackGroups = trackGroups;
		}

		public TrackGroupArray getTrackGroups(int rendererIndex) {
			return trackGroups[rendererIndex];
		}
	}

	private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new SparseArray<>();
	private MappedTrackInfo currentMappedTrackInfo;

	public final MappedTrackInfo getCurrentMappedTrackInfo() {
		return currentMappedTrackInfo;
	}

	public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
		Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
		if (overrides == null) {
			overrides = new HashMap<>();
			selectionOverrides.put(rendererIndex, overrides);
		}
		overrides.put(groups, override);
	}

	public final void clearSelectionOverrides() {
		selectionOverrides.clear();
	}

	@Override
	public final TrackSelectionArray selectTracks(TrackGroupArray[] rendererTrackGroups) {
		currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups.clone());
		return new TrackSelectionArray(new TrackSelection[rendererTrackGroups.length]);
	}
}
