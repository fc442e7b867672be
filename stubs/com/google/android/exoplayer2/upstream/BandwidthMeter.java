// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): estimates the available bandwidth for adaptive track selection.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
