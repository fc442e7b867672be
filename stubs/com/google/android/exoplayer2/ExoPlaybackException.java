// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the error a player reports to its listeners.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
	private ExoPlaybackException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** An error from the media source, such as a failed load. */
	public static ExoPlaybackException createForSource(IOException cause) {
		return new ExoPlaybackException(cause);
	}
}
