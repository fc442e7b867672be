// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): makes players.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
	private ExoPlayerFactory() {
	}

	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
		return new SimpleExoPlayer(context, trackSelector, new DefaultLoadControl());
	}

	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
		return new SimpleExoPlayer(context, trackSelector, loadControl);
	}
}
