/*
 * Sets out the playback contract the video view uses: loading a MediaHolder, play, pause, restart
 * and release, seeking and position queries, and toggles for controls, fullscreen, surface
 * visibility and suspension.
 */
package com.sellalia.common.media.video;

import android.support.annotation.NonNull;

import com.sellalia.common.media.MediaHolder;

public interface VideoPlayback {

    void loadMedia(@NonNull MediaHolder holder, boolean autoStart);

    void reload();

    void pause();

    void play();

    void restart();

    void release();

    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    /**
     * ExoVideoPlayer passes the value straight to ExoPlayer, so it is in milliseconds, and it
     * ignores the call while no player exists.
     */
    void seekTo(long msec);

    boolean supportsSeek();

    boolean isControlsShown();

    void onProgressUpdate(long progress, long duration);

    void togglePlayback();

    void onIdle();

    void setSurfaceHidden(boolean hidden);

    void onFullscreenChanged(boolean fullscreen);

    void setSuspended(boolean suspend, boolean play);

    void setControlsLocked(boolean locked);

    void detachPlayer();

    void setHasNext(boolean hasNext);

    boolean setPlaybackSpeed(float speed);

    void showControls();

    void setFullscreenEnabled(boolean enabled);
}
