/*
 * Keeps a splash screen in front of an activity's real layout for at least minSplashMillis and
 * until loading work is marked done. The host sets the splash layout and registers the worker for
 * draw callbacks. The first draw posts run(), which inflates the real layout into a ViewStub and
 * reports loaded, resumed and ready as far as the recorded state allows. It then either finishes
 * at once or starts a wait thread, and that thread posts finishSplash to the UI thread. The splash
 * then fades out, or waits until setSplashEnabled(true). Static flags and timestamps are shared by
 * all workers, so a new activity instance continues the same cycle.
 */
package com.sellalia.common.activities.splash;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sellalia.common.R;
import com.sellalia.common.activities.actionbar.ActionBarOwner;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.activities.lifecycle.LifecycleListeners;
import com.sellalia.common.network.ads.AdFrequencyLimiter;
import com.sellalia.common.network.location.CountryCodeProvider;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.OnDrawView;
import com.sellalia.common.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SplashActivityWorker<T extends AppCompatActivity & SplashCallbacks> implements DialogInterface.OnKeyListener,
        Animation.AnimationListener, OnDrawView.OnDrawListener, Runnable {

    /**
     * Lifecycle point the host reached before content was inflated; run() uses it to pick which
     * callbacks to replay after inflation: CREATED none, STARTED resumed only, RUNNING resumed and
     * ready.
     */
    enum State {
        CREATED, STARTED, RUNNING
    }

    /**
     * Worker whose dismissal was deferred because no close was requested or splash was disabled;
     * setSplashEnabled(true) retries it.
     */
    private static SplashActivityWorker instance;
    private static boolean splashEnabled = true;
    private static long minSplashMillis = 1500;

    public static boolean isSplashActive() {
        return splashActive;
    }

    static boolean splashActive = false;
    static boolean contentInflated = false;
    /**
     * Volatile because the wait thread and the UI thread both read and write these; zero means
     * unset for both.
     */
    static volatile long startTime = 0;
    static volatile long pauseTime = 0;

    boolean windowFocused = false;
    boolean resumed = true;

    final T activity;

    private final LifecycleListeners lifecycleListeners;

    final int layoutResource;
    boolean created = false;
    boolean needsSetup = false;
    boolean finishPending = false;
    volatile boolean minTimeElapsed = false;
    private boolean finishAfterLoad;
    private boolean loadingStarted = false;
    State state;
    /**
     * The current wait thread; replacing or nulling it makes an older thread stop looping and skip
     * its finish call.
     */
    volatile Thread waitThread;
    private boolean keepVisible = false;
    Bundle savedState;
    Dialog splashDialog;
    /**
     * True while the real layout is being inflated; during that time the host's setContentView
     * override does nothing.
     */
    boolean inflating;
    private boolean splashClosing;

    public ViewGroup contentParent;
    public SplashSideDrawerActivity.WindowInsetsProvider drawView;

    /**
     * With no loading work, minTimeElapsed and loadingStarted both start true, so run() starts no
     * load thread and the wait covers only the minimum time.
     */
    SplashActivityWorker(@NonNull T activity, int splashLayout,
                         boolean hasLoadingWork) {
        super();

        // Store activity
        this.activity = activity;

        // Store layout
        layoutResource = splashLayout;

        // Done if no pending loading work
        minTimeElapsed = loadingStarted = !hasLoadingWork;

        // Get the activity's lifecycle listeners
        lifecycleListeners = ((LifecycleActivity) activity).getLifecycleListeners();
    }

    final void onSplashLoaded() {
        activity.onSplashLoaded();

        // Walk registered lifecycle listeners
        synchronized (lifecycleListeners) {
            // Each listener walk holds the lifecycleListeners monitor and runs between
            // beginDispatch and endDispatch; a null list skips it.
            List listeners = lifecycleListeners.listeners;
            if (listeners != null) {
                lifecycleListeners.beginDispatch();
                for (WeakReference reference : (List<WeakReference>) listeners) {
                    reference.get();
                }
                lifecycleListeners.endDispatch();
            }
        }
    }

    final void onSplashReady() {
        activity.onSplashReady();

        // Walk registered lifecycle listeners
        synchronized (lifecycleListeners) {
            List listeners = lifecycleListeners.listeners;
            if (listeners != null) {
                lifecycleListeners.beginDispatch();
                for (WeakReference reference : (List<WeakReference>) listeners) {
                    reference.get();
                }
                lifecycleListeners.endDispatch();
            }
        }

        // Refresh tag holder
        CountryCodeProvider.resetCache();
        // The tag manager container is refreshed only when a holder exists, while the country code
        // cache above is reset on every ready call.
        final TagManagerWorker tm = TagManagerWorker.getInstance();
        if (tm.containerHolder != null) {
            tm.containerHolder.refresh();
        }
    }

    final void onSplashResumed() {
        // Walk registered lifecycle listeners
        synchronized (lifecycleListeners) {
            List listeners = lifecycleListeners.listeners;
            if (listeners != null) {
                lifecycleListeners.beginDispatch();
                for (WeakReference reference : (List<WeakReference>) listeners) {
                    reference.get();
                }
                lifecycleListeners.endDispatch();
            }
        }
        activity.onSplashShown();
    }

    final void onSplashVisibilityChanged(boolean visible) {
        activity.onSplashVisibilityChanged(visible);
        // keepVisible stores the last reported visibility, so onDrawn does not report visible
        // again on every redraw.
        keepVisible = visible;

        // Walk registered lifecycle listeners
        synchronized (lifecycleListeners) {
            List listeners = lifecycleListeners.listeners;
            if (listeners != null) {
                lifecycleListeners.beginDispatch();
                for (WeakReference reference : (List<WeakReference>) listeners) {
                    reference.get();
                }
                lifecycleListeners.endDispatch();
            }
        }
    }

    /**
     * Moves startTime forward by the length of the pause, so paused time does not count toward
     * minSplashMillis; with start 1000, a pause at 1500 and a resume at 4000, start becomes 3500,
     * so at 4000 only 500 ms count. Clearing pauseTime lets the wait loop exit.
     */
    static void accumulatePause() {
        // Change start time while paused
        if (startTime != 0 && pauseTime != 0) {
            startTime += SystemClock.elapsedRealtime() - pauseTime;
        }
        pauseTime = 0;
    }

    static void initAds() {
        AdFrequencyLimiter.forceNextGalleryAd();
    }

    /**
     * Looks the splash up in the dialog when it is shown as one, otherwise in the activity's own
     * layout.
     */
    public final View getSplashView() {
        return splashDialog != null ? splashDialog
                .findViewById(R.id.splash_screen) : activity
                .findViewById(R.id.splash_screen);
    }

    @UiThread
    @Override
    public final void onDrawn() {
        // Acts only until content is inflated; run() is posted through Utils.post instead of
        // inflating inside the draw callback.
        if (!contentInflated) {
            // Make sure splash is visible
            if (!keepVisible) {
                onSplashVisibilityChanged(true);
            }

            // Schedule some loading
            Utils.post(this);
        }
    }

    @Override
    public synchronized void run() {
        // Start main content loading, UI thread only
        if (!contentInflated) {
            // Save exact moment of loading
            if (startTime == 0) {
                startTime = SystemClock.elapsedRealtime();
            }

            // Begin
            contentInflated = true;

            // Lock views
            inflating = true;
            // contentInflated was set first, so a second queued run() or a later draw does
            // nothing. While inflating is true the host ignores setContentView, so the stub's
            // layout survives onSplashLoaded.
            ViewStub contentStub = (ViewStub) activity
                    .findViewById(R.id.content_screen);
            contentStub.setLayoutResource(layoutResource);
            contentStub.inflate();

            // Complete
            onSplashLoaded();

            // Unlock views
            inflating = false;
            savedState = null;

            // Start/resume if necessary
            if (state != State.CREATED) {
                // Continue
                onSplashResumed();

                // Ready if needed
                if (state == State.RUNNING) {
                    onSplashReady();
                }
            }

            // Start thread that marks the loading work as done
            if (!loadingStarted) {
                // The load thread only sets minTimeElapsed, and it starts at most once per worker
                // because loadingStarted is never reset.
                loadingStarted = true;

                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        minTimeElapsed = true;
                    }
                }, "LoadResourcesInThread").start();
            }

            // Finish splash right away only if no time has passed and work is done
            if (SystemClock.elapsedRealtime() - startTime > 0L
                    || !minTimeElapsed) {
                // Start timer if minimum has not passed or work is not done yet
                startWaitTimer();
            } else {
                // Reached only when minTimeElapsed is true and no millisecond has passed since
                // startTime, for example start 1000 and now 1000; at now 1003 the difference is 3
                // > 0, so the wait timer runs instead.
                finishSplash(true);
            }
        }
    }

    /**
     * Each call starts a new thread, and an earlier one stops because it is no longer waitThread.
     */
    final void startWaitTimer() {
        // Re-start wait timer
        waitThread = new Thread(new Runnable() {

            // Keeps looping while this thread is still current and any of these holds: work not
            // done, start unset, less than minSplashMillis elapsed, or paused. With start 1000,
            // now 2499 gives 1499 and the loop continues; at 2500 it exits if pauseTime is zero.
            @Override
            public final void run() {
                // Loop until minimum-time has passed or the thread has been
                // replaced
                while (waitThread == Thread.currentThread()
                        && (!minTimeElapsed
                        || startTime == 0
                        || SystemClock.elapsedRealtime() - startTime < minSplashMillis
                        || pauseTime != 0)) {
                    // Set start time if needed
                    if (startTime == 0 && waitThread == Thread.currentThread()) {
                        startTime = SystemClock
                                .elapsedRealtime();
                    }
                }

                // Time has passed, continue
                if (waitThread == Thread.currentThread()) {
                    waitThread = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            finishSplash(true);
                        }
                    });
                }
            }
        }, "SplashWaitTimer");
        waitThread.start();
    }

    /**
     * afterLoad true makes dismissal report the splash as hidden; splashClosing is set under the
     * class lock that dismissSplash checks.
     */
    final void finishSplash(boolean afterLoad) {
        // Set close request
        finishAfterLoad = afterLoad;

        // Start check
        synchronized (SplashActivityWorker.class) {
            splashClosing = true;
        }

        // Dismiss now, or later once dismissal is enabled
        dismissSplash();
    }

    /**
     * Stores itself in instance and returns when no close was requested or splash is disabled.
     * Otherwise it resets the static cycle flags and timestamps and fades the splash out, with
     * this worker as the animation listener.
     */
    private void dismissSplash() {
        synchronized (SplashActivityWorker.class) {
            if (!splashClosing || !splashEnabled) {
                instance = this;
                return;
            }
        }

        instance = null;

        // Reset
        splashActive = false;
        needsSetup = false;
        finishPending = false;

        // Clear timer
        startTime = 0;
        pauseTime = 0;

        // Animate splash screen out
        try {
            // A missing splash view throws a NullPointerException at startAnimation; the outer
            // handler logs it as a warning and the visibility callback is skipped.
            View splash = getSplashView();
            Animation fadeOut = AnimationUtils.loadAnimation(activity,
                    R.anim.fade_out);
            fadeOut.setAnimationListener(this);
            splash.startAnimation(fadeOut);

            // Let activity know
            if (finishAfterLoad) {
                try {
                    onSplashVisibilityChanged(false);
                } catch (Exception e) {
                    Logger.error(activity.getClass(),
                            "Exception when splash visibility changed", e);
                }
            }
        } catch (Exception e) {
            Logger.warn(activity.getClass(),
                    "Exception thrown when ending splash screen", e);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After the fade, a dialog splash is dismissed and dropped, while an in-layout splash is
        // removed from its parent.
        if (splashDialog != null) {
            // Dispose dialog
            splashDialog.dismiss();
            splashDialog = null;
        } else {
            // Remove view from hierarchy
            View splash = getSplashView();
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        /* Stub */
    }

    @Override
    public void onAnimationStart(Animation animation) {
        /* Stub */
    }

    /**
     * Disabling only blocks later dismissals; enabling retries the deferred worker, if any.
     */
    public static void setSplashEnabled(boolean enabled) {
        // Set
        SplashActivityWorker.splashEnabled = enabled;

        // Resume if enabling
        if (enabled) {
            SplashActivityWorker worker = instance;
            if (worker != null) {
                worker.dismissSplash();
            }
        }
    }

    /**
     * Consumes only the release of the back key on the splash dialog and sends the user home;
     * other keys return false.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode,
                         @NonNull KeyEvent event) {
        // Handle back button
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            returnToHome();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells the activity controller it is leaving, then starts the home screen intent.
     */
    final void returnToHome() {
        ((ActionBarOwner) activity).getActivityController().onLeave();

        // Redirect to Home screen
        activity.startActivity(new Intent(
                Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }
}
