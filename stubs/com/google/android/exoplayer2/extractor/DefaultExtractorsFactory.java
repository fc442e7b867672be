// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the default set of container extractors; the stand-in player does not demux.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
	public DefaultExtractorsFactory() {
	}
}
