// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a source of media that a player prepares. The stand-in sources demux nothing: they check that
// their URI is one a data source can open and tell a plain duration.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
	/** The duration a source tells when its media is not read: 30 seconds. */
	long DEFAULT_DURATION_MS = 30000L;

	/**
	 * Called by the stand-in player on the main thread. Returns the duration of the media in
	 * milliseconds, or throws when the media cannot be loaded; the source has then already told
	 * its own event listener.
	 */
	long prepareSource() throws IOException;
}
