/*
 * Hosts Google Publisher ad views inside a layout and swaps in a new ad each time one finishes
 * loading. loadAd builds a view through DfpAdWorker into a pending slot. When the shared listener
 * reports success, a runnable on the UI thread moves it into the current slot and starts Moat and
 * DoubleVerify measurement. A main-looper Handler reloads the ad on a timer that runs only while
 * refresh is enabled and the frame is unobscured, unpaused and visible; time left is carried
 * across pauses. bindAd must run first: it supplies the activity, tag, sizes and listener that
 * loadAd needs.
 */
package com.sellalia.common.network.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.doubleverify.dvsdk.DVSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixdenor.analytics.mobile.dfy.MoatFactory;
import com.ixdenor.analytics.mobile.dfy.WebAdTracker;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class AdFrame extends RelativeLayout implements ActivityLifecycleListener {
    /**
     * Shared by all frames, so each frame gets a distinct debugId starting at 1, shown in logs and
     * the debug overlay.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Read once at class load as 10 s in QA mode or 30 s otherwise; updateRefreshInterval re-reads
     * it, and running timers keep their remainingDelayMs until the next loadAd.
     */
    private static int refreshIntervalMs = (DebugPreferenceFragment.BooleanPreference.QA_ADS.get() ? 10 : 30) * 1000;

    /**
     * Guards the check-and-set of refreshScheduled and refreshPending; the ad view slots are
     * guarded by the monitor on this instead.
     */
    private final Object stateLock = new Object();

    public static void updateRefreshInterval() {
        refreshIntervalMs = (DebugPreferenceFragment.BooleanPreference.QA_ADS.get() ? 10 : 30) * 1000;
    }

    public final Class<?> logTag = this.getClass();

    //region ================ Ad View state ================

    public int debugId;
    /**
     * When true, updateRefreshState stops the refresh timer.
     */
    public boolean obscured;
    private boolean verifying;

    private AdSize[] adSizes;
    public DfpAdWorker.AdTag adTag;
    private boolean nonPersonalized;
    /**
     * currentAd is the displayed view; pendingAd is the one being requested, and while it is
     * non-null loadAd starts no other request.
     */
    public PublisherAdView currentAd;
    private PublisherAdView pendingAd;
    public long lastLoadTime;
    private View adContainer;
    private WebAdTracker moatTracker;
    private boolean manualImpressions;
    /**
     * Consumed once by showAdRunnable: the next displayed ad records a manual impression and the
     * flag is cleared.
     */
    public boolean manualImpressionPending;
    private boolean displayOnLoad;

    //endregion

    //region ----------------- Download listeners -----------------

    private AdLoadListener adListener;

    /**
     * Receives onResult(success, listenerExtra) after each load attempt; onDestroy sets it to
     * null.
     */
    AdCallback downloadListener;
    private Object listenerExtra;

    /**
     * One instance per frame, passed to every ad view the frame creates, so its callbacks act on
     * whichever view is pending.
     */
    private final class AdLoadListener extends AdListener {
        @Override
        public final void onAdFailedToLoad(int errorCode) {
            String errorString;
            switch (errorCode) {
                case 0:
                    errorString = "Internal error";
                    break;
                case 1:
                    errorString = "Invalid request";
                    break;
                case 2:
                    errorString = "Network error";
                    break;
                case 3:
                    errorString = "No fill";
                    break;
                default:
                    errorString = "Unknown error";
                    break;
            }
            Logger.info(logTag, "(" + debugId + ") DFP Ad failed to load: " + errorString);
            // Only network errors and no fill post a new timer; after other failures no timer is
            // posted until refreshScheduled toggles or a load starts elsewhere.
            if (refreshScheduled && (errorCode == 3 || errorCode == 2)) {
                scheduleRefresh();
            }
            // Clearing the slot lets the next loadAd start a request instead of returning early.
            synchronized (AdFrame.this) {
                pendingAd = null;
            }
            if (downloadListener != null) {
                downloadListener.onResult(false, listenerExtra);
            }
        }

        @Override
        public final void onAdLoaded() {
            lastLoadTime = SystemClock.elapsedRealtime();
            // If the activity has been collected, the loaded ad is neither shown nor reported.
            Activity activity = activityRef.get();
            if (activity != null) {
                if (displayOnLoad) {
                    setVisibility(VISIBLE);
                }
                if (downloadListener != null) {
                    downloadListener.onResult(true, listenerExtra);
                }
                activity.runOnUiThread(showAdRunnable);
                // The next refresh counts from this load, using the full interval that loadAd put
                // into remainingDelayMs.
                if (refreshScheduled) {
                    scheduleRefresh();
                }
            }
        }
    }

    //endregion

    //region ================ Refresh state ================

    private boolean refreshEnabled;
    /**
     * Time left before the next refresh. pauseRefresh lowers it by the time that has passed, and
     * loadAd resets it to the full interval.
     */
    private long remainingDelayMs;
    private long refreshStartMillis;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * refreshScheduled is whether refresh should run; refreshPending is whether a runnable is
     * currently posted.
     */
    private boolean refreshScheduled;
    private boolean refreshPending;
    private boolean paused;

    //endregion

    //region ----------------- Platform-specific fields -----------------

    WeakReference<Activity> activityRef;
    private RelativeLayout.LayoutParams adLayoutParams;
    private Content pageContent;
    private WeakReference<LifecycleActivity> lifecycleRef;
    private Runnable showAdRunnable;

    //endregion

    public AdFrame(@NonNull Context context) {
        super(context);
        initState();
    }

    public AdFrame(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public AdFrame(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initState();
    }

    private void initState() {
        debugId = requestCounter.incrementAndGet();
        adLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which centres each ad inside the frame.
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    }

    //region ================ Ad View loading ================

    public final <T extends Activity & LifecycleActivity> void bindAd(
            @NonNull T activity, @NonNull DfpAdWorker.AdTag adTag, boolean nonPersonalized, @NonNull AdSize[] adSizes) {
        // Weak references keep the frame from holding a destroyed activity alive.
        this.activityRef = new WeakReference<Activity>(activity);
        this.lifecycleRef = new WeakReference<LifecycleActivity>(activity);
        this.adTag = adTag;
        this.nonPersonalized = nonPersonalized;
        this.adSizes = adSizes;

        if (adListener == null) {
            adListener = new AdLoadListener();
        }

        //Remove and readd to avoid adding multiple instances
        activity.removeLifecycleListener(this);
        activity.addLifecycleListener(this);

        adContainer = null;
        // Walks up the ancestors to the first view with an ad holder id. That view's visibility is
        // mirrored by setVisibility and counts in isVisibleOnScreen; if the frame has no parent
        // yet, it uses itself.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof View) {
                int id = ((View) p).getId();
                if (id == R.id.ad_holder || id == R.id.ad_holder_large) {
                    adContainer = (View) p;
                    break;
                }
            }
        }
        if (adContainer == null) {
            adContainer = this;
        }
    }

    public final <T extends Activity & LifecycleActivity> void bindAdWithOptions(
            @NonNull T activity, @NonNull DfpAdWorker.AdTag adTag, boolean nonPersonalized, @NonNull AdSize[] adSizes,
            boolean loadImmediately, boolean refreshInBackground, AdCallback listener, Object extra) {
        bindAd(activity, adTag, nonPersonalized, adSizes);
        downloadListener = listener;
        listenerExtra = extra;
        // loadAd runs before refreshEnabled is set, so any timer started here uses the interval
        // that loadAd just reset.
        if (loadImmediately) {
            loadAd();
        }
        refreshEnabled = refreshInBackground;
        // Without an immediate load, the first refresh waits a full interval.
        if (refreshEnabled && !loadImmediately) {
            remainingDelayMs = refreshIntervalMs;
        }
        updateRefreshState();
    }

    public void setDfpExtras(@Nullable Content extras) {
        pageContent = extras;
    }

    @Override
    protected void onAttachedToWindow() {
        // Re-registers for activity callbacks that onDetachedFromWindow removed, so a detached
        // frame ignores pause and resume.
        if (lifecycleRef != null) {
            LifecycleActivity lifecycleActivity = lifecycleRef.get();
            if (lifecycleActivity != null) {
                lifecycleActivity.addLifecycleListener(this);
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (lifecycleRef != null) {
            LifecycleActivity lifecycleActivity = lifecycleRef.get();
            if (lifecycleActivity != null) {
                lifecycleActivity.removeLifecycleListener(this);
            }
        }
    }

    public final void loadAd() {
        // The reset happens even when a request is already pending and this call returns early.
        remainingDelayMs = refreshIntervalMs;
        //Skip if an ad is already loading
        if (pendingAd != null) {
            return;
        }
        if (showAdRunnable == null) {
            showAdRunnable = new Runnable() {
                @Override
                public final void run() {
                    // Same monitor as onDestroy, so the views cannot be swapped while they are
                    // being destroyed.
                    synchronized (AdFrame.this) {
                        Activity activity = AdFrame.this.activityRef.get();
                        if (Utils.isActivityAlive(activity)) {
                            // Measurement of the old ad stops before its view is removed.
                            if (currentAd != null) {
                                stopMeasurement();
                                removeView(currentAd);
                                currentAd = null;
                            }
                            if (pendingAd != null) {
                                // Index 0 keeps the debug overlay, inflated later as a child,
                                // drawn above the ad.
                                addView(pendingAd, 0, adLayoutParams);
                                currentAd = pendingAd;
                                pendingAd = null;
                                if (AppFeatures.instance.moatEnabled) {
                                    moatTracker = MoatFactory.create().createWebAdTracker(currentAd);
                                    moatTracker.startTracking();
                                }
                                if (AppFeatures.instance.downloadsEnabled) {
                                    // verifying records that DVSDK measurement is running, so
                                    // stopMeasurement ends it only once.
                                    verifying = true;
                                    DVSDK.startMeasuringAd(activity, AdFrame.this);
                                }
                                //Show ad size popup over the ad if enabled
                                AdSize adSize = currentAd.getAdSize();
                                String sizeText = adSize.getWidth() + "x" + adSize.getHeight();
                                Logger.info(logTag, "(" + debugId + ") DFP ad loaded successfully: " + sizeText);
                                if (manualImpressionPending) {
                                    manualImpressionPending = false;
                                    currentAd.recordManualImpression();
                                    Logger.info(logTag, "(" + debugId + ") DFP manual impression recorded");
                                }
                                if (DebugPreferenceFragment.BooleanPreference.DISPLAY_AD_OVERLAY.get()) {
                                    if (overlayText != null) {
                                        overlayText.setVisibility(VISIBLE);
                                    } else {
                                        LayoutInflater.from(activity).inflate(R.layout.display_ad_overlay, AdFrame.this, true);
                                        overlayText = (TextView) findViewById(R.id.display_ad_overlay_text);
                                    }
                                    Random r = Utils.getRandom();
                                    // The flag alternates, so channels fall in 0–119 on one load
                                    // and 135–254 on the next. For example, a draw of 50 gives 50
                                    // or 185, so consecutive overlays contrast.
                                    colorFlip = !colorFlip;
                                    int[] channels = new int[3];
                                    for (int i = 0; i < 3; i++) {
                                        channels[i] = r.nextInt(120);
                                        if (colorFlip) {
                                            channels[i] += 135;
                                        }
                                    }
                                    int rgb = Color.rgb(channels[0], channels[1], channels[2]);
                                    GradientDrawable shape = new GradientDrawable();
                                    shape.setShape(GradientDrawable.RECTANGLE);
                                    shape.setStroke((int) Utils.dpToPx(activity, 3.0F), rgb);
                                    overlayText.setBackground(shape);
                                    overlayText.setTextColor(rgb);
                                    overlayText.setText(sizeText + " -- Debug ID: " + debugId);
                                } else if (overlayText != null) {
                                    overlayText.setVisibility(GONE);
                                }
                            } else if (overlayText != null) {
                                overlayText.setVisibility(GONE);
                            }
                        }
                    }
                }
            };
        }
        PublisherAdView ad = null;
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            // createAdView may return null; pendingAd then stays null and a later loadAd can try
            // again.
            ad = DfpAdWorker.createAdView(
                    activity, adTag, nonPersonalized, pageContent, adListener,
                    manualImpressions, adSizes, debugId
            );
            if (ad != null) {
                ad.setId(R.id.ad_view);
            }
        }
        synchronized (this) {
            pendingAd = ad;
        }
    }

    //endregion

    //region ---------------- Ad refresh management ----------------

    private boolean colorFlip;
    private TextView overlayText;

    private void updateRefreshState() {
        // All four conditions must hold. The timer is started or paused only when this result
        // differs from refreshScheduled.
        boolean schedule = refreshEnabled && !obscured && !paused && isVisibleOnScreen();
        synchronized (stateLock) {
            if (refreshScheduled == schedule) {
                return;
            }
            refreshScheduled = schedule;
        }
        if (schedule) {
            scheduleRefresh();
        } else {
            pauseRefresh();
        }
    }

    private void scheduleRefresh() {
        synchronized (stateLock) {
            // Returns when refresh is off or a runnable is already posted, so at most one refresh
            // is pending at a time.
            if (!refreshScheduled || refreshPending) {
                return;
            }
            refreshPending = true;
        }
        if (refreshRunnable == null) {
            // Main-looper handler, so loadAd always runs on the UI thread whichever thread
            // scheduled it.
            refreshHandler = new Handler(Looper.getMainLooper());
            refreshRunnable = new Runnable() {
                @Override
                public final void run() {
                    loadAd();
                    // Cleared after loadAd, so the success or failure callback can post the
                    // following refresh.
                    refreshPending = false;
                }
            };
        }
        refreshStartMillis = SystemClock.elapsedRealtime();
        // Drops any earlier post before posting again.
        refreshHandler.removeCallbacksAndMessages(null);
        // A negative remainder, possible after repeated pauses, fires the refresh at once.
        refreshHandler.postDelayed(refreshRunnable, Math.max(0, remainingDelayMs));
    }

    public final void pauseRefresh() {
        if (refreshHandler != null) {
            // Example: with 30000 ms remaining and a pause 12000 ms after the timer started, 18000
            // ms is left for the next scheduleRefresh.
            remainingDelayMs -= (SystemClock.elapsedRealtime() - refreshStartMillis);
            refreshHandler.removeCallbacksAndMessages(null);
            refreshPending = false;
        }
    }

    public void setRefreshTimerEnabled(boolean enabled) {
        refreshEnabled = enabled;
        updateRefreshState();
    }

    public void setObscured(boolean obscured) {
        this.obscured = obscured;
        updateRefreshState();
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is compared before and after, so the refresh state is recomputed only when
        // the on-screen result changes.
        boolean before = isVisibleOnScreen();
        if (adContainer != null && adContainer != this) {
            adContainer.setVisibility(visibility);
        }
        super.setVisibility(visibility);
        boolean after = isVisibleOnScreen();
        if (before != after) {
            updateRefreshState();
        }
    }

    /**
     * Age is the interval minus the time remaining, plus the time since the timer started if it is
     * running. For example, with a 30000 ms interval and 27000 ms remaining while paused, the age
     * is 3000 ms and nothing reloads. With no ad at all, it always loads.
     */
    public final void refreshIfStale() {
        boolean refresh = true;
        if (currentAd != null || pendingAd != null) {
            long adAge = refreshIntervalMs - remainingDelayMs;
            if (refreshScheduled) {
                adAge += (SystemClock.elapsedRealtime() - refreshStartMillis);
            }
            refresh = adAge >= 5000;
        }
        if (refresh) {
            pauseRefresh();
            loadAd();
        }
    }

    //endregion

    //region ================ Lifecycle listener methods ================

    @Override
    public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {

    }

    @Override
    public void onStart(Activity activity, Fragment fragment) {

    }

    @Override
    public void onRestart(Activity activity, Fragment fragment) {

    }

    @Override
    public void onResume(Activity activity, Fragment fragment) {
        // Resuming clears the pause; the timer restarts only if the other conditions also allow
        // it.
        paused = false;
        updateRefreshState();
    }

    @Override
    public void onPause(Activity activity, Fragment fragment) {
        paused = true;
        updateRefreshState();
    }

    @Override
    public void onStop(Activity activity, Fragment fragment) {

    }

    @Override
    public void onDestroy(Activity activity, Fragment fragment) {
        // Cleared first so that results of loads still in flight reach no callback.
        downloadListener = null;
        synchronized (this) {
            // Disabling refresh goes through updateRefreshState and pauses any posted timer.
            setRefreshTimerEnabled(false);
            stopMeasurement();
            destroyAdView(pendingAd);
            destroyAdView(currentAd);
            pendingAd = null;
            currentAd = null;
        }
    }

    /**
     * Removes the view from the frame and destroys it; null is ignored.
     */
    private void destroyAdView(PublisherAdView adView) {
        if (adView != null) {
            removeView(adView);
            adView.destroy();
        }
    }

    //endregion

    public final boolean isVisibleOnScreen() {
        // Checks only the visibility flags of the frame and its ad holder, not other ancestors or
        // whether the window is shown.
        return getVisibility() == VISIBLE && (adContainer == null || adContainer.getVisibility() == VISIBLE);
    }

    private void stopMeasurement() {
        if (verifying) {
            verifying = false;
            DVSDK.stopMeasuringAd(this);
        }
        if (moatTracker != null) {
            moatTracker.stopTracking();
            moatTracker = null;
        }
    }

    @Nullable
    public AdSize getAdSize() {
        // Prefers the displayed ad's size and falls back to the pending one; null when neither
        // exists.
        return currentAd != null ? currentAd.getAdSize() : pendingAd != null ? pendingAd.getAdSize() : null;
    }

    public void setAdDownloadListener(AdCallback listener) {
        downloadListener = listener;
    }

    public void setDisplayOnLoad(boolean displayOnLoad) {
        this.displayOnLoad = displayOnLoad;
    }

    public void setManualImpressions(boolean manualImpressions) {
        this.manualImpressions = manualImpressions;
    }

    /**
     * The tag and sizes set here are used from the next loadAd onward.
     */
    public void setAdTag(@NonNull DfpAdWorker.AdTag adTag) {
        this.adTag = adTag;
    }

    public void setAdSizes(@NonNull AdSize[] adSizes) {
        this.adSizes = adSizes;
    }
}
