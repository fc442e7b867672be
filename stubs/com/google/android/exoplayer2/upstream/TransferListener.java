// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): told about data transfers; the stand-in player transfers no media data.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
