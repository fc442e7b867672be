// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): makes the container extractors of an ExtractorMediaSource.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
