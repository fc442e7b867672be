// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): the default bandwidth meter. No data is transferred, so it has no estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
	public DefaultBandwidthMeter() {
	}
}
