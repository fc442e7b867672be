// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the timeline of a prepared source.
package com.google.android.exoplayer2;

public final class Timeline {
	Timeline() {
	}
}
