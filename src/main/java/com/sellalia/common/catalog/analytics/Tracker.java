/*
 * Records analytics events and page views through the base tracker, then passes each one to
 * NotificationHandler as a notification trigger using the Activity last given to setActivityRef.
 * trackDailyUsage keeps per-day and per-session usage counters in UsageMetric. On its first call
 * it loads the stored counts and last-usage time. It clears the daily counts when a new usage day
 * has begun, clears the session counts on every call, and stores the current time as the new last
 * usage. The counters live in the static enum constants, so they are shared across the process and
 * saved through AppPreferences under each metric's track keys.
 */
package com.sellalia.common.catalog.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.models.Notification;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.view.NotificationHandler;

import java.lang.ref.WeakReference;
import java.util.Calendar;

@SuppressWarnings("SimplifiableIfStatement")
public final class Tracker extends AnalyticsTracker {

    /**
     * Held weakly so the tracker does not keep a finished Activity alive; a null or collected
     * reference just skips the notification triggers.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Last usage time in epoch millis; 0 means it has not yet been read from preferences in this
     * process.
     */
    private static long lastUsageMillis;

    /**
     * Decides whether the daily counts belong to an earlier usage day, where a day rolls over at
     * 04:00 local time, and always starts fresh session counts.
     */
    public static void trackDailyUsage() {
        // Counts are cleared when there is no previous usage
        boolean clearCounts = true;

        // Check last usage and reset metrics if required
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();

        // Try to get last usage if not already set
        if (lastUsageMillis == 0L) {
            // Runs only while no last usage is held in memory; the stored counts are loaded here
            // too, and may be cleared straight after if the stored time is stale or absent.
            lastUsageMillis = AppPreferences.getTrackSession();
            UsageMetric.loadCounts();
        }

        if (lastUsageMillis != 0L) {
            // Clear if last usage is older than 24 hours
            long dayAgo = nowMillis - (1000 * 60 * 60 * 24);
            // More than 24 hours since the last use always clears; within 24 hours the 4am rule
            // below decides.
            clearCounts = lastUsageMillis < dayAgo;

            // Also clear if 4am has passed since the last usage
            if (!clearCounts) {
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(lastUsageMillis);

                int lastDay = last.get(Calendar.DAY_OF_YEAR);
                int lastHour = last.get(Calendar.HOUR_OF_DAY);
                int nowDay = now.get(Calendar.DAY_OF_YEAR);
                int nowHour = now.get(Calendar.HOUR_OF_DAY);

                // Same day: clear only if 04:00 lies between the two times, e.g. last 02:30, now
                // 09:00. Different day within 24 hours: a 04:00 boundary was crossed if the last
                // use was before 4 or now is at or after 4, so last 23:00 and now 03:00 the next
                // day keeps the counts, while now 05:00 clears them.
                if (lastDay == nowDay) {
                    clearCounts = lastHour < 4 && nowHour >= 4;
                } else {
                    clearCounts = lastHour < 4 || nowHour >= 4;
                }
            }
        }

        if (clearCounts) {
            UsageMetric.resetDailyCounts();
        }

        // Session counts restart on every call, whatever the daily decision was.
        UsageMetric.resetSessionCounts();

        lastUsageMillis = nowMillis;
        AppPreferences.setTrackSession(nowMillis);
    }

    public static void trackAction(@NonNull String category, String action) {
        trackEvent(category, action, "", null);
    }

    public static void trackLabeledAction(@NonNull String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    /**
     * Sends the event first, then offers the action to NotificationHandler as a GA_EVENT trigger;
     * events whose category equals the app-launch trigger key, ignoring case, are not forwarded.
     */
    public static void trackEvent(@NonNull String category, String action, String label, Long value) {
        AnalyticsTracker.sendEvent(category, action, label, value);
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                if (!category.equalsIgnoreCase(Notification.TriggerType.APP_LAUNCH.key)) {
                    NotificationHandler.getInstance().triggerNotification(activity, Notification.TriggerType.GA_EVENT, action, null);
                }
            }
        }
    }

    public static void trackPageView(@NonNull Context context, String screenName) {
        AnalyticsTracker.trackScreenView(context, screenName);
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                // Page-view triggers are matched against the screen name with a leading slash,
                // e.g. "home" becomes "/home"; the plain name was already sent to analytics.
                screenName = "/" + screenName;
                NotificationHandler.getInstance().triggerNotification(activity, Notification.TriggerType.GA_PAGE_VIEW, screenName, null);
            }
        }
    }

    public static void setActivityRef(Activity activity) {
        activityRef = activity == null ? null : new WeakReference<>(activity);
    }

    ///////////////////////////////////////////////////////////////////////////
    // User Metrics
    ///////////////////////////////////////////////////////////////////////////

    public enum UsageMetric {
        /**
         * Only this metric has session keys; for the others the session keys are null, and
         * loadCounts and resetSessionCounts skip them.
         */
        CHANNEL_COUNT("trackDailyChannelCount", "daily_channel_views",
            "trackSessionChannelCount", "session_channel_views"),
        VIDEO_COUNT("trackDailyVideoCount", "daily_video_views"),
        VIDEO_TIME("trackDailyVideoTime", "daily_video_watch_time"),
        GALLERY_COUNT("trackDailyGalleryCount", "daily_gallery_views"),
        IMAGE_COUNT("trackDailyImageCount", "daily_gallery_image_views");

        private final String dailyTrackKey;
        private final String dailyViewsKey;

        private final String sessionTrackKey;
        private final String sessionViewsKey;

        private int dailyCount;
        private int sessionCount;

        UsageMetric(String dailyTrackKey, String dailyViewsKey) {
            this(dailyTrackKey, dailyViewsKey, null, null);
        }

        UsageMetric(String dailyTrackKey, String dailyViewsKey, String sessionTrackKey, String sessionViewsKey) {
            this.dailyTrackKey = dailyTrackKey;
            this.dailyViewsKey = dailyViewsKey;

            this.sessionTrackKey = sessionTrackKey;
            this.sessionViewsKey = sessionViewsKey;
        }

        /**
         * Reads each metric's stored daily count, and its session count where a session key
         * exists, into the in-memory counters.
         */
        static void loadCounts() {
            for (UsageMetric metric : values()) {
                metric.dailyCount = AppPreferences.getUsageCount(metric.dailyTrackKey);
                if (metric.sessionTrackKey != null) {
                    metric.sessionCount = AppPreferences.getUsageCount(metric.sessionTrackKey);
                }
            }
        }

        /**
         * Zeroes each metric's daily counter both in memory and in preferences.
         */
        static void resetDailyCounts() {
            for (UsageMetric metric : values()) {
                metric.dailyCount = 0;
                AppPreferences.resetUsageCount(metric.dailyTrackKey);
            }
        }

        static void resetSessionCounts() {
            for (UsageMetric metric : values()) {
                if (metric.sessionTrackKey != null) {
                    metric.sessionCount = 0;
                    AppPreferences.resetUsageCount(metric.sessionTrackKey);
                }
            }
        }
    }
}
