/*
 * Plays a MediaHolder's stream through ExoPlayer on the view's SurfaceView, drives the
 * VideoControlsView, and reports start, pause, resume, completion, size and errors back to the
 * owning VideoView. loadMedia creates the player on first use and otherwise stops and reuses it.
 * release, detachPlayer and the end of playback drop the player, and a later play, reload or
 * setSuspended(false) rebuilds it from the stored media. When tracks become known, onTracksChanged
 * builds the resolution list and the height-to-track map, and setResolution turns a chosen height
 * into a track selector override. Unless auto HD is on, a group that mixes tracks under and over a
 * bitrate cap is limited to the cheaper ones when video is first enabled.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a MediaHolder with ExoPlayer on the view's SurfaceView and manages the controls and video
 * quality. The player is created lazily, reused across loads, and released on end or detach; the
 * next play() or reload() recreates it.
 */
public final class ExoVideoPlayer implements View.OnClickListener, VideoControlsView.PlaybackControl, VideoPlayback,
        ExoPlayer.EventListener, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener,
        VideoRendererEventListener {

    private final Activity activity;
    private final VideoView videoView;
    private final ViewGroup rootView;
    /**
     * Taps on this surface toggle the controls. Its visibility is set to INVISIBLE by detachPlayer
     * and GONE by setSurfaceHidden, and STATE_READY makes it VISIBLE again.
     */
    private SurfaceView surfaceView;
    private final VideoControlsView controls;
    private final DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    /**
     * Only a change of value acts; resuming reloads the stored media.
     */
    private boolean suspended;
    /**
     * Ensures onPlayerStarted fires once per load; loadMedia and STATE_ENDED clear it.
     */
    private boolean playbackStarted;
    private final DefaultTrackSelector trackSelector;
    private final Handler mainHandler;
    /**
     * Set only by pauses that notify the view, so play() sends onPlayerResumed just once after
     * such a pause and never after a pause for seeking.
     */
    private boolean pausedByUser;
    /**
     * Keeps onVideoEnabled from applying the bitrate restriction more than once per load;
     * loadMedia clears it.
     */
    private boolean videoEnabledNotified;
    /**
     * While true, togglePlayback can still hide the controls but never shows them.
     */
    private boolean controlsLocked;
    /**
     * The same factory is the track selector's default and is reused for overrides that adapt
     * among the allowed tracks.
     */
    private AdaptiveTrackSelection.Factory adaptiveTrackFactory;
    private static final TrackSelection.Factory fixedTrackSelectionFactory = new FixedTrackSelection.Factory();
    /**
     * Position in milliseconds saved by detachPlayer and consumed, then zeroed, by the next
     * loadMedia.
     */
    private long resumePosition;
    /**
     * Last holder passed to loadMedia, kept even when its URL was empty; play, reload and
     * setSuspended use it to rebuild the player.
     */
    private MediaHolder media;

    // video track selection
    private TrackGroupArray trackGroups;
    /**
     * Maps a video height in pixels to a track index inside the group at selectedTrackIndex. A
     * non-empty map also tells onTracksChanged that tracks are already set up for the current
     * load.
     */
    private final SparseIntArray heightToTrackIndex;
    /**
     * Index of the first video renderer, found once when the player is created; track overrides
     * are applied to this renderer.
     */
    private int videoRendererIndex;
    /**
     * Index of the track group in trackGroups whose formats fill the resolution list, or -1 when
     * none was found.
     */
    private int selectedTrackIndex;
    /**
     * Track indices within the selected group that are under the bitrate cap; null means no
     * restriction.
     */
    private int[] allowedTrackIndices;

    private final Class<?> logTag = getClass();

    /**
     * One bandwidth meter is shared by adaptive track selection and the HTTP data source, so the
     * throughput measured while downloading guides which quality is chosen.
     */
    public ExoVideoPlayer(@NonNull final Activity activity, @NonNull VideoView videoView) {
        this.activity = activity;
        this.videoView = videoView;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.heightToTrackIndex = new SparseIntArray();

        surfaceView = videoView.findViewById(R.id.video_surface);
        surfaceView.setOnClickListener(this);

        // Falls back to the surface's parent when the layout has no dedicated root, so the
        // controls always have a container.
        ViewGroup rootView = videoView.findViewById(R.id.video_root);
        this.rootView = rootView == null ? (ViewGroup) surfaceView.getParent() : rootView;

        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        adaptiveTrackFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(adaptiveTrackFactory);

        String userAgent = Util.getUserAgent(activity, BaseApplication.getAppResources().getString(R.string.app_name));
        DataSource.Factory baseDataSource = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
        // DefaultDataSourceFactory handles non-network URIs itself and sends network ones to the
        // HTTP factory built above.
        dataSourceFactory = new DefaultDataSourceFactory(activity, bandwidthMeter, baseDataSource);

        controls = new VideoControlsView(activity, videoView);
        controls.setNextListener(this);
        controls.setMediaPlayer(this);
    }

    @Override
    public final void onClick(@NonNull final View view) {
        if (view == surfaceView) {
            togglePlayback();
        } else if (view.getId() == R.id.video_ctrl_next_btn) {
            pausePlayer(true);
            videoView.notifyAd(false);
        }
    }

    @Override
    public final void setSuspended(final boolean suspended, boolean notifyChange) {
        if (suspended != this.suspended) {
            this.suspended = suspended;
            if (!suspended) {
                loadMedia(media, true);
            }
        }
    }

    @Override
    public final void loadMedia(@NonNull final MediaHolder holder, boolean play) {
        // media is stored before the empty check, so a later reload or play retries the same
        // holder even when its URL was empty.
        media = holder;
        final String contentUrl = holder.title;
        if (TextUtils.isEmpty(contentUrl)) {
            return;
        }

        // mark player active
        videoView.setPlayerLoading(this, true);

        // reset vars
        videoEnabledNotified = false;
        playbackStarted = false;
        // Clearing this map lets onTracksChanged rebuild the resolution list for the new source;
        // left filled, onTracksChanged would return at once.
        heightToTrackIndex.clear();

        if (player == null) {
            // init player
            player = ExoPlayerFactory.newSimpleInstance(activity, trackSelector);
            player.setVideoSurfaceView(surfaceView);
            player.addListener(this);
            player.setVideoDebugListener(this);

            // Stops at the first video renderer; with none, videoRendererIndex keeps its earlier
            // value.
            int rendererCount = player.getRendererCount();
            for (int i = 0; i < rendererCount; i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    videoRendererIndex = i;
                    break;
                }
            }
        } else {
            // A reused player is stopped before the new source is prepared, and the stale controls
            // are hidden.
            controls.hideControls();
            player.stop();
        }

        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The old resolution list is cleared until onTracksChanged supplies the new
                // source's list.
                controls.setResolutionList(null);
                controls.attachTo(rootView, holder.isPreview());
                controls.setMusicStoreUrl(holder.getStoreLink());
            }
        });

        MediaSource source;
        // The test is a substring match, so "x/live.m3u8?t=1" is treated as HLS and "x/clip.mp4"
        // goes through the extractor source.
        if (!contentUrl.contains(".m3u8")) {
            source = new ExtractorMediaSource(Uri.parse(contentUrl), dataSourceFactory, new DefaultExtractorsFactory(), mainHandler, this);
        } else {
            // HLS stream
            source = new HlsMediaSource(Uri.parse(contentUrl), dataSourceFactory, mainHandler, this);
        }

        // Both flags true reset position and state, so nothing carries over from the previous
        // source.
        player.prepare(source, true, true);
        player.setPlayWhenReady(play);
        // Seek only after prepare(), which was told to reset the position. resumePosition is
        // cleared once used, so later loads start from the beginning.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
            resumePosition = 0L;
        }

        // The indicator is shown only when playback is requested.
        if (play) {
            videoView.findViewById(R.id.exo_player_indicator).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        controls.hideControls();
        controls.unregisterCastListener();
    }

    @Override
    public final void start() {
        // same as play()
        play();
    }

    @Override
    public final void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
            if (pausedByUser) {
                pausedByUser = false;
                videoView.onPlayerResumed(this);
            }
            videoView.findViewById(R.id.exo_player_indicator).setVisibility(View.VISIBLE);
        } else if (media != null) {
            resumePosition = 0L;
            loadMedia(media, true);
        } else {
            Logger.error(logTag, "play() called but no media to play");
        }
    }

    @Override
    public final void pause() {
        pausePlayer(true);
    }

    @Override
    public final void pauseForSeek() {
        pausePlayer(false);
    }

    /**
     * Pauses for seeking pass false, so they neither set pausedByUser nor report a pause to the
     * view.
     */
    private void pausePlayer(boolean sendNotification) {
        if (player != null) {
            player.setPlayWhenReady(false);
            if (sendNotification) {
                pausedByUser = true;
                videoView.onPlayerPaused(this);
            }
        }
    }

    @Override
    public final void restart() {
        // With no player, the seek does nothing and play() reloads from 0.
        seekTo(0);
        play();
    }

    @Override
    public final void seekTo(long progress) {
        if (player != null) {
            player.seekTo(progress);
        }
    }

    @Override
    public final void setResolution(int height) {
        boolean overrideSet = false;

        if (trackGroups != null && selectedTrackIndex >= 0) {
            if (height != 0) {
                // Holds a track index within the selected group, or -1 when the height is not in
                // the map.
                Integer groupIndex = heightToTrackIndex.get(height, -1);
                if (groupIndex >= 0) {
                    MappingTrackSelector.SelectionOverride override =
                            new MappingTrackSelector.SelectionOverride(fixedTrackSelectionFactory, selectedTrackIndex, groupIndex);
                    trackSelector.setSelectionOverride(videoRendererIndex, trackGroups, override);
                    overrideSet = true;
                } else {
                    Logger.error(logTag, "Cannot find selected resolution " + height + " for video " + media.getContentUrl());
                }
            }

            if (!overrideSet) {
                if (allowedTrackIndices == null) {
                    trackSelector.clearSelectionOverrides();
                } else {
                    MappingTrackSelector.SelectionOverride override;
                    if (allowedTrackIndices.length > 1) {
                        // adaptive selection among the allowed tracks
                        override = new MappingTrackSelector.SelectionOverride(adaptiveTrackFactory, selectedTrackIndex, allowedTrackIndices);
                    } else {
                        // only one allowed track
                        override = new MappingTrackSelector.SelectionOverride(fixedTrackSelectionFactory, selectedTrackIndex, allowedTrackIndices[0]);
                    }
                    trackSelector.setSelectionOverride(videoRendererIndex, trackGroups, override);
                }
            }
        }  else {
            Logger.error(logTag, "Cannot change resolution, no video track info");
            trackSelector.clearSelectionOverrides();
        }
    }

    @Override
    public final void onFullscreenChanged(boolean fullscreen) {
        controls.onFullscreenChanged(fullscreen);
    }

    @Override
    public final void showControls() {
        controls.dismissQualityDialog();
    }

    @Override
    public final void detachPlayer() {
        // Save the position before release(), since getCurrentPosition() returns 0 once player is
        // null. reload() and setSuspended(false) seek back to it. play() on a released player
        // resets it to 0.
        resumePosition = getCurrentPosition();
        // A playing video is reported as a user pause, so the next play() after reload sends
        // onPlayerResumed.
        if (isPlaying()) {
            videoView.onPlayerPaused(this);
            pausedByUser = true;
        }
        release();
        surfaceView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void reload() {
        if (media != null) {
            loadMedia(media, true);
        }
    }

    @Override
    public final boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    @Override
    public final int getBufferPercentage() {
        return player == null ? 0 : player.getBufferedPercentage();
    }

    @Override
    public final boolean isFullscreen() {
        return videoView.isFullscreen();
    }

    @Override
    public final boolean isControlsShown() {
        return controls.isControlsShown();
    }

    @Override
    public final void toggleFullscreen() {
        videoView.setPhoneFullscreenAnimated(true);
        videoView.setFullscreen(!videoView.isFullscreen());
    }

    @Override
    public final long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public final long getDuration() {
        // -1 while no player exists.
        return player == null ? -1 : player.getDuration();
    }

    @Override
    public final boolean supportsSeek() {
        return true;
    }

    @Override
    public final void setControlsLocked(boolean locked) {
        this.controlsLocked = locked;
        // hide controls when locked
        if (locked && controls.isControlsShown()) {
            controls.hideControls();
        }
    }

    @Override
    public final void togglePlayback() {
        if (controls.isControlsShown()) {
            controls.hideControls();
        } else if (!controlsLocked) {
            controls.showControls(isPlaying());
        }
    }

    @Override
    public final void setFullscreenEnabled(boolean enabled) {
        controls.setFullscreenButtonEnabled(enabled);
    }

    @Override
    public final void setSurfaceHidden(boolean hidden) {
        // GONE also removes the surface from layout, unlike the INVISIBLE used by detachPlayer.
        surfaceView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void setHasNext(boolean hasNext) {
        controls.setHasNext(hasNext);
    }

    @Override
    public final boolean setPlaybackSpeed(float speed) {
        return controls.isTouchOnControls(speed);
    }

    @Override
    public final void onIdle() {}

    @Override
    public final void onProgressUpdate(long progress, long duration) {}

    // internal

    private void showError(String errorMsg) {
        videoView.onPlayerError(this, errorMsg, true);
    }

    // player callbacks

    @Override
    public final void onTimelineChanged(Timeline timeline, Object manifest) {}

    @Override
    public final void onLoadingChanged(boolean isLoading) {}

    @Override
    public final void onPositionDiscontinuity() {}

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public final void onRepeatModeChanged(int repeatMode) {}

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                surfaceView.setVisibility(View.VISIBLE);
                if (!playbackStarted && media != null && playWhenReady) {
                    playbackStarted = true;
                    videoView.onPlayerStarted(this, media.getContentId());
                }
                break;
            case ExoPlayer.STATE_ENDED:
                // The player is released at the end, so replaying goes through play() and reloads
                // from position 0.
                release();
                // Cleared after release so a reload can report a new start.
                playbackStarted = false;
                videoView.onPlayerCompleted(this);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onPlayerError(@NonNull ExoPlaybackException error) {
        showError("Playback error: " + error.getMessage());
    }

    @Override
    public final void onTracksChanged(TrackGroupArray groups, TrackSelectionArray trackSelections) {
        if (heightToTrackIndex.size() > 0) {
            // video tracks already initialized
            return;
        }

        final List<Integer> resolutions = new ArrayList<>();
        resolutions.add(0); // add "Auto" resolution

        // Cleared before the scan, so with no mapped info the list holds only Auto and
        // setResolution clears overrides.
        this.trackGroups = null;
        allowedTrackIndices = null;
        selectedTrackIndex = -1;
        heightToTrackIndex.clear();

        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info != null) {
            trackGroups = info.getTrackGroups(videoRendererIndex);
            final int trackGroupCount = trackGroups.length;
            boolean autoHd = AppPreferences.isAutoHd();
            // Format.bitrate is in bits per second, so the cap is 1,474,560 bps.
            final int maxBitrate = 1440 * 1024;

            // unless auto HD is on, keep indices of tracks within the bitrate limit
            List<Integer> allowedIndices = autoHd ? null : new ArrayList<Integer>();

            for (int trackGroupIndex = 0; trackGroupIndex < trackGroupCount; trackGroupIndex++) {
                TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
                boolean hasExpensive = false;
                boolean hasVideoFormat = false;
                final int count = trackGroup.length;
                for (int i = 0; i < count; i++) {
                    final Format format = trackGroup.getFormat(i);
                    // A format counts as video only with positive width and height. If two tracks
                    // share a height, both heights go in the list and the map keeps the later
                    // index.
                    if (format.width > 0 && format.height > 0) {
                        resolutions.add(format.height);
                        heightToTrackIndex.put(format.height, i);
                        hasVideoFormat = true;
                        if (!autoHd) {
                            if (format.bitrate <= maxBitrate) {
                                allowedIndices.add(i);
                            } else {
                                hasExpensive = true;
                            }
                        }
                    }
                }
                // A restriction is stored only when the group has tracks both over and under the
                // cap. With bitrates of 0.8M, 1.2M and 2.5M bps, tracks 0 and 1 are allowed. If
                // all tracks are under or all are over, none is stored.
                if (hasExpensive && !Utils.isEmptyCollection(allowedIndices)) {
                    this.allowedTrackIndices = new int[allowedIndices.size()];
                    for (int i = 0; i < allowedTrackIndices.length; i++) {
                        allowedTrackIndices[i] = allowedIndices.get(i);
                    }
                }
                if (hasVideoFormat) {
                    this.selectedTrackIndex = trackGroupIndex;
                    // use resolutions from the first group with video formats only
                    break;
                }
            }
        }

        // The list always starts with 0 for Auto, followed by each video height in track order.
        controls.setResolutionList(resolutions);
    }

    @Override
    public final void onLoadStarted(
            DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {}

    @Override
    public final void onLoadCompleted(
            DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
            long loadDurationMs, long bytesLoaded) {}

    @Override
    public final void onLoadCanceled(
            DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
            long loadDurationMs, long bytesLoaded) {}

    @Override
    public final void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {}

    @Override
    public final void onDownstreamFormatChanged(
            int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {}

    @Override
    public final void onLoadError(
            final DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
            long loadDurationMs, long bytesLoaded, @NonNull IOException error, boolean wasCanceled) {
        showError("Error loading: " + error.getMessage());
    }

    @Override
    public final void onLoadError(@NonNull IOException error) {
        showError("Error loading: " + error.getMessage());
    }

    @Override
    public final void onVideoEnabled(DecoderCounters counters) {
        if (!videoEnabledNotified) {
            if (allowedTrackIndices != null) {
                // restrict selection to the allowed tracks
                setResolution(0);
            }
            videoEnabledNotified = true;
        }
    }

    @Override
    public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        videoView.setPlayerSize(width, height);
    }

    @Override
    public final void onVideoDisabled(DecoderCounters counters) {}

    @Override
    public final void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

    @Override
    public final void onVideoInputFormatChanged(Format format) {}

    @Override
    public final void onDroppedFrames(int count, long elapsedMs) {}

    @Override
    public final void onRenderedFirstFrame(Surface surface) {}
}
