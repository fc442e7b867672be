// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): decoder statistics handed to VideoRendererEventListener; the stand-in decodes nothing, so they
// stay zero.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
	public DecoderCounters() {
	}
}
