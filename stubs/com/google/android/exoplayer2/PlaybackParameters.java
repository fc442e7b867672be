// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): playback speed and pitch; the stand-in player always plays at normal speed and never reports
// a change, so this type only appears in the listener signature.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
	private PlaybackParameters() {
	}
}
