package com.sellalia.common.activities.splash;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

import com.sellalia.common.R;
import com.sellalia.common.activities.sidedrawer.SideDrawerActivity;
import com.sellalia.common.util.OnDrawView;
import com.quantcast.measurement.service.QuantcastClient;

/**
 * Shows a splash layout first and inflates mainLayout in its place later. Subclasses get
 * onSplashFinished once content is set up.
 */
public abstract class SplashSideDrawerActivity extends SideDrawerActivity
        implements SplashCallbacks {

    public interface WindowInsetsListener {
        /**
         * Called when an applied window insets changes on the view.
         *
         * @param windowInsets The new insets
         */
        @TargetApi(20)
        void onApplyInsets(WindowInsets windowInsets);
    }

    public interface WindowInsetsProvider {
        void addInsetsListener(WindowInsetsListener listener);

        void removeInsetsListener(WindowInsetsListener listener);
    }

    public final SplashActivityWorker<SplashSideDrawerActivity> splashWorker;

    public SplashSideDrawerActivity(boolean actionBarOverlay, int mainLayout,
                                    boolean hasLoadingWork) {
        super(actionBarOverlay);

        // Create worker
        splashWorker = new SplashActivityWorker<>(this, mainLayout, hasLoadingWork);
    }

    @Override
    public void onSplashVisibilityChanged(boolean visible) {
        /* Stub */
    }

    @Override
    public final void onSplashLoaded() {
        // Do normal initial setup
        setupViews();
        // Runs after setupViews, so subclasses see the views found there.
        onSplashFinished();
    }

    @Override
    public void onSplashContentViewSet(View splashView) {
        /* Stub */
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store creation
        splashWorker.created = true;

        // Set up as soon as possible if loaded already in background or needs loading
        if (SplashActivityWorker.contentInflated && !SplashActivityWorker.splashActive) {
            // Assign root
            splashWorker.activity.setContentView(splashWorker.layoutResource);

            // Do normal initial setup
            splashWorker.onSplashLoaded();
        } else {
            // Set indicator that we need to start splash cycle
            SplashActivityWorker.splashActive = true;
            // Starts a new cycle. Clearing contentInflated lets the next draw trigger inflation.
            SplashActivityWorker.contentInflated = false;
            splashWorker.needsSetup = true;
            splashWorker.finishPending = true;
            splashWorker.activity.setContentView(R.layout.splash);
            View splash = splashWorker.activity.findViewById(R.id.splash_screen);
            onSplashContentViewSet(splash);

            SplashActivityWorker.initAds();

            // Occurs after inflation
            OnDrawView splashRootView = (OnDrawView) splash.findViewById(
                    R.id.on_draw_view);
            // The first draw of the splash calls the worker's onDrawn, which schedules inflation.
            splashRootView.setOnDrawListener(splashWorker);

            // Store
            splashWorker.savedState = savedInstanceState;
            splashWorker.state = SplashActivityWorker.State.CREATED;
        }

        // Find the content root that provides window insets
        View windowRoot = splashWorker.activity.findViewById(android.R.id.content);
        if (windowRoot instanceof ViewGroup) {
            // Uses the first child of android.R.id.content. It provides insets only if it
            // implements WindowInsetsProvider; otherwise addWindowInsetsListener drops listeners.
            splashWorker.contentParent = (ViewGroup) ((ViewGroup) windowRoot).getChildAt(0);
            if (splashWorker.contentParent instanceof WindowInsetsProvider) {
                splashWorker.drawView = (WindowInsetsProvider) splashWorker.contentParent;
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Ignored while the worker inflates into the stub, so the splash layout stays.
        if (!splashWorker.inflating) {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // While the splash is still loading, STARTED is recorded so run() replays the resume
        // later.
        if (!SplashActivityWorker.contentInflated && SplashActivityWorker.splashActive) {
            // Mark as started
            splashWorker.state = SplashActivityWorker.State.STARTED;
        } else {
            // Restart splash wait timer if needed
            if (SplashActivityWorker.splashActive) {
                // The timer restarts only if onStop stopped it.
                if (splashWorker.waitThread == null) {
                    splashWorker.startWaitTimer();
                }
            } else if (splashWorker.needsSetup) {
                // No splash screen running but still resuming, dismiss just in case
                splashWorker.finishSplash(false);
            }

            // Update worker
            splashWorker.onSplashReady();
        }

        String apiKey = splashWorker.activity.getString(R.string.quantcast_api_key);
        // An empty key skips both the start here and the stop in onStop.
        if (!TextUtils.isEmpty(apiKey)) {
            // Start
            QuantcastClient
                    .activityStart(splashWorker.activity, apiKey, null, null);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Do initial resume actions
        if (SplashActivityWorker.contentInflated || !SplashActivityWorker.splashActive) {
            // Resume
            splashWorker.onSplashResumed();
        } else {
            // Mark
            splashWorker.state = SplashActivityWorker.State.RUNNING;
        }

        // Account for the time spent paused
        if (splashWorker.resumed || splashWorker.windowFocused) {
            // Folds the time spent paused into startTime.
            SplashActivityWorker.accumulatePause();
        }
    }

    @Override
    public void onPause() {
        // Mark
        if (!SplashActivityWorker.contentInflated) {
            splashWorker.state = SplashActivityWorker.State.STARTED;
        }

        // Set pause time
        if (SplashActivityWorker.splashActive) {
            // Records the pause so the wait loop holds and accumulatePause can exclude it later.
            SplashActivityWorker.pauseTime = SystemClock.elapsedRealtime();
        }

        // Superclass
        super.onPause();
    }

    @Override
    public void onStop() {
        // Clear state
        if (SplashActivityWorker.contentInflated) {
            // Close thread
            if (splashWorker.waitThread != null) {
                // Get thread
                final Thread t = splashWorker.waitThread;
                // Cleared before the interrupt, so the timer loop sees itself replaced and exits
                // without posting finishSplash.
                splashWorker.waitThread = null;

                // Interrupt it
                t.interrupt();
            }
        } else {
            // The splash is not inflated yet, so the state falls back to CREATED.
            splashWorker.state = SplashActivityWorker.State.CREATED;
        }

        String apiKey = splashWorker.activity.getString(R.string.quantcast_api_key);
        if (!TextUtils.isEmpty(apiKey)) {
            // Stop Quantcast
            QuantcastClient.activityStop();
        }


        // Superclass
        super.onStop();
    }

    @Override
    public final void onSplashResumed() {
        // Reset timers
        SplashActivityWorker.startTime = 0;
        SplashActivityWorker.pauseTime = 0;

        // Continue if already running but resuming or loading content for the first time
        if (!SplashActivityWorker.splashActive && splashWorker.created) {
            SplashActivityWorker.initAds();

            // onCreate's splash path set finishPending, so only the close is timed and no dialog
            // is shown.
            if (splashWorker.finishPending) {
                // Mark as inflated if we can finish without splash screen
                SplashActivityWorker.splashActive = true;
                SplashActivityWorker.contentInflated = true;
                splashWorker.needsSetup = true;
                splashWorker.startWaitTimer();
            } else {
                SplashActivityWorker.contentInflated = false;
                SplashActivityWorker.splashActive = true;
                // Ends with contentInflated true, so onDrawn does not inflate again. The dialog
                // covers content that already exists.
                SplashActivityWorker.contentInflated = true;
                splashWorker.needsSetup = true;

                // Create and show dialog
                if (splashWorker.splashDialog == null) {
                    splashWorker.splashDialog = new Dialog(splashWorker.activity,
                            android.R.style.Theme_Translucent_NoTitleBar) {

                        // Window focus of the dialog counts as running. Pause time is folded in on
                        // the step into running.
                        @Override
                        public final void onWindowFocusChanged(boolean hasFocus) {
                            // See if running already
                            boolean paused = splashWorker.resumed
                                    || splashWorker.windowFocused;

                            // Update window focus
                            splashWorker.windowFocused = hasFocus;

                            // Resume if now running fully
                            if ((splashWorker.resumed || splashWorker.windowFocused) 
                                    && !paused) {
                                // Update pause
                                SplashActivityWorker.accumulatePause();
                            }
                        }
                    };
                    splashWorker.splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    splashWorker.splashDialog.setContentView(R.layout.splash);
                    View splash = splashWorker.splashDialog
                            .findViewById(R.id.splash_screen);
                    onSplashContentViewSet(splash);

                    // Not cancelable, so Back goes to onKey, which leaves for home.
                    splashWorker.splashDialog.setCancelable(false);
                    splashWorker.splashDialog.setOnKeyListener(splashWorker);

                    // Disable animation
                    Window w = splashWorker.splashDialog.getWindow();
                    if (w != null) {
                        // The window animation is replaced so the dialog appears without one.
                        w.setWindowAnimations(R.style.InstantAnimation);
                    }

                    // Show
                    splashWorker.splashDialog.show();
                }
                splashWorker.onSplashVisibilityChanged(true);

                if (SplashActivityWorker.startTime == 0) {
                    SplashActivityWorker.startTime = SystemClock.elapsedRealtime();
                }
                // There is no loading work here, only the minimum time.
                splashWorker.minTimeElapsed = true;

                // Start timer to close splash
                splashWorker.startWaitTimer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During the splash, Back leaves for home instead of closing the activity.
        if (SplashActivityWorker.isSplashActive()) {
            splashWorker.returnToHome();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed while the splash is active.
        return (keyCode == KeyEvent.KEYCODE_MENU && SplashActivityWorker.isSplashActive())
                || super.onKeyDown(keyCode, event);
    }

    /**
     * Called once the main content has been inflated and set up.
     */
    public abstract void onSplashFinished();

    /**
     * Adds a listener which receives a callback when the window decor insets change.
     *
     * @param listener The listener to add
     */
    public final void addWindowInsetsListener(WindowInsetsListener listener) {
        if (splashWorker.drawView != null) {
            splashWorker.drawView.addInsetsListener(listener);
        }
    }
}
