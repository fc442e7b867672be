// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the default buffering policy.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
	public DefaultLoadControl() {
	}
}
