package com.sellalia.common.media.audio;

/**
 * Receives playback events of the audio player.
 */
public interface AudioPlaybackListener {

    void onPositionChanged();

    void onPlayStarted();

    void onPlaybackResumed();

    /**
     * Also fired by pauses made for seek bar drags, which AudioView filters out.
     */
    void onPlaybackPaused();

    void onPlaybackEnded();

}
