/*
 * Extends the Cast RemoteMediaPlayer to track player state for CastManager and to wrap its
 * commands. onStatusUpdated and onMetadataUpdated copy the state, idle reason, content id, live
 * flag and metadata into fields, then notify CastManager. A Timer started when playback begins
 * pushes the approximate position to CastManager every second, until playback stops or the status
 * is lost. Commands attach a Request constant as their result callback, which logs failures and
 * passes channel errors to CastManager. Volume changes run on a background thread that reads, adds
 * and writes the device volume under a lock.
 */
package com.sellalia.common.media.cast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class RemoteMediaPlayer extends com.google.android.gms.cast.RemoteMediaPlayer
        implements com.google.android.gms.cast.RemoteMediaPlayer.OnMetadataUpdatedListener,
            com.google.android.gms.cast.RemoteMediaPlayer.OnStatusUpdatedListener {

    private final Class<?> logTag = getClass();

    /**
     * These come from the latest status and custom data. contentId is reset to 0 when the player
     * is idle or unknown, and when there is no status or no media info.
     */
    int playerState;
    int idleReason;
    boolean liveStream;
    int contentId;

    private MediaMetadata metadata;

    /**
     * Created and replaced under the lock on this. Both are null while no position tracking is
     * running.
     */
    private Timer positionTimer;
    private TimerTask positionTask;

    public final double volumeStep;

    public RemoteMediaPlayer() {
        super();
        volumeStep = 0.05;
        // The player registers itself as its own listener, so status and metadata changes reach
        // the overrides below.
        setOnStatusUpdatedListener(this);
        setOnMetadataUpdatedListener(this);
    }

    /*
     * Load/Play/Pause
     */

    public final void loadMedia(GoogleApiClient apiClient,
            MediaInfo mediaInfo, long position) {
        if (apiClient == null) return;

        // A position of Long.MAX_VALUE marks a live stream. If custom data is present,
        // onMetadataUpdated later overwrites this flag. The load asks for autoplay from the given
        // position.
        liveStream = position == Long.MAX_VALUE;

        try {
            load(apiClient, mediaInfo, true, position)
                    .setResultCallback(Request.LOAD);
        } catch (Exception e) {
            logError(Request.LOAD.label, null, e);
        }
    }

    /*
     * Volume
     */

    private final Object volumeLock = new Object();

    @WorkerThread
    public final double getVolume(GoogleApiClient apiClient) {
        // Returns -1 as a marker when there is no client or the call throws; adjustVolume checks
        // for it.
        double volume = -1L;
        if (apiClient != null) {
            try {
                volume = Cast.CastApi.getVolume(apiClient);
            } catch (Exception e) {
                logError(Request.VOLUME.label, "get", e);
            }
        }

        return volume;
    }

    /**
     * Runs on a new thread because getVolume is a worker-thread call. Example: a volume of 0.5
     * with a delta of 0.05 sets 0.55 after Utils.clamp. A read of -1 skips the write.
     */
    public final void adjustVolume(final GoogleApiClient apiClient, final double delta) {
        if (apiClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (volumeLock) {
                        double volume = getVolume(apiClient);
                        if (volume != -1L) {
                            volume = volume + delta;
                            setVolume(apiClient, volume);
                        }
                    }
                }
            }).start();
        }
    }

    private void setVolume(GoogleApiClient apiClient, double volume) {
        if (apiClient != null) {
            volume = Utils.clamp(volume);
            try {
                Cast.CastApi.setVolume(apiClient, volume);
            } catch (Exception e) {
                logError(Request.VOLUME.label, "set " + volume, e);
            }
        }
    }

    public final boolean isPlaying() {
        // Buffering counts as playing, so the position timer keeps running through buffering.
        return playerState == MediaStatus.PLAYER_STATE_PLAYING
                || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /*
     * Tracking progress
     */

    final void stopPositionTimer() {
        // The check outside the lock skips locking when nothing is running, and the fields are
        // checked again inside it. onStatusUpdated calls this while already holding the lock on
        // this, which works because Java locks are reentrant.
        if (positionTask != null || positionTimer != null) {
            synchronized (this) {
                if (positionTask != null) {
                    positionTask.cancel();
                    positionTask = null;
                }
                if (positionTimer != null) {
                    positionTimer.cancel();
                    positionTimer = null;
                }
            }
        }
    }

    /*
     * Error logging
     */

    final void logError(String request, String extra, Exception e) {
        // Example message: "Exception occurred during Volume set 0.7 operation: ".
        StringBuilder sb = new StringBuilder(55);
        sb.append("Exception occurred during ").append(request);
        if (!TextUtils.isEmpty(extra)) {
            sb.append(" ").append(extra);
        }
        sb.append(" operation: ");
        Logger.error(logTag, sb.toString(), e);
    }

    /**
     * Each constant is one stateless callback shared by every request of its kind. Its label names
     * the request in log messages.
     */
    enum Request implements ResultCallback {
        LOAD("Load"), PLAY("Play"), PAUSE("Pause"), SEEK("Seek"), VOLUME("Volume");

        final String label;

        Request(String label) {
            this.label = label;
        }

        @Override
        public final void onResult(@NonNull Result result) {
            // The cast requires these callbacks to be attached only to requests that return a
            // MediaChannelResult. Successful results are not logged.
            Status status = ((MediaChannelResult)result).getStatus();
            if (!status.isSuccess()) {
                int code = status.getStatusCode();
                // Code 2100 reports the channel error to CastManager, logs it as an error and
                // returns without a warning. Code 2102 also reports to CastManager and then logs a
                // warning. Any other failure only logs a warning.
                switch (code) {
                    case 2100:
                        CastManager.getInstance().handleChannelError();
                        Logger.error(RemoteMediaPlayer.class,
                                "Media channel error: " + label + ", " + code);
                        return;

                    case 2102:
                        CastManager.getInstance().handleChannelError();
                        break;

                    default:
                        break;
                }
                Logger.warn(RemoteMediaPlayer.class,
                        "Media channel issue: " + label + ", " + code);
            }
        }
    }

    /*
     * Cast callbacks
     */

    @Override
    public final void onStatusUpdated() {
        MediaStatus mediaStatus = getMediaStatus();
        if (mediaStatus != null) {
            // Read before playerState is overwritten, so the comparison below can detect a change
            // between playing and not playing.
            final boolean wasPlaying = isPlaying();
            playerState = mediaStatus.getPlayerState();
            idleReason = mediaStatus.getIdleReason();

            if (playerState == MediaStatus.PLAYER_STATE_IDLE
                    || playerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
                contentId = 0;
            }

            // Only a change starts or stops the timer. The task first runs after 100 ms and then
            // every 1000 ms on the Timer's own thread, and it dispatches a position only when the
            // stream duration is positive.
            if (wasPlaying != isPlaying()) {
                if (wasPlaying) {
                    stopPositionTimer();
                } else {
                    final TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (getStreamDuration() > 0) {
                                CastManager.getInstance().dispatchProgress(getApproximateStreamPosition());
                            }
                        }
                    };
                    final Timer timer = new Timer();
                    synchronized (this) {
                        // Cancelling inside the same lock that installs the new pair means at most
                        // one position timer runs at a time.
                        stopPositionTimer();

                        positionTask = task;
                        positionTimer = timer;
                        positionTimer.scheduleAtFixedRate(positionTask, 100, 1000);
                    }
                }
            }
        } else {
            // A missing status counts as idle with no reason, and tracking stops.
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_NONE;
            contentId = 0;

            stopPositionTimer();
        }

        if (Logger.debug) {
            Logger.debug(logTag, "Status updated. State: " + playerState
                    + ". Idle Reason: " + idleReason);
        }

        // CastManager is notified only after the fields are updated, so it reads current values.
        CastManager.getInstance().onStatusUpdated();
    }

    @Override
    public final void onMetadataUpdated() {
        MediaInfo mediaInfo = getMediaInfo();
        if (mediaInfo != null) {
            JSONObject custom = mediaInfo.getCustomData();
            if (custom != null) {
                // optBoolean returns false and optInt returns 0 when a key is absent, so partial
                // custom data resets these fields.
                liveStream = custom.optBoolean("isLiveStream");
                contentId = custom.optInt("contentId");
            }
            metadata = mediaInfo.getMetadata();

            if (Logger.debug && metadata != null) {
                Logger.debug(logTag, "Metadata updated. ID: " + contentId + ". Title: "
                        + metadata.getString(MediaMetadata.KEY_TITLE));
            }
        } else {
            // Without media info both getTitle and getImageUrl return null.
            metadata = null;
            contentId = 0;
        }

        CastManager.getInstance().onMetadataUpdated();
    }

    @Nullable
    public final String getTitle() {
        // There is no title when the player is idle because of an error, or in an unknown state.
        // For example, a player idle because playback finished still returns its title.
        boolean hasTitle = !((playerState == MediaStatus.PLAYER_STATE_IDLE
                        && idleReason == MediaStatus.IDLE_REASON_ERROR)
                    || playerState == MediaStatus.PLAYER_STATE_UNKNOWN);

        return (metadata != null && hasTitle)
                ? metadata.getString(MediaMetadata.KEY_TITLE)
                : null;
    }

    @Nullable
    public final String getImageUrl() {
        String result = null;
        if (metadata != null) {
            List<WebImage> images = metadata.getImages();
            if (images != null && !images.isEmpty()) {
                // Only the first image's url is used.
                result = images.get(0).getUrl().toString();
            }
        }
        return result;
    }
}
