/*
 * Tracks progress for one piece of media: onProgress turns position and duration into tenth-of-run
 * milestone analytics events, caches the position in seconds per content id in a static map used
 * for resuming, and passes progress to listeners that each fire after their own interval of
 * accumulated time. onStart sends a one-time event ending in "_100". reset clears the started
 * flag, the milestone count and listener counters so a new run reports again.
 */
package com.sellalia.common.media;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.pagebuilder.Content;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackTracker {
  public final ArrayList<ProgressListener> listeners = new ArrayList<>(3);

  /**
   * Listener fired by onProgress whenever its accumulated elapsed time reaches interval, and
   * immediately on every seek.
   */
  public abstract static class ProgressListener {
    public long interval = 1000;
    long elapsed;
    public abstract void onInterval(long positionMs);
  }

  public MediaHolder mediaHolder;

  private boolean started;
  private int milestonesReached;
  public String analyticsCategory;
  public String analyticsLabel;
  private static final SparseArray<Long> lastPositions = new SparseArray<>();

  public static void clearCache() {
    if (AppFeatures.instance.resumePlaybackEnabled) lastPositions.clear();
  }

  public static long getResumePosition(@NonNull MediaHolder mediaHolder) {
    Content content = mediaHolder.content;
    if (!isTrackable(mediaHolder)) return 0;
    // The cache wins over content.lastWatchPosition, and onProgress stores cache values as
    // positionMs / 1000.
    long position = (lastPositions.indexOfKey(content.id) >= 0) ? lastPositions.get(content.id) : content.lastWatchPosition;
    boolean validProgress = position > 0 && content.runLength > 120;
    // Example: position 600 of runLength 1000 gives 0.6, so 600 is returned; position 960 gives
    // 0.96, so playback restarts at 0.
    boolean notNearEnd = ((float) position / (float) content.runLength) < 0.95;
    boolean trackable = !content.locked && !content.isStream;
    return (validProgress && notNearEnd && trackable) ? position : 0;
  }

  private static boolean isTrackable(@NonNull MediaHolder mediaHolder) {
    return AppFeatures.instance.resumePlaybackEnabled &&
        LoginSession.hasAuthToken() &&
        (mediaHolder.playType == MediaHolder.MediaPlayType.NATIVE_MULTI_RESOLUTION
        || mediaHolder.playType == MediaHolder.MediaPlayType.NATIVE_SINGLE_RESOLUTION
        || mediaHolder.playType == MediaHolder.MediaPlayType.AUDIO_ONLY
        || mediaHolder.playType == MediaHolder.MediaPlayType.YOUTUBE_NATIVE) ;
  }

  public final void reset() {
    started = false;
    milestonesReached = 0;
    synchronized (listeners) {
      for (ProgressListener listener : listeners) {
        listener.elapsed = 0;
      }
    }
  }

  public final void clearListeners() {
    synchronized (listeners) { listeners.clear(); }
  }

  public final void onProgress(long positionMs, long durationMs, long elapsedSinceLast, boolean seeked, @NonNull MediaHolder mediaHolder) {
    // Several milestones can fire in one call after a jump, e.g. duration 100000 and position
    // 35000 give 350000, which passes 100000, 200000 and 300000, sending "_10", "_20" and "_30".
    // The cap of 9 stops at "_90".
    while (milestonesReached < 9 && durationMs > 0 && (positionMs * 10) >= (milestonesReached + 1) * durationMs) {
      milestonesReached++;
      trackMilestone(milestonesReached);
    }
    if (isTrackable(mediaHolder)) {
      lastPositions.put(mediaHolder.getContentId(), positionMs / 1000);
    }
    // Iterates over a copy, so listeners added or removed inside onInterval do not disturb this
    // loop.
    List<ProgressListener> localListeners = (List<ProgressListener>)listeners.clone();
    if (localListeners.isEmpty()) return;
    for (ProgressListener listener : localListeners) {
      if (seeked) {
        listener.elapsed = 0;
        listener.onInterval(positionMs);
      } else {
        listener.elapsed += elapsedSinceLast;
        // Leftover time carries over: interval 1000, elapsed 900, plus 250 gives 1150, so it fires
        // and keeps 150. An interval of zero or less fires only on seeks.
        if (listener.interval > 0 && listener.elapsed >= listener.interval) {
          listener.elapsed -= listener.interval;
          listener.onInterval(positionMs);
        }
      }
    }
  }

  public final void onStart() {
    if (!started) {
      started = true;
      trackMilestone(10);
    }
  }

  private void trackMilestone(int milestone) {
    if (mediaHolder == null) return;
    // The subtype label is preferred over the type label, e.g. milestone 3 gives "<label>_30".
    String actionName = (mediaHolder.content.subType != null ?
        mediaHolder.content.subType.getLabel() : mediaHolder.content.type.label) + "_" + (milestone * 10);
    AnalyticsTracker.sendEvent(analyticsCategory, actionName, analyticsLabel);
  }

  public final void setAnalyticsKeys(String category, String s) {
    analyticsCategory = category;
    analyticsLabel = s;
  }
}
