// Stand-in for the ExoPlayer 2.5 API (not served at a matching version): decides how much media a player buffers; the stand-in player loads nothing.
package com.google.android.exoplayer2;

public interface LoadControl {
}
