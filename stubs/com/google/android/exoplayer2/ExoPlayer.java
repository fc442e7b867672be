// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the player states and the listener interface.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	/** Player events; a SimpleExoPlayer calls these on the main Looper. */
	interface EventListener {
		void onTimelineChanged(Timeline timeline, Object manifest);

		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

		void onLoadingChanged(boolean isLoading);

		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onRepeatModeChanged(int repeatMode);

		void onPlayerError(ExoPlaybackException error);

		void onPositionDiscontinuity();

		void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
	}
}
