// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a selection that adapts among its tracks to the measured bandwidth.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {
	public static final class Factory implements TrackSelection.Factory {
		public Factory(BandwidthMeter bandwidthMeter) {
		}
	}

	private AdaptiveTrackSelection() {
	}
}
