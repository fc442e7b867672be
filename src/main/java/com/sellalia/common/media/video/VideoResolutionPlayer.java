/*
 * Plays content video files that may come in several resolutions, choosing one URL before opening
 * it and letting the user switch later through VideoControlsView. loadMedia handles
 * NATIVE_MULTI_RESOLUTION holders itself and passes every other play type to the base player. The
 * chosen height is kept in selectedResolution, which shouldStream, onPlaybackChanged and
 * setResolution all read. The class is also the surface's click and key listener, mapping taps and
 * media keys onto play, pause, the controls and the VideoView's own resume and fullscreen
 * handling. On a failure it either retries through startPlayback or reports the error to the
 * VideoView.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.R;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.network.pagebuilder.VideoVersion;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;

public final class VideoResolutionPlayer extends VideoFilePlayerBase implements
        View.OnClickListener, View.OnKeyListener, VideoControlsView.PlaybackControl {

    /**
     * Versions keyed by height; SparseArray iterates keys in ascending order, which the selection
     * scan in loadMedia relies on.
     */
    private SparseArray<VideoVersion> resolutions;
    private String selectedUrl;
    private int requestedResolution;
    /**
     * Stays -1 until a multi-resolution load; onPlaybackChanged only pushes it to the controls
     * when it is zero or more.
     */
    private int selectedResolution = -1;
    /**
     * Accumulates across failures of one playback and is cleared when startPlayback resets the
     * offset.
     */
    private boolean fallbackUsed;

    public VideoResolutionPlayer(@NonNull Activity activity, @NonNull VideoView videoView) {
        super(activity, videoView);
        surfaceView.setOnKeyListener(this);

        controller = new VideoControlsView(activity, videoView);
        // The next button's clicks come back to onClick.
        controller.setNextListener(this);
    }

    @Override
    public final void loadMedia(@NonNull MediaHolder holder, boolean cancelNetworkRequest) {
        mediaHolder = holder;
        if (holder.playType == MediaHolder.MediaPlayType.NATIVE_MULTI_RESOLUTION) {
            resolutions = holder.content.mediaFiles;
            selectedUrl = null;
            requestedResolution = 0;
            selectedResolution = 0;

            if (resolutions != null) {
                boolean found = false;
                int size = resolutions.size();
                // A version with height 0 wins outright and ends the scan; 0 is also the value
                // shouldStream treats as the streaming choice.
                for (int i = 0; i < size; i++) {
                    VideoVersion video = resolutions.valueAt(i);
                    if (video != null && video.height == 0) {
                        selectedResolution = 0;
                        selectedUrl = video.url;
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    SparseArray<VideoVersion> videoSizes = resolutions;
                    int maxAllowed = NetworkUtils.getMaxImageSize();
                    int minAllowed = 0;
                    if (requestedResolution > 0) {
                        size = videoSizes.size();
                        for (int i = 0; i < size; i++) {
                            int key = videoSizes.keyAt(i);
                            if (key >= requestedResolution) {
                                break;
                            }
                            minAllowed = key;
                        }
                        maxAllowed = Math.min(maxAllowed, minAllowed);
                    }

                    // Among heights no more than maxAllowed, the largest below the shorter screen
                    // side wins, and the smallest at or above it is used only when none is below.
                    // Example: heights 360, 720, 1080, a 1080x1920 screen and a limit of 1080 give
                    // 720.
                    Point screenSize = Utils.getContentSize(activity);
                    int minScreenSize = Math.min(screenSize.x, screenSize.y);
                    minAllowed = -1;
                    int minAbove = -1;
                    size = videoSizes.size();
                    for (int i = 0; i < size; i++) {
                        int key = videoSizes.keyAt(i);
                        // the first resolution is always a candidate, even above the limit
                        if (key > maxAllowed && i > 0) {
                            continue;
                        }
                        if (key >= minScreenSize) {
                            if (minAbove < 0 || key < minAbove) {
                                minAbove = key;
                            }
                        } else if (minAllowed < 0 || key > minAllowed) {
                            minAllowed = key;
                        }
                    }
                    if (minAllowed < 0 && minAbove >= 0) {
                        selectedResolution = minAbove;
                    } else {
                        selectedResolution = minAllowed;
                    }

                    Logger.info(logTag, "Update video url for resolution=" + maxAllowed + ": " + selectedUrl);
                    VideoVersion selected = resolutions.get(selectedResolution);
                    // No entry for the chosen key leaves selectedUrl null, as with an empty array
                    // where the key stays -1, and then nothing is opened below.
                    selectedUrl = selected != null ? selected.url : null;
                }
            }

            if (selectedUrl != null) {
                openSource(selectedUrl, cancelNetworkRequest);
            }

            // The controls get the height of every non-null version in key order, including 0 for
            // a streaming version.
            int count = resolutions != null ? resolutions.size() : 0;
            ArrayList<Integer> resolutionList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                VideoVersion video = resolutions.valueAt(i);
                if (video != null) resolutionList.add(video.height);
            }
            controller.setResolutionList(resolutionList);
        } else {
            super.loadMedia(holder, cancelNetworkRequest);
        }
    }

    @Override
    protected final void showSurface() {
        super.showSurface();
        // The surface takes taps only once it is shown; onClick turns them into toggles.
        surfaceView.setOnClickListener(this);
    }

    @Override
    public final void setResolution(int resolution) {
        // Takes a height key from the list given to the controls; selectedResolution is updated
        // before changeSource because shouldStream reads it.
        if (resolutions != null) {
            VideoVersion video = resolutions.get(resolution);
            if (video != null) {
                selectedResolution = resolution;
                changeSource(video.url, shouldStream());
            } else {
                Logger.error(logTag, "Error changing resolution. Resolution "
                    + resolution + " not found");
            }
        } else {
            Logger.error(logTag, "Error changing resolution. Resolution lists empty");
        }
    }

    @Override
    protected final boolean shouldStream() {
        int resCount = resolutions != null ? resolutions.size() : 0;
        // Streams only for the height-0 version, only when more than one version exists and auto
        // HD is off.
        return selectedResolution == 0 && resCount > 1
                && !AppPreferences.isAutoHd();
    }

    @Override
    protected final void startPlayback(boolean resetOffset, int adBreakIndex) {
        if (resetOffset) fallbackUsed = false;
        super.startPlayback(resetOffset, adBreakIndex);
    }

    @Override
    protected final void onPlaybackChanged(boolean userInitated) {
        if (player != null && controller != null) {
            if (mediaHolder != null) {
                controller.setMusicStoreUrl(mediaHolder.getStoreLink());
            }
            controller.setMediaPlayer(this);
            ViewGroup rootView = (ViewGroup) videoView.findViewById(R.id.video_root);
            if (rootView == null) {
                rootView = (ViewGroup) surfaceView.getParent();
            }
            controller.attachTo(rootView, userInitated);
            controller.setEnabled(isPlayerReady());
            if (selectedResolution >= 0) {
                controller.setSelectedResolution(selectedResolution);
            }
        }
    }

    @Override
    protected final void onFailure(String url, int what, int extra) {
        // Only handled while state is -1. fallbackUsed is set when describeError returns false;
        // invalidType triggers a retry through startPlayback(false, 3) and is then cleared,
        // otherwise the VideoView gets the error together with fallbackUsed.
        if (state == -1) {
            fallbackUsed |= !describeError(getSourceUrl(), what, extra);
            if (invalidType) {
                startPlayback(false, 3);
            } else {
                videoView.onPlayerError(this, null, fallbackUsed);
            }
            invalidType = false;
        }
    }

    @Override
    public final void pauseForSeek() {
        pausePlayback(false);
    }

    @Override
    public final void onClick(@NonNull View view) {
        // The next button pauses and calls notifyAd(false) on the VideoView; surface taps toggle
        // only when the player is ready, not complete and has controls.
        if (view.getId() == R.id.video_ctrl_next_btn) {
            super.pause();
            videoView.notifyAd(false);
        } else if (view == surfaceView && isPlayerReady() && !isPlaybackComplete() && controller != null) {
            super.togglePlayback();
        }
    }

    @Override
    public final boolean onKey(View view, int code, KeyEvent keyEvent) {
        // Back, volume, menu and call keys are left unconsumed before any readiness check.
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return false;
            default:
                break;
        }

        if (!isPlayerReady() || controller == null) {
            return false;
        }

        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Only the down action toggles, so one press and release count once.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    break;
                }
                if (!player.isPlaying()) {
                    start();
                    controller.hideControls();
                } else {
                    super.pause();
                    controller.showControls(false);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!player.isPlaying()) {
                    start();
                    controller.hideControls();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (player.isPlaying()) {
                    super.pause();
                    controller.showControls(false);
                }
                break;
            default:
                // Any other key toggles playback but still returns false, leaving the event
                // unconsumed.
                super.togglePlayback();
                return false;
        }
        return true;
    }

    @Override
    public final void start() {
        // When not already playing, playback goes through the VideoView's resumePlayback(false)
        // rather than the base play.
        if (!isPlaying()) {
            videoView.resumePlayback(false);
        } else {
            super.play();
        }
    }

    @Override
    public final boolean isFullscreen() {
        return videoView.isFullscreen();
    }

    @Override
    public final void toggleFullscreen() {
        // The animated flag is set before the fullscreen state is flipped.
        videoView.setPhoneFullscreenAnimated(true);
        videoView.setFullscreen(!videoView.isFullscreen());
    }
}
