/*
 * Bound service that plays one audio URL, through ExoPlayer when useExoPlayer is set and otherwise
 * through a platform MediaPlayer. Clients bind through LocalBinder, call play to load a source and
 * optionally start it, then drive it with resume, pause and seekTo, while player events are
 * relayed to the AudioPlaybackListener. On the MediaPlayer path, the prepared and seeking flags
 * and a once-a-second polling thread maintain lastKnownPosition. getCurrentPosition prefers that
 * value when it is larger, and onError rebuilds the player and resumes from it. startBackground
 * moves the service to the foreground and requests audio focus; stopBackground undoes both and
 * logs the played span.
 */
package com.sellalia.common.media.audio;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public class AudioService extends Service implements AudioManager.OnAudioFocusChangeListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    ExoPlayer.EventListener, AdaptiveMediaSourceEventListener {

  private final Class<?> logTag = getClass();
  
  /**
   * Binder handed out to clients bound to this service.
   */
  public final class LocalBinder extends Binder {
    public AudioService getService() {
      return AudioService.this;
    }
  }

  // This is the object that receives interactions from clients.
  private final IBinder binder = new LocalBinder();

  /**
   * MediaPlayer path only: tells onPrepared to start playback once preparation ends, including
   * after an error rebuild.
   */
  private boolean playRequested;
  private WifiManager.WifiLock wifiLock;
  
  AudioPlaybackListener callbacks;
  public String sourceUrl;

  /**
   * Fixed at class load: ExoPlayer is used unless the device is an Amazon one on SDK 21 or lower.
   * Without ExoPlayer, exoPlayer stays null and is only touched behind this flag or a null check.
   */
  static final boolean useExoPlayer = !Utils.isAmazonDevice() || Build.VERSION.SDK_INT > 21;
  private MediaPlayer mediaPlayer;
  SimpleExoPlayer exoPlayer;
  private Handler handler;
  private String title;
  private int index;
  /**
   * Shared count adjusted by retain and release.
   */
  private static int instanceCount;
  
  /**
   * Volatile because the polling thread reads it alongside the main thread.
   */
  private volatile boolean prepared;
  /**
   * While true, the polling thread takes no samples, so the seek target held in lastKnownPosition
   * is not overwritten by a stale player position.
   */
  private volatile boolean seeking;
  /**
   * A polling thread keeps running only while this field still refers to it, so assigning null or
   * a new thread ends the old one within about a second.
   */
  private volatile Thread progressThread;
  private int retriesLeft;
  /**
   * Uptime in milliseconds of the last MediaPlayer error, used by onError to decide when the retry
   * budget refills.
   */
  private long lastErrorTime;
  private long lastKnownPosition;
  private boolean playbackStarted;
  /**
   * Set by play on the ExoPlayer path so onPlayerStateChanged reports onPositionChanged once per
   * source.
   */
  private boolean awaitingFirstReady;
  int bufferPercent;
  /**
   * Position saved when audio focus is lost; cleared when focus returns, when playback ends and
   * when startBackground runs.
   */
  public long pausedPosition;
  private String analyticsCategory;
  /**
   * Playback position in milliseconds when the background span began, or -1 while no span is open.
   */
  private long backgroundStartTime;
  
  /**
   * Set by play with play true and by resume, and cleared in onDestroy.
   */
  public static AudioService instance;

  private AudioManager audioManager;
  private boolean hasAudioFocus;

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Held for the whole life of the service and released in onDestroy.
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
    wifiLock.acquire();
    // Created even on the ExoPlayer path, because onDestroy calls isPlaying and release on it
    // unconditionally.
    mediaPlayer = createMediaPlayer();

    if (useExoPlayer) {
      // Created on the thread running onCreate and given to HlsMediaSource so its load events
      // reach this service there.
      handler = new Handler();
      BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
      TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
      LoadControl loadControl = new DefaultLoadControl();
      exoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
      exoPlayer.addListener(this);
    }

    backgroundStartTime = -1;
  }

  @NonNull
  private MediaPlayer createMediaPlayer() {
    MediaPlayer mediaPlayer = new MediaPlayer();
    // A partial wake lock keeps the CPU running while audio plays with the screen off.
    mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnSeekCompleteListener(this);
    mediaPlayer.setOnBufferingUpdateListener(this);
    return mediaPlayer;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky, so the system recreates the service after killing it.
    return START_STICKY;
  }

  /**
   * Replaces the current source: stores url, listener and metadata, stops whatever was playing,
   * then prepares the new URL, starting it only when play is true.
   */
  public final void play(String url, boolean play, AudioPlaybackListener listener, String title, int index, String analyticsCategory) {
    this.analyticsCategory = analyticsCategory;
    if (play) instance = this;
    sourceUrl = url;
    // Clearing the field ends the polling thread of the previous source.
    progressThread = null;
    callbacks = listener;
    this.index = index;
    this.title = title;
    playbackStarted = false;
    if (exoPlayer != null) exoPlayer.stop();
    if (prepared) mediaPlayer.stop();
    // With an empty URL both players stay stopped, but the listener, title and analytics category
    // have already been replaced.
    if (TextUtils.isEmpty(sourceUrl)) return;

    if (useExoPlayer) {
      awaitingFirstReady = true;
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(this,
          Util.getUserAgent(this, "SellaLiaPlayer"),
          bandwidthMeter);

      Uri uri = Uri.parse(sourceUrl);
      MediaSource mediaSource;
      // HLS is detected by ".m3u8" appearing anywhere in the URL; only that source reports load
      // events such as onLoadError back to this service.
      if (sourceUrl.contains(".m3u8")) {
        mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, handler, this);
      } else {
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, extractorsFactory, null, null);
      }
      exoPlayer.prepare(mediaSource);
      exoPlayer.setPlayWhenReady(play);
    } else {
      bufferPercent = 0;
      // When playing, sampling is held off until onPrepared or onSeekComplete clears the flag.
      seeking = play;
      playRequested = play;
      // Each new source starts with a fresh budget of 20 error rebuilds and a zero resume
      // position.
      retriesLeft = 20;
      lastErrorTime = 0L;
      lastKnownPosition = 0L;
      prepared = false;
      mediaPlayer.reset();

      try {
        mediaPlayer.setDataSource(url);
        // Completes asynchronously in onPrepared, or in onError if preparation fails.
        mediaPlayer.prepareAsync();
      } catch (Exception e) {
        Logger.error(logTag, "Error setting mediaPlayer data source", e);
      }
    }
  }

  public final void resumeAt(long pos) {
    seekTo(pos);
    resume();
  }

  public final void resume() {
    instance = this;
    if (useExoPlayer) {
      // ExoPlayer starts once it is ready, and onPlayerStateChanged then reports the start.
      exoPlayer.setPlayWhenReady(true);
    } else {
      playRequested = true;
      mediaPlayer.start();
      // Samples the MediaPlayer position once a second into lastKnownPosition, skipping zeros and
      // any moment a seek is pending.
      progressThread = new Thread(new Runnable() {
        @Override public void run() {
          while (Thread.currentThread() == progressThread) {
            MediaPlayer pl = mediaPlayer;
            if (prepared && pl != null && pl.isPlaying() && !seeking) {
              synchronized (AudioService.this) {
                if (!seeking) {
                  int currentPosition = pl.getCurrentPosition();
                  if (currentPosition > 0)
                    lastKnownPosition = currentPosition;
                }
              }
            }
            try {
              Thread.sleep(1000);
            } catch (Exception e) { }
          }
        }
      });
      progressThread.start();
    }
    // The first resume after play reports onPlayStarted; later ones report onPlaybackResumed.
    if (playbackStarted) { if (callbacks != null) callbacks.onPlaybackResumed(); }
    else markPlaybackStarted();
  }

  /**
   * The guard makes onPlayStarted fire at most once per play call, whichever of resume, onPrepared
   * or onPlayerStateChanged arrives first.
   */
  private void markPlaybackStarted() {
    if (playbackStarted) return;
    playbackStarted = true;
    if (callbacks != null) callbacks.onPlayStarted();
  }

  public final void startBackground(Class<?> activityCls) {
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this)
            .setContentTitle(title)
            .setContentText(getString(R.string.background_audio_notification_description))
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true);

    if (activityCls != null) {
      Intent intent = new Intent(this, activityCls);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
      builder.setContentIntent(pendingIntent);
    }

    Notification notification = builder.build();
    // The notification cannot be dismissed while the service is in the foreground.
    notification.flags |= Notification.FLAG_NO_CLEAR;
    startForeground(1337, notification);
    // The span is measured in playback position, not wall time: starting at 60000 and stopping at
    // 240000 logs 180000.
    backgroundStartTime = getCurrentPosition();

    audioManager = (AudioManager)BaseApplication.getInstance().getSystemService(AUDIO_SERVICE);
    int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    // onAudioFocusChange ignores every event unless this request was granted.
    hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    pausedPosition = 0;
  }

  public final void stopBackground() {
    stopForeground(true);
    logBackgroundTime(getCurrentPosition());
    if (audioManager != null) audioManager.abandonAudioFocus(this);
  }

  /**
   * Sends at most one event per span, because the start is reset to -1 afterwards and a negative
   * start returns early.
   */
  private void logBackgroundTime(long currentPos) {
    if (backgroundStartTime < 0) return;
    long diff = currentPos - backgroundStartTime;
    AnalyticsTracker.sendEvent(analyticsCategory, "background_audio", Utils.formatDuration(diff));
    backgroundStartTime = -1L;
  }

  public final void pause(boolean stopBackground) {
    if (stopBackground) stopBackground();
    if (useExoPlayer) {
      exoPlayer.setPlayWhenReady(false);
    } else {
      // Clearing the field ends the polling thread.
      progressThread = null;
      seeking = false;
      playRequested = false;
      // Pausing a MediaPlayer that is not prepared would be an illegal state, so the call is
      // skipped then.
      if (prepared) mediaPlayer.pause();
    }
    if (callbacks != null) callbacks.onPlaybackPaused();
  }

  public final void seekTo(long pos) {
    if (useExoPlayer) {
      exoPlayer.seekTo(pos);
    } else {
      // Shares the lock with the polling thread's sampling block, so no sample can land between
      // setting seeking and storing the new target.
      synchronized (this) {
        seeking = true;
        lastKnownPosition = pos;
      }
      mediaPlayer.seekTo((int)pos);
    }
  }

  @Override
  public void onDestroy() {
    instance = null;

    progressThread = null;
    if (exoPlayer != null) {
      exoPlayer.stop();
      exoPlayer.release();
    }
    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
    prepared = false;
    mediaPlayer.release();

    if (audioManager != null) audioManager.abandonAudioFocus(this);
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
  }

  public final long getDuration() {
    // ExoPlayer reports a negative duration while it is unknown, so that case is clamped to 0.
    if (useExoPlayer) return Math.max(0, exoPlayer.getDuration());
    if (prepared) return mediaPlayer.getDuration();
    return 0;
  }

  public final boolean isPlaying() {
    // On ExoPlayer this reflects intent, so it is also true while buffering.
    if (useExoPlayer) return exoPlayer.getPlayWhenReady();
    return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
  }

  public final long getCurrentPosition() {
    if (useExoPlayer) {
      int state = exoPlayer.getPlaybackState();
      // Only the ready state gives a position; buffering, idle and ended report 0.
      return (state == ExoPlayer.STATE_READY) ? (int)exoPlayer.getCurrentPosition() : 0;
    }
    int currentPosition;
    try {
      currentPosition = mediaPlayer.getCurrentPosition();
    } catch (IllegalStateException illegalStateException) {
      Logger.warn(logTag, "Attempted to retrieve media player position during illegal state: ", illegalStateException);
      currentPosition = 0;
    }

    // Example: right after an error rebuild the new player reports 0 while lastKnownPosition holds
    // 95000, so 95000 is returned.
    if (lastKnownPosition > currentPosition) return lastKnownPosition;
    return currentPosition;
  }

  public static void retain() {
    instanceCount++;
  }

  /**
   * Returns true once the count drops to zero or below.
   */
  public static boolean release() {
    instanceCount--;
    return instanceCount <= 0;
  }

  public void onCompletion(MediaPlayer mp) {
    // Closes any open background span, using the full duration as its end.
    logBackgroundTime(getDuration());
    pausedPosition = 0;
    lastKnownPosition = 0;
    if (callbacks != null) callbacks.onPlaybackEnded();
    stopSelf();
  }

  public boolean onError(MediaPlayer mp, int what, int extra) {
    Logger.error(logTag, "Media Player error: (" + what + ", " + extra + ")");
    seeking = true;
    prepared = false;

    long time = SystemClock.uptimeMillis();
    // The budget refills once two minutes pass without an error. Errors closer together each use
    // up one retry, and after 20 the method returns false so MediaPlayer goes on to call
    // onCompletion.
    if ((time - lastErrorTime) > 120000L) retriesLeft = 20;
    lastErrorTime = time;
    if (retriesLeft > 0) {
      retriesLeft--;
      final MediaPlayer oldPlayer = mediaPlayer;
      // The old player is reset and released off the calling thread, and a new one replaces it at
      // once.
      Utils.runInBackground(new Runnable() {
        @Override public void run() {
          oldPlayer.reset();
          oldPlayer.release();
        }
      }, "AudioReleaseThread");
      // The new player's onPrepared seeks back to lastKnownPosition and restarts if playRequested
      // is still set.
      mediaPlayer = createMediaPlayer();
      if (TextUtils.isEmpty(sourceUrl)) return true;

      try {
        mediaPlayer.setDataSource(sourceUrl);
        mediaPlayer.prepareAsync();
      } catch (Exception e) {
        Logger.error(logTag, "Error setting mediaPlayer data source", e);
      }
      return true;
    }

    return false;
  }

  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (callbacks != null) callbacks.onPositionChanged();
    // When a seek is issued, seeking stays true until onSeekComplete.
    if (lastKnownPosition != 0) mediaPlayer.seekTo((int)lastKnownPosition);
    else seeking = false;
    if (playRequested) {
      mediaPlayer.start();
      markPlaybackStarted();
    }
  }

  public void onSeekComplete(MediaPlayer mediaPlayer) {
    seeking = false;
  }

  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // Updates from a replaced player are ignored.
    if (mediaPlayer == mp) bufferPercent = percent;
  }

  @Override public void onPlayerError(ExoPlaybackException error) {
    Logger.error(logTag, "ExoPlayer playback error: " + error);
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Reports onPositionChanged once per source, on the first buffering or ready state after play.
    if (awaitingFirstReady && (playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_BUFFERING)) {
      awaitingFirstReady = false;
      if (callbacks != null) callbacks.onPositionChanged();
    }
    if (playbackState == ExoPlayer.STATE_READY) {
      if (exoPlayer.getPlayWhenReady()) markPlaybackStarted();
    } else if (playbackState == ExoPlayer.STATE_ENDED) {
      pausedPosition = 0;
      // With no listener attached, the service stops itself when playback ends.
      if (callbacks != null) callbacks.onPlaybackEnded();
      else stopSelf();
    }
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
  }

  @Override
  public void onPositionDiscontinuity() {
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }

  @Override
  public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                          int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
                          long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
    // Cancelled loads are not treated as errors.
    if (!wasCanceled) {
      Logger.error(logTag, "Error loading HLS meta data: ", error);
    }
  }

  @Override
  public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
                            long elapsedRealtimeMs) {
  }

  @Override
  public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                              int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
                              long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
  }

  @Override
  public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                             int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
                             long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
  }

  @Override
  public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
  }

  @Override
  public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
                                        Object trackSelectionData, long mediaTimeMs) {
  }

  @Override
  public void onAudioFocusChange(int state) {
    // Focus changes are ignored unless startBackground obtained focus.
    if (!hasAudioFocus) return;
    Logger.debug(logTag, "Audio focus state changed: " + state);
    switch (state) {
      // We lost focus for a short time, but we have to stop
      // playback. We don't release the media player because playback
      // is likely to resume
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        if (isPlaying()) {
          pausedPosition = getCurrentPosition();
          pause(false);
        }
        break;

      // Permanent loss also leaves the foreground, logs the span and abandons focus.
      case AudioManager.AUDIOFOCUS_LOSS:
        if (isPlaying()) {
          pausedPosition = getCurrentPosition();
          pause(false);
        }
        stopBackground();
        break;

      case AudioManager.AUDIOFOCUS_GAIN:
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
        // Focus regained; resume playback if paused
        pausedPosition = 0;
        if (!isPlaying()) {
          try {
            // Resumes from the current position, which also makes this service the static instance
            // again.
            resumeAt((int) getCurrentPosition());
          } catch (IllegalStateException e) {
            Logger.error(getClass(), "IllegalStateException in get current position: " + e.getMessage());
          }
        }
        break;
    }
  }

  /**
   * Unbinds only while the activity is alive and a service is known. Exceptions from unbinding a
   * connection that is not registered are logged instead of thrown.
   */
  public static void unbindSafely(@NonNull Activity activity, Service service, @NonNull ServiceConnection serviceConnection) {
    try {
      if (Utils.isActivityAlive(activity) && service != null) activity.unbindService(serviceConnection);
    } catch (IllegalStateException | IllegalArgumentException exception) {
      Logger.error(AudioService.class, "Exception in unbindService: " + exception.getMessage());
    }
  }
}
