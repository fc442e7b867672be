/*
 * Plays video from a URL through an Android MediaPlayer drawn on the SurfaceView inside a
 * VideoView, tracking both the player's current state and the state it should reach. Opening a
 * source goes from openSource or loadMedia through openUri into startPlayback, which builds a
 * fresh MediaPlayer, registers this object for its callbacks and prepares it asynchronously.
 * onPrepared then seeks to any saved position and starts playback when that is wanted and the
 * surface matches the video size. Surface callbacks release and rebuild the player, carrying the
 * position in savedPosition and lastPosition. Errors retry by rebuilding the player or switching
 * bitrate in comma-separated playlist URLs, and finally call the subclass's onFailure.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sellalia.common.R;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.Utils;

import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

abstract class VideoFilePlayerBase
     implements
         VideoPlayback,
         MediaPlayer.OnBufferingUpdateListener,
         MediaPlayer.OnCompletionListener,
         MediaPlayer.OnErrorListener,
         MediaPlayer.OnInfoListener,
         MediaPlayer.OnPreparedListener,
         MediaPlayer.OnSeekCompleteListener,
         MediaPlayer.OnVideoSizeChangedListener,
         SurfaceHolder.Callback {

    /**
     * The runtime class, so log entries name the concrete subclass rather than this base.
     */
    protected final Class<?> logTag = getClass();

    protected final Activity activity;
    /**
     * Must contain a SurfaceView with the video_surface id; the constructor looks it up and uses
     * it at once.
     */
    protected final VideoView videoView;
    protected final Context context;
    protected final SurfaceView surfaceView;

    /**
     * Replaced by a new instance in startPlayback rather than reused, except in changeSource,
     * which resets it; null after releasePlayer until the next startPlayback.
     */
    protected MediaPlayer player;
    protected VideoControlsView controller;
    protected SurfaceHolder surfaceHolder;
    /**
     * Set by the first buffering update and cleared when a new session starts; onError treats any
     * failure while streaming as final instead of retrying.
     */
    protected boolean streaming;
    /**
     * Counts non-streaming errors since the last open or bitrate switch; onError gives up once it
     * passes 4.
     */
    protected int errorCount;
    protected boolean invalidType;
    /**
     * Rewritten in place by changeSource, openUri, switchBitrate and describeError, so it may
     * differ from the URL that was requested.
     */
    protected Uri sourceUri;
    protected MediaHolder mediaHolder;

    /**
     * state is what the player is doing now; targetState is what it should do once preparation or
     * a seek finishes. onPrepared, onSeekComplete and the surface callbacks read targetState to
     * decide whether to start.
     */
    protected int state = IDLE;
    protected int targetState = IDLE;

    /**
     * Keeps lastPosition in step with playback so that a rebuilt player can resume where the old
     * one stopped.
     */
    private final PlaybackTracker.ProgressListener playerListener;

    /**
     * When needsSeekFix is set, onSeekComplete seeks back to zero if the landed position exceeds
     * the requested one by more than seekToleranceMs.
     */
    private final boolean needsSeekFix;
    private final long seekToleranceMs;
    private int lastSeekPosition;

    /**
     * savedPosition is where the next prepared player should seek to, 0 meaning no seek;
     * lastPosition is the last known position, returned by getCurrentPosition while no player is
     * ready.
     */
    private long savedPosition;
    private long lastPosition;

    /**
     * Video size comes from the player and surface size from surfaceChanged; onPrepared and
     * surfaceChanged only start playback when the two match.
     */
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Set when a long seek still reads position 0; the next onVideoSizeChanged repeats the seek.
     */
    private boolean seekPending;
    /**
     * Set when releasePlayer hides the surface; onPrepared shows it again.
     */
    private boolean showOnPrepared;
    /**
     * Set by onIdle; the next surfaceDestroyed keeps the player and sets pendingError instead of
     * releasing it.
     */
    private boolean resumeOnSurface;
    /**
     * While set, onProgressUpdate raises an error and onError rebuilds the player at lastPosition
     * rather than running the normal error path.
     */
    private boolean pendingError;
    /**
     * Once a bitrate switch has happened, later errors no longer overwrite savedPosition.
     */
    private boolean bitrateChanged;
    /**
     * Lets play report onPlayerStarted only for the first start after an open or a completion, and
     * onPlayerResumed for later starts.
     */
    private boolean startedOnce;

    /**
     * Makes describeError act once per session; startPlayback clears it when newSession is true.
     */
    private boolean errorHandled;
    /**
     * After completion, the next play or unsuspend starts again from position 0.
     */
    private boolean completed;
    /**
     * True while setSuspended has suspended playback; play does nothing and openUri does not build
     * a player while it is set.
     */
    private boolean surfaceReady;
    private int bufferPercent;

    /**
     * Passed to setDataSource; every open sets it to null first.
     */
    private Map<String, String> headers;
    /**
     * While set, setControllerPlaying and togglePlayback never show the controls.
     */
    private boolean pauseLocked;
    /**
     * play reports onPlayerResumed only when this is set; pausePlayback and detachPlayer set it.
     */
    private boolean wasPlayingBeforeRelease;

    /**
     * SEEKING is entered by seekTo and left in onSeekComplete by copying targetState;
     * isPlayerReady treats IDLE, OPENING and ERROR as not ready.
     */
    private static final int IDLE  = 0;
    private static final int OPENING  = 1;
    private static final int PREPARED = 2;
    private static final int PLAYING  = 3;
    private static final int PAUSED   = 4;
    private static final int COMPLETE = 5;
    private static final int SEEKING  = 6;

    private static final int ERROR    = -1;

    /**
     * Final failure hook, called when openUri throws (with both codes 0) or when onError has used
     * up its retries.
     */
    protected abstract void onFailure(String url, int a, int b);

    public VideoFilePlayerBase(Activity activity, @NonNull final VideoView videoView) {
        this.activity = activity;
        this.videoView = videoView;
        this.surfaceView = (SurfaceView) videoView.findViewById(R.id.video_surface);
        context = videoView.getContext();

        // A two-second tolerance for the seek correction in onSeekComplete.
        seekToleranceMs = 2000L;
        needsSeekFix = false;

        videoWidth = videoHeight = 0;
        state = targetState = IDLE;

        // Removes the surface's background so it does not paint over the video.
        surfaceView.setBackgroundDrawable(null);
        playerListener = new PlaybackTracker.ProgressListener() {
            @Override
            public void onInterval(long offset) {
                // Locks this object, as releasePlayer and seekTo do when they write state, so the
                // position is not taken while the player is being torn down or moved.
                synchronized (VideoFilePlayerBase.this) {
                    if (isPlayerReady() && state != SEEKING) {
                        lastPosition = (int) offset;
                    }
                }
            }
        };
    }

    /**
     * Replaces every ".flv" in the URL, e.g. "host/a/clip.flv" becomes "host/a/clip.mp4"; other
     * URLs pass through unchanged.
     */
    private static String toMp4Url(@NonNull String url) {
        return url.replace(".flv", ".mp4");
    }

    /**
     * Clears the per-source counters and flags first, so that retries and bitrate switching start
     * afresh for the new URL.
     */
    protected final void openSource(String url, boolean autoStart) {
        startedOnce = false;
        completed = false;
        errorCount = 0;
        bitrateChanged = false;
        if (controller != null) {
            controller.setResolutionList(null);
        }
        videoView.setPlayerLoading(this, true);

        // Registers for surface callbacks only when not suspended; setSuspended(false) does this
        // later otherwise.
        if (!surfaceReady) {
            showSurface();
        }
        url = toMp4Url(url);
        openUri(url, autoStart, shouldStream());
    }

    /**
     * Without a player this is a plain open; with one it keeps the current position and reuses the
     * existing MediaPlayer through reset instead of building a new one.
     */
    final void changeSource(String url, boolean autoStart) {
        videoView.setPlayerLoading(this, true);

        url = toMp4Url(url);
        if (player == null) {
            openUri(url, autoStart, shouldStream());
        } else {
            sourceUri = Uri.parse(url);
            // Rewrites sourceUri to the preferred bitrate when the URL is a bitrate playlist;
            // autoStart is passed as the streaming flag, and play is false, so no new player is
            // built here.
            switchBitrate(false, autoStart, false);
            headers = null;
            // Read before reset while the old player is still ready, so the new source resumes at
            // the same point once prepared.
            savedPosition = getCurrentPosition();
            if (sourceUri != null && surfaceHolder != null) {
                videoView.setPlayerLoading(this, true);
                // Broadcasts the standard music-service pause command so other audio playback
                // stops before this video plays.
                final Intent intent = new Intent("com.android.music.musicservicecommand");
                intent.putExtra("command", "pause");
                context.sendBroadcast(intent);
                // reset returns the player to its idle state, which is why state is set to IDLE
                // before setDataSource; the registered listeners stay in place.
                player.reset();
                state = IDLE;
                try {
                    bufferPercent = 0;
                    player.setDataSource(context, sourceUri, headers);
                    state = OPENING;
                    player.prepareAsync();
                } catch (final IOException | IllegalArgumentException ex) {
                    Logger.warn(logTag, "Unable to open content: " + sourceUri, ex);
                    state = ERROR;
                    targetState = ERROR;
                    onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                } catch (final IllegalStateException ex) {
                    Logger.warn(logTag, "Unable to open content: invalid state", ex);
                    state = ERROR;
                    targetState = ERROR;
                    onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        }
    }

    protected void showSurface() {
        surfaceView.getHolder().addCallback(this);
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Subclasses override this; switchBitrate receives it as streamingNow and then drops bitrates
     * above 1440.
     */
    protected boolean shouldStream() {
        return false;
    }

    /** Opens a video for playback. */
    private void openUri(final String uri, final boolean autoStart, final boolean streaming) {
        try {
            sourceUri = Uri.parse(uri);
            switchBitrate(false, streaming, false);
            headers = null;
            // A new source always starts from the beginning.
            savedPosition = lastPosition = 0L;
            if (!surfaceReady) {
                startPlayback(true, autoStart ? PLAYING : PAUSED);
                surfaceView.requestLayout();
                surfaceView.invalidate();
            }
        } catch (final Exception ex) {
            onFailure(uri, 0, 0);
        }
    }

    @Override
    public void setSuspended(final boolean suspended, final boolean resume) {
        if (suspended != surfaceReady) {
            surfaceReady = suspended;
            if (!surfaceReady) {
                showSurface();
                if (completed) {
                    lastPosition = savedPosition = 0L;
                }
                startPlayback(true, resume ? PLAYING : PAUSED);
                surfaceView.requestLayout();
                surfaceView.invalidate();
            }
        }
    }

    /** Opens the given media for playback. */
    @Override
    public void loadMedia(@NonNull final MediaHolder toPlay, final boolean autoStart) {
        mediaHolder = toPlay;
        // The holder's title is used as the URL; with an empty or null title the holder is stored
        // but nothing is opened.
        final String uri = toPlay.title;
        if (!TextUtils.isEmpty(uri)) {
            openSource(uri, autoStart);
        }
    }

    /** Creates a new player for the current source and starts preparing it. */
    protected void startPlayback(final boolean newSession, final int nextState) {
        completed = false;
        // Without a source only the wanted state is recorded, for a later open to use.
        if (sourceUri == null) {
            targetState = nextState;
            return;
        }
        videoView.setPlayerLoading(this, true);

        boolean playbackFailed = false;
        final Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);
        if (newSession) {
            // A new session clears streaming and errorHandled, so describeError reports again and
            // errors are retried instead of failing at once.
            streaming = false;
            errorHandled = false;
        }

        // The new player is created before the old one is released; releasePlayer(true) sets
        // targetState to IDLE, so targetState must be assigned after it, as it is below.
        final MediaPlayer newPlayer = new MediaPlayer();
        releasePlayer(true); // release previous player instance
        // Must follow releasePlayer, which removes this same listener from the tracker.
        videoView.addProgressListener(playerListener);
        try {
            player = newPlayer;
            player.setOnPreparedListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnInfoListener(this);
            bufferPercent = 0;
            player.setDataSource(context, sourceUri, headers);
            // With no surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
                player.setScreenOnWhilePlaying(true);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // OPENING keeps isPlayerReady false until onPrepared, so play only updates targetState
            // meanwhile.
            state = OPENING;
            targetState = nextState;
            player.prepareAsync();
            // Posted to the UI thread so subclasses can touch views whatever thread startPlayback
            // runs on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPlaybackChanged(mediaHolder != null && mediaHolder.isPreview());
                }
            });
        } catch (final IOException | IllegalArgumentException ex) {
            Logger.warn(logTag, "Unable to open content: " + sourceUri, ex);
            state = ERROR;
            targetState = ERROR;
            playbackFailed = true;
        } catch (final IllegalStateException ex) {
            Logger.warn(logTag, "Unable to open content: invalid state", ex);
            state = ERROR;
            targetState = ERROR;
            playbackFailed = true;
        }
        if (playbackFailed) {
            // Called after the catch blocks with the newly set player, so onError's check that mp
            // is the current player passes.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Called whenever a new player starts preparing. */
    protected void onPlaybackChanged(final boolean preview) {
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer player, final int newWidth, final int newHeight) {
        // The player's own size is read first; the callback's arguments are only used where the
        // player reports 0.
        updateVideoSize(player);
        if (videoWidth == 0) {
            videoWidth = newWidth;
        }
        if (videoHeight == 0) {
            videoHeight = newHeight;
        }
        if (videoWidth != 0 && videoHeight != 0) {
            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
            surfaceView.requestLayout();
            videoView.setPlayerSize(videoWidth, videoHeight);
        }
        // Repeats a long seek that read position 0; savedPosition still holds the target because
        // seekTo only clears it when the seek took.
        if (seekPending) {
            seekPending = false;
            if (savedPosition != 0L) {
                seekTo(savedPosition);
            }
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        state = PREPARED;
        final VideoControlsView controller = this.controller;
        if (controller != null) {
            controller.setEnabled(true);
        }
        updateVideoSize(player);
        videoView.setPlayerSize(videoWidth, videoHeight);
        if (showOnPrepared) {
            showOnPrepared = false;
            surfaceView.setVisibility(View.VISIBLE);
        }
        // Seeks before starting so playback begins at the resume point; this sets state to
        // SEEKING, which play still treats as ready and not playing.
        if (savedPosition != 0L) {
            seekTo(savedPosition);
        }
        boolean playing = false;
        if (videoWidth != 0 && videoHeight != 0) {
            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
            if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                if (targetState == PLAYING) {
                    play();
                    playing = true;
                }
                setControllerPlaying(playing);
            }
        } else if (targetState == PLAYING) {
            playing = true;
            play();
        }
        videoView.setPlayerLoading(this, false);
        // Covers both the branch where the sizes differ and a start that was not wanted.
        if (!playing) {
            setControllerPlaying(false);
        }
    }

    /**
     * On IllegalStateException the previous width and height are kept and only a warning is
     * logged.
     */
    private void updateVideoSize(final MediaPlayer player) {
        if (player == null)  return;

        try {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();

        } catch (IllegalStateException e) {
            Logger.warn(getClass(), "Exception in getting video width or height" + e.getMessage());
        }
    }

    private void setControllerPlaying(final boolean playing) {
        if (controller != null) {
            if (!pauseLocked) {
                // Shows the controls, passing whether playback is requested or actually running.
                controller.showControls(playing || isPlaying());
            }
        }
    }

    @Override
    public void setControlsLocked(final boolean locked) {
        pauseLocked = locked;

        if (locked && controller != null) {
            if (controller.isControlsShown()) {
                controller.hideControls();
            }
        }
    }

    @Override
    public void togglePlayback() {
        if (controller != null) {
            if (controller.isControlsShown()) {
                controller.hideControls();
            } else if (!pauseLocked) {
                controller.showControls(isPlaying());
            }
        }
    }

    @Override
    public void play() {
        if (surfaceReady) return;
        if (state == PLAYING) return;
        if (completed) {
            savedPosition = lastPosition = 0L;
        }
        if (isPlayerReady()) {
            videoView.setPlayerLoading(this, true);
            if (surfaceHolder != null) {
                player.start();
                state = PLAYING;
                // The first start after an open or completion tags the surface, stops the loading
                // indicator and reports the content id, or 0 without a holder.
                if (! startedOnce) {
                    startedOnce = true;
                    surfaceView.setTag(true);
                    videoView.setPlayerLoading(this, false);
                    videoView.onPlayerStarted(this, mediaHolder != null ? mediaHolder.getContentId() : 0);
                } else {
                    if (wasPlayingBeforeRelease) {
                        videoView.onPlayerResumed(this);
                    }
                    videoView.setPlayerLoading(this, false);
                }
            }
        } else if (state != OPENING) {
            startPlayback(false, PLAYING);
        }
        final VideoControlsView controller = this.controller;
        final boolean showingControls;
        // Controls are hidden whenever playback is requested.
        if (controller != null && (showingControls = controller.isControlsShown())) {
            controller.hideControls();
        }
        // Set last and unconditionally, so later callbacks start playback even when it could not
        // start now.
        targetState = PLAYING;
    }

    protected final void pausePlayback(final boolean notifySession) {
        // Only a player that is actually playing is paused; with notifySession false the pause is
        // silent and the next play reports no resume.
        if (isPlayerReady() && player.isPlaying()) {
            player.pause();
            state = PAUSED;
            if (notifySession) {
                videoView.onPlayerPaused(this);
            }
            wasPlayingBeforeRelease = notifySession;
            setControllerPlaying(false);
        }
        // Set even when nothing was playing, so a player still preparing will not start on its
        // own.
        targetState = PAUSED;
    }

    @Override
    public void pause() {
        pausePlayback(true);
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        state = COMPLETE;
        targetState = COMPLETE;
        startedOnce = false;
        completed = true;
        videoView.onPlayerCompleted(this);
        if (controller != null) {
            controller.hideControls();
        }
    }

    @Nullable
    protected final String getSourceUrl() {
        return sourceUri == null ? null : sourceUri.toString();
    }

    @Override
    public void onSeekComplete(@NonNull final MediaPlayer player) {
        // Callbacks from a player already released are ignored.
        if (player != this.player) return;

        if (state == SEEKING) {
            // Returns to the state wanted before the seek, e.g. PLAYING after seeking during
            // playback.
            state = targetState;
        }
        if (needsSeekFix) {
            // Example: a seek to 10000 that lands at 12500 is off by 2500, more than 2000, so
            // playback restarts at 0.
            if (player.getCurrentPosition() - lastSeekPosition > seekToleranceMs) {
                lastSeekPosition = 0;
                this.player.seekTo(0);
            }
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Logger.warn(logTag, "General Media Player Failure: " + what + " (" + extra + ")");
        // Errors from a released player are logged but ignored.
        if (mp != player) return true;

        state = ERROR;
        // A pending error from the idle path rebuilds the player at lastPosition with the previous
        // target instead of counting as a failure.
        if (pendingError) {
            pendingError = false;
            final int nextState = targetState;
            targetState = ERROR;
            savedPosition = lastPosition;
            startPlayback(false, nextState);
            return true;
        }
        final int socketFailure = 100;
        final int generalFailure = 1;
        // The condition reads as: what is 100, or what is 1, or the media is a preview. These
        // cases try the next lower bitrate; when no other bitrate exists, the error is reported
        // and the player released.
        if (what == socketFailure
        ||  what == generalFailure || mediaHolder != null && mediaHolder.isPreview()) {
            if (!switchBitrate(true, shouldStream(), true)) {
                videoView.onPlayerError(this, null, true);
                releasePlayer(true);
            }
        } else {

            final int nextState = targetState;
            targetState = ERROR;
            final VideoControlsView controller = this.controller;
            if (controller != null) {
                controller.hideControls();
            }
            if (state == PAUSED) {
                return true;
            }
            // Only non-streaming errors count; a streaming error fails at once below.
            if (! streaming) {
                ++errorCount;
            }
            // Example: errors one to four rebuild the player; the fifth raises errorCount to 5,
            // which is above 4, so onFailure is called.
            if (streaming || errorCount > 4) {
                onFailure(getSourceUrl(), what, extra);
                return true;
            }
            // The position is kept only for the first error before any bitrate switch; later
            // retries reuse the savedPosition already stored.
            if (!bitrateChanged && errorCount < 2) {
                savedPosition = lastPosition;
            }
            startPlayback(false, nextState);
        }
        return true;
    }

    /** Logs a description of a playback error once per session; returns false for an invalid URL or file type. */
    final boolean describeError(String url, final int what, final int extra) {
        if (errorHandled) {
            return true;
        }
        errorHandled = true;
        if (url != null) {
            url = url.toLowerCase(Locale.US);
        }

        final String description;
        final boolean shouldReport;
        if (url != null && ! url.startsWith("http")) {
            description = "Invalid URL";
            shouldReport = false;
        } else if (url != null && ! url.endsWith(".mp4")
            &&  ! url.contains(".mp4?") && ! url.contains(".m3u8")) {
            int extensionEnd = url.lastIndexOf('?');
            if (extensionEnd < 0) {
                extensionEnd = url.length();
            }
            // If no dot is found, lastIndexOf gives -1, so the whole part before '?' counts as the
            // extension.
            final int extensionStart = 1 + url.lastIndexOf('.', extensionEnd - 1);
            if (extensionStart >= 0) {
                final String extension = url.substring(extensionStart, extensionEnd);
                // Point the source at the same address with an mp4 extension
                sourceUri = Uri.parse(url.substring(0, extensionStart) + "mp4" + url.substring(extensionEnd));
                description = "Invalid Type: " + extension.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
                invalidType = true;
            } else {
                description = "Invalid Type";
            }
            shouldReport = false;
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            description = "Server died";
            shouldReport = true;
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            description = "No progressive playback";
            shouldReport = true;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            // The extra code is looked up in MediaError; an unknown code shows its number only
            // when debug logging is on.
            final MediaError mediaError = MediaError.fromCode(extra);
            if (mediaError == null) {
                description = Logger.debug ? "Unknown: " + extra : "Unknown";
                shouldReport = true;
            } else {
                description = mediaError.toString();
                shouldReport = true;
            }
        } else {
            description = Integer.toString(what);
            shouldReport = true;
        }
        // Tells whether any buffering update had arrived before the failure.
        final String type = streaming ? "streaming" : "starting";
        if (Logger.debug) Logger.error(logTag, "Unable to play video due to error " + type + ": " + description);
        return shouldReport;
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer player, final int percent) {
        // Any buffering update marks the source as streamed, which changes how onError handles
        // later failures.
        streaming = true;
        final VideoView videoView = this.videoView;
        if (this == videoView.getActivePlayer() && ! videoView.showingError) {
            try {
                final long duration = getDuration();
                final long position = getCurrentPosition();
                // Shows how much of the remaining time is buffered. Example: duration 100000,
                // position 40000, percent 70: available is 60000, 7000000 minus 4000000 gives
                // 3000000, divided by 60000 is 50. When not ready, the duration is -1, available
                // is negative and the raw percent is shown.
                final long available = duration - position;
                final int displayValue;
                if (available > 0) {
                    final long bufferIntervalBefore = duration * percent - position * 100L;
                    displayValue = ((int) bufferIntervalBefore > 0 ? (int) (bufferIntervalBefore / available) : 0);
                } else {
                    displayValue = percent;
                }
                videoView.overlays.setProgress(displayValue);
            } catch (final IllegalStateException ignore) { // Not prepared
            }
        }
        bufferPercent = percent;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Saved for onPrepared, which compares them with the video size.
        surfaceWidth = width;
        surfaceHeight = height;
        final boolean isValidState = state == PLAYING || targetState == PLAYING;
        // True when the new surface size equals the video size.
        final boolean videoDimensionsChanged = videoWidth == width && videoHeight == height;
        if (player != null && isValidState && videoDimensionsChanged) {
            if (savedPosition != 0L) {
                if (state == PLAYING) {
                    // Playback is paused before the seek; seekTo then sets SEEKING, so play does
                    // not return early on PLAYING and starts again at the saved position.
                    player.pause();
                }
                seekTo(savedPosition);
                play();
            } else if (targetState == PLAYING) {
                play();
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull final SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(surfaceHolder);
            player.setScreenOnWhilePlaying(true);
        }

        final int previousState = state;
        if (isPlayerReady()) {
            if (state == PLAYING || targetState == PLAYING) {
                videoView.addProgressListener(playerListener);
                player.start();
            }

        } else if (! (completed || previousState == OPENING)) {
            startPlayback(false, targetState);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull final SurfaceHolder holder) {
        surfaceHolder = null;

        if (resumeOnSurface && isPlayerReady()) {
            resumeOnSurface = false;
            pendingError = true;

        } else {

            if (controller != null) {
                controller.hideControls();
            }
            releasePlayer(false);
        }
    }

    @Override
    public void onProgressUpdate(final long ms, final long processesLeft) {

        // Fires only when processesLeft exceeds 5000, and is posted to the UI thread.
        if (pendingError && processesLeft > 5000L) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public void release() {

        releasePlayer(true);
        surfaceView.setVisibility(View.GONE);
        surfaceView.getHolder().removeCallback(this);
    }

    /**
     * Releases the current player in the background.
     *
     * @param stopSession If true, the target state is reset and the position is not kept
     */
    private void releasePlayer(final boolean stopSession) {
        final MediaPlayer oldPlayer = player;
        if (oldPlayer != null) {
            if (! stopSession) {
                lastPosition = savedPosition = getCurrentPosition();
            }
            synchronized (this) {
                state = IDLE;
            }
            if (! stopSession) {
                lastPosition = savedPosition;
            }
            // Cleared before the background release so nothing here uses the old instance again;
            // its late callbacks fail the current-player checks.
            player = null;
            // A visible surface is hidden until the next player is prepared, when showOnPrepared
            // brings it back.
            if (surfaceView.getVisibility() == View.VISIBLE) {
                surfaceView.setVisibility(View.INVISIBLE);
                showOnPrepared = true;
            }
            // reset and release run on a background thread named VideoReleaseThread rather than on
            // the calling thread.
            Utils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    oldPlayer.reset();
                    oldPlayer.release();
                }
            }, "VideoReleaseThread");
            // Clearing the target stops any callback from starting playback again on its own.
            if (stopSession) {
                targetState = IDLE;
            }
        }
        // The controller is hidden and its cast listener unregistered even when no player existed.
        final VideoControlsView controller = this.controller;
        if (controller != null) {
            controller.hideControls();
            controller.unregisterCastListener();
        }
        final PlaybackTracker tracker = videoView.playbackTracker;
        // Locks the tracker's listener collection while removing; this pairs with
        // addProgressListener in startPlayback.
        synchronized (tracker.listeners) {
            tracker.listeners.remove(playerListener);
        }
    }

    final boolean isPlayerReady() {
        // Ready means a player exists in PREPARED, PLAYING, PAUSED, COMPLETE or SEEKING.
        return this.player != null && state != ERROR && state != IDLE && state != OPENING;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        return false;
    }

    @Override
    public void detachPlayer() {

        if (isPlaying()) {
            videoView.onPlayerPaused(this);
            wasPlayingBeforeRelease = true;
        }

        releasePlayer(false);
    }

    @Override
    public void reload() {
        // Builds a new player at the saved position, paused, without starting a new session, so
        // streaming and errorHandled keep their values.
        startPlayback(false, PAUSED);
    }

    @Override
    public long getDuration() {
        // -1 whenever no player is ready.
        return isPlayerReady() ? player.getDuration() : -1L;
    }

    @Override
    public long getCurrentPosition() {
        // Falls back to lastPosition, which seekTo and the progress listener keep current.
        return isPlayerReady() ? player.getCurrentPosition() : lastPosition;
    }

    @Override
    public void seekTo(final long position) {
        if (isPlayerReady()) {
            synchronized (this) {
                state = SEEKING;
            }
        }
        final int millis = (int) position;
        lastPosition = millis;
        videoView.updateNextAdBreak(millis, true);
        if (isPlayerReady()) {
            lastSeekPosition = millis;
            player.seekTo(millis);
            if (millis > 10000 && player.getCurrentPosition() == 0) {
                seekPending = true;
            } else {
                savedPosition = 0L;
            }
        } else {
            savedPosition = millis;
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null
            && isPlayerReady() && state != COMPLETE
            && player.isPlaying();
    }

    @Override
    public boolean isControlsShown() {
        final VideoControlsView controller = this.controller;
        // Reports the controller's seeking flag; false without a controller.
        return controller != null && controller.seeking;
    }

    final boolean isPlaybackComplete() {
        // True from onCompletion until something sets another target state.
        return targetState == COMPLETE;
    }

    public int getBufferPercentage() {
        // 0 without a player, otherwise the last percent from onBufferingUpdate.
        return player != null ? bufferPercent : 0;
    }

    final void setEventListener(final VideoControlsView.ControlsListener listener) {
        final VideoControlsView controller = this.controller;
        if (controller != null) {
            controller.setEventListener(listener);
        }
    }

    @Override
    public void setFullscreenEnabled(final boolean enabled) {
        final VideoControlsView controller = this.controller;
        if (controller != null) {
            controller.setFullscreenButtonEnabled(enabled);
        }
    }

    @Override
    public void onFullscreenChanged(final boolean fullscreen) {
        if (controller != null) {
            controller.onFullscreenChanged(fullscreen);
        }
    }

    @Override
    public void showControls() {
        if (controller != null) {
            controller.dismissQualityDialog();
        }
    }

    @Override
    public void setSurfaceHidden(final boolean hidden) {
        // Only changes visibility; the player is not released.
        surfaceView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setHasNext(final boolean hasNext) {
        if (controller != null) {
            controller.setHasNext(hasNext);
        }
    }

    /** Plays the current media again from the start. */
    @Override
    public void restart() {
        if (player == null) {
            if (mediaHolder != null) {
                loadMedia(mediaHolder, true);
            }
        } else {
            lastPosition = 0L;
            savedPosition = 0L;
            errorCount = 0;
            seekTo(0L);
            play();
        }
    }

    @Override
    public boolean supportsSeek() {
        // Seeking is offered only when a controller exists.
        return controller != null;
    }

    @Override
    public void onIdle() {
        // Makes the next surfaceDestroyed keep the player instead of releasing it.
        resumeOnSurface = true;
    }

    @Override
    public boolean setPlaybackSpeed(float newSpeed) {
        return controller != null && controller.isTouchOnControls(newSpeed);
    }

    /**
     * The URL must contain the playlist postfix string, preceded by a prefix and at least two
     * comma-separated values. Example: "base,1080,720,480," plus the postfix, with a target of
     * 1000, picks 720 and rebuilds "base,720,1080,480," plus the postfix. With nextRate the
     * highest rate, 1080, is dropped, giving "base,720,480,". Returns false when there is no
     * postfix, too few parts, or no bitrate left.
     */
    private boolean switchBitrate(final boolean nextRate, final boolean streamingNow, final boolean play) {

        final int INVALID_BITRATE = -1;

        final String playList = getSourceUrl();
        if (playList == null) {
            return false;
        }
        final int bitratePosition = playList.lastIndexOf(context.getString(R.string.hls_play_list_postfix));
        if (bitratePosition < 0) {
            return false;
        }
        final String beforeBitrate = playList.substring(0, bitratePosition);
        final String afterBitrate = playList.substring(bitratePosition, playList.length());

        final String[] playListSplit = beforeBitrate.split(",");
        if (playListSplit.length > 2) {
            String beforeFirstRate = playListSplit[0];
            // Sorted from highest to lowest, so first() is the highest rate and last() the lowest.
            TreeSet<Integer> bitrateList = new TreeSet<Integer>(new Comparator<Integer>() {
                @Override
                public int compare(final Integer lhs, final Integer rhs) {
                    return rhs - lhs;
                }
            });
            int currentVideoBitrate = INVALID_BITRATE;
            int newVideoBitrate = INVALID_BITRATE;
            int maxSupportedBitrate = 1440;

            // The chosen rate is the highest one not above the smaller of the network limit and
            // 1440.
            int targetBitrate = Math.min(NetworkUtils.getMaxImageSize(), maxSupportedBitrate);
            for (int bitIndex = 1; bitIndex < playListSplit.length; ++bitIndex) {
                try {
                    currentVideoBitrate = Integer.valueOf(playListSplit[bitIndex]);
                    // While streaming, rates above 1440 are left out entirely; non-numeric parts
                    // are logged and skipped.
                    if (!streamingNow || currentVideoBitrate <= maxSupportedBitrate) {
                        bitrateList.add(currentVideoBitrate);
                        if (currentVideoBitrate <= targetBitrate && currentVideoBitrate > newVideoBitrate) {
                            newVideoBitrate = currentVideoBitrate;
                        }
                    }
                } catch (NumberFormatException ex) {
                    Logger.warn(getClass(), "Invalid video bitrate: " + playListSplit[bitIndex]);

                }
            }
            // When no rate fits under the target, the lowest rate is used.
            if (newVideoBitrate < 0 && !bitrateList.isEmpty()) {
                newVideoBitrate = currentVideoBitrate = bitrateList.last();
            }
            // Drops the highest remaining rate; if it was the chosen one, the next highest is
            // chosen, so a retry steps down one rate. With a single rate the set empties and false
            // is returned.
            if (nextRate && !bitrateList.isEmpty()) {
                currentVideoBitrate = bitrateList.first();
                bitrateList.remove(currentVideoBitrate);
                if (currentVideoBitrate == newVideoBitrate && !bitrateList.isEmpty()) {
                    newVideoBitrate = bitrateList.first();
                }
            }

            // The chosen rate goes first, then the others in descending order, then the rest of
            // the original URL.
            if (!bitrateList.isEmpty()) {
                final StringBuilder sb = new StringBuilder(100);
                sb.append(beforeFirstRate);
                sb.append(',');
                sb.append(newVideoBitrate);
                sb.append(',');
                for (int bitrate : bitrateList) {
                    if (bitrate != newVideoBitrate) {
                        sb.append(bitrate);
                        sb.append(',');
                    }
                }
                sourceUri = Uri.parse(sb.append(afterBitrate).toString());

                if (!bitrateChanged && errorCount < 2) {
                    savedPosition = getCurrentPosition();
                }
                // Each new bitrate gets a fresh error budget in onError.
                bitrateChanged = true;
                errorCount = 0;
                if (play) {
                    // Rebuilds the player on the new URL, aiming for the same state as before.
                    startPlayback(false, targetState);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the extra code of MEDIA_ERROR_UNKNOWN to a name for describeError.
     */
    private enum MediaError {
        ALREADY_CONNECTED(-1000), NOT_CONNECTED(-1001), UNKNOWN_HOST(-1002), CANNOT_CONNECT(-1003), IO(-1004), CONNECTION_LOST(
                -1005), MALFORMED(-1007), OUT_OF_RANGE(-1008), BUFFER_TOO_SMALL(-1009), UNSUPPORTED(-1010), END_OF_STREAM(-1011), NO_LICENSE(
                -1014),
                FORMAT_CHANGED(-1012), DISCONTINUITY(-1013),
                DRM_UNKNOWN(-2000), DRM_NO_LICENSE(-2001), DRM_LICENSE_EXPIRED(-2002), DRM_SESSION_NOT_OPENED(-2003), DRM_DECRYPT_UNIT_NOT_INITIALIZED(
                        -2004), DRM_DECRYPT(-2005), DRM_CANNOT_HANDLE(-2006), DRM_TAMPER_DETECTED(-2007),

        HEARTBEAT_AUTHENTICATION_FAILURE(-3000), HEARTBEAT_NO_ACTIVE_PURCHASE_AGREEMENT(
                -3001), HEARTBEAT_CONCURRENT_PLAYBACK(-3002), HEARTBEAT_UNUSUAL_ACTIVITY(
                -3003), HEARTBEAT_STREAMING_UNAVAILABLE(-3004), HEARTBEAT_CANNOT_ACTIVATE_RENTAL(
                -3005), HEARTBEAT_TERMINATE_REQUESTED(-3006);

        public final int code;

        MediaError(final int code) {
            this.code = code;
        }

        @Override
        public final String toString() {
            // Lowercases the name and replaces underscores with spaces, e.g. CONNECTION_LOST
            // becomes "connection lost".
            return name().toLowerCase(Locale.US).replace('_', ' ');
        }

        /**
         * Linear search over all values; null for a code not in the table.
         */
        public static MediaError fromCode(final int code) {
            for (final MediaError error : values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }
    }
}
