/*
 * Tracks app sessions across activity lifecycle callbacks and forwards foreground, background and
 * UX-activity changes to comScore. All state is static: activityCount counts activities created
 * but not yet destroyed, pausedAt holds the elapsed-realtime of the last pause, and newSession
 * says whether the next foreground counts as a new session. A pause longer than sessionTimeout, or
 * destroying the last activity outside a configuration change, marks a new session, while audio
 * still playing in AudioService keeps the current one. initComScore separately configures the
 * comScore library with the application context and resource-defined values.
 */
package com.sellalia.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.comscore.analytics.comScore;
import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener2;
import com.sellalia.common.activities.splash.SplashCallbacks;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.TagCommon;
import com.sellalia.common.util.Utils;

public class EasyTrackerWorker implements ActivityLifecycleListener2 {
    static boolean configured;

    /**
     * Called from the first onCreate; it sets the timeout to 15,000 in debug builds and to
     * 30*60*1000 = 1,800,000 otherwise.
     */
    static void init() {
        configured = true;

        sessionTimeout = Utils.debug ? 15000 : 30 * 60 * 1000;
    }

    public static void initComScore(@NonNull Context context) {
        // Any throwable from comScore setup is logged and swallowed, so the caller continues.
        try {
            comScore.setAppContext(context.getApplicationContext());
            comScore.setCustomerC2(context.getResources().getString(R.string.customer_id));
            comScore.setPublisherSecret(context.getResources().getString(R.string.publishersecret));
            comScore.enableAutoUpdate(60, !AppFeatures.instance.videoAutoPlay);
        } catch (Throwable error) {
            Logger.error(TagCommon.ANALYTICS, "Unexpected error from comScore", error);
        } // end catch
    }

    // Time in the background after which the next foreground counts as a new session
    private static long sessionTimeout = 30 * 60 * 1000;

    private static int activityCount = 0;
    /**
     * Set by onRetainNonConfigurationInstance and consumed by the next onDestroy, so an activity
     * recreated for a configuration change does not end the session.
     */
    private static boolean configChanging = false;
    private static long pausedAt = 0;
    /**
     * Starts true, so the first onStart in the process reports a new session.
     */
    static boolean newSession = true;
    private static boolean uxActive;

    /**
     * Only a new session reaches a splash activity's onSplashResumed; the subscription level is
     * tracked on every foreground.
     */
    private static void notifyForeground(Activity activity,
                                         boolean newSession) {

        if (newSession) {
            if (activity instanceof SplashCallbacks) {
                ((SplashCallbacks) activity).onSplashResumed();
            } // end if
        } // end if

        AnalyticsTracker.trackSubscriptionLevel();
    }

    public static void setUxActive(boolean uxActive) {

        // Does nothing unless video auto-play is enabled, and calls comScore only when the state
        // actually changes, so repeated calls with the same value send one event.
        if (AppFeatures.instance.videoAutoPlay) {
            if (EasyTrackerWorker.uxActive != uxActive) {
                EasyTrackerWorker.uxActive = uxActive;

                if (uxActive) {
                    comScore.onUxActive();
                } else {
                    comScore.onUxInactive();
                } // end if / else
            } // end if
        } // end if

    }

    @Override
    public void onCreate(@NonNull final Activity activity, Fragment fragment, final Bundle savedInstanceState) {

        if (!configured) {
            init();
        } // end if

        final boolean activeAudio = AudioService.instance != null && AudioService.instance.isPlaying();

        // Audio playing in the background keeps the session alive however long the pause was.
        if (activeAudio) {
            newSession = false;
        } else
        if (pausedAt != 0 && SystemClock.elapsedRealtime() - pausedAt >= sessionTimeout) {
            newSession = true;
            pausedAt = 0;
        } // end if / else if

        activityCount++;
    }

    @Override
    public void onRestart(final Activity activity, Fragment fragment) {}

    @Override
    public void onStart(@NonNull final Activity activity, Fragment fragment) {

        final boolean activeAudio = AudioService.instance != null && AudioService.instance.isPlaying();

        if (activeAudio) {
            newSession = false;
        } else
        if (pausedAt != 0 && SystemClock.elapsedRealtime() - pausedAt >= sessionTimeout) {
            newSession = true;
        } // end if / else if

        // Cleared on every start, so a later onResume in the same foreground visit never sees the
        // old pause time.
        pausedAt = 0;

        AnalyticsTracker.trackPageDimensions(activity, newSession);
        notifyForeground(activity, newSession);
        // The flag is consumed here, so later callbacks report the current session until a timeout
        // or the destruction of the last activity sets it again.
        newSession = false;
    }

    @Override
    public void onResume(@NonNull final Activity activity, Fragment fragment) {

        boolean startedNewSession = false;
        final boolean activeAudio = AudioService.instance != null && AudioService.instance.isPlaying();

        if (activeAudio) {
            newSession = false;
        } else
        if (pausedAt != 0 && SystemClock.elapsedRealtime() - pausedAt >= sessionTimeout) {
            // Because onStart clears pausedAt, this branch runs only when onResume follows onPause
            // without an onStart in between, that is, for an activity that was paused but not
            // stopped.
            AnalyticsTracker.trackAppStart(activity);
            newSession = false;
            startedNewSession = true;
        } // end if / else if

        pausedAt = 0;
        notifyForeground(activity, startedNewSession);
        comScore.onEnterForeground();
    }

    @Override
    public void onPause(final Activity activity, Fragment fragment) {
        // elapsedRealtime is used because it keeps counting during deep sleep and ignores
        // wall-clock changes.
        pausedAt = SystemClock.elapsedRealtime();
        comScore.onExitForeground();
    }

    @Override
    public Object onRetainNonConfigurationInstance(final Activity activity, final Object nonConfigInstance) {
        newSession = false;
        configChanging = true;

        return nonConfigInstance;
    }

    @Override
    public void onStop(@NonNull final Activity activity, Fragment fragment) {
        AnalyticsTracker.dispatchHits(activity);
    }

    @Override
    public void onDestroy(@NonNull final Activity activity, Fragment fragment) {
        activityCount--;
        // A new session starts only when the last activity goes away outside a configuration
        // change; rotating the only activity gives activityCount 0, but configChanging is true, so
        // no new session is marked.
        newSession = !configChanging && activityCount == 0;
        configChanging = false;

        AnalyticsTracker.trackSessionStart(activity, newSession);
    }

    @Override
    public void onConfigurationChanged(final Activity activity, Fragment fragment, final Configuration newConfig) {}

    @Override
    public void onSaveInstanceState(final Activity activity, Fragment fragment, final Bundle outState) {}

    @Override
    public void onRestoreInstanceState(final Activity activity, Fragment fragment, final Bundle savedInstanceState) {

    }

    /**
     * toString returns the label, so concatenating a skin into a string yields its label rather
     * than the constant name.
     */
    public enum AppSkin {

        PHONE("Phone"),

        TABLET("Tablet"),

        TV("Leanback"),

        PHONE_SECOND_SCREEN("Phone - Second Screen"),

        TABLET_SECOND_SCREEN("Tablet - Second Screen"),

        TV_SECOND_SCREEN("Leanback - Second Screen");

        public final String label;

        AppSkin(final String labelString) {
            label = labelString;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

}
