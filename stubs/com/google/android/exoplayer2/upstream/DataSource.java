// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): a source of media data. The stand-in player reads no media data, so a factory only
// carries its settings.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
	/** Makes data sources; media sources hold one. */
	interface Factory {
	}
}
