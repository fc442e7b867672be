/*
 * Connects one WebView to the analytics session layer by running JavaScript in it: an init script
 * built from app and device details, per-ad attach, detach and metadata scripts, and batches of
 * queued event JSON. The WebView is held weakly, and every call re-reads it, so a collected
 * WebView turns script runs into no-ops and makes readiness checks throw. Until flush() is first
 * called, scripts from fireEvent/sendEvent wait in pendingScripts and events wait in queuedEvents;
 * after that they run at once. Two local broadcast receivers drive the rest: one re-injects the
 * init script until flush or a 30-second limit, and one reacts to load broadcasts. release() sets
 * closed, after which runScript and enqueueEvent only log.
 */
package com.ixdenor.analytics.mobile.dfy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class WebViewBridge {

    /**
     * Mode values given to the constructor: DIRECT selects one of the two flag values written into
     * the device info, and SHARED makes detachAd release only the given ad instead of the whole
     * bridge.
     */
    final static class LoadMode {
        protected LoadMode() {
        }

        public static final int DIRECT = 1;
        public static final int SHARED = 2;
        public static final int OTHER = 3;
    }

    /**
     * Every method calls get() again instead of caching the WebView, because it may be collected
     * at any time.
     */
    @NonNull
    private final WeakReference<WebView> webViewRef;  // the WebView to which this instance is attached

    private final int mode;
    /**
     * Event JSON strings held while not flushing; flushBatch trims, sends and empties this queue.
     */
    private final LinkedList<String> queuedEvents;
    /**
     * Scripts from fireEvent and sendEvent made before the first flush; replayed in insertion
     * order by flush and capped by addPendingScript.
     */
    private final ArrayList pendingScripts;
    /**
     * Ad sessions are the keys and the value is always an empty string; with weak keys, sessions
     * that are no longer referenced elsewhere drop out without a detach.
     */
    private final WeakHashMap trackedAds;
    /**
     * Start time for the 30-second limit after which the foreground receiver unregisters itself.
     */
    private final long createdAt;
    private final String initScript;

    int pendingCount = 0;
    /**
     * Set once the WebView has reported a URL; from then on a null URL means the page was lost and
     * the load handler releases the bridge.
     */
    private boolean loaded = false;
    /**
     * Only limits the injection log message to the first time; the init script itself runs on
     * every call.
     */
    private boolean initInjected = false;

    /**
     * Switched from false to true once by flush's compareAndSet and never reset, so later scripts
     * and events bypass the queues.
     */
    private final AtomicBoolean flushing = new AtomicBoolean(false);

    boolean pageFinishedFlag = false;
    boolean urlSet = false;

    /**
     * Set by release and never cleared; runScript, enqueueEvent, detachAd and the load handler
     * check it.
     */
    private boolean closed = false;

    /**
     * Re-runs the init script on each foreground broadcast, for example after the page reloads
     * before flushing starts.
     */
    private final BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Failures go to the shared handler so that the timeout check below still runs.
            try {
                injectInitScript();
            } catch (Exception e) {
                MoatException.handleException(e);
            }

            // If we've been open for too long, stop listening
            if (System.currentTimeMillis() - createdAt > 30000L) {
                unregisterForegroundReceiver();
            }
        }
    };

    /**
     * Delegates to handleLoadBroadcast; exceptions are reported instead of escaping the receiver.
     */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                handleLoadBroadcast();
            } catch (Exception e) {
                MoatException.handleException(e);
            }
        }
    };

    /**
     * The readiness check runs before any receiver or session registration, so a constructor that
     * throws leaves nothing registered. The init script is formatted once here, so device info
     * reflects construction time; it is injected right away and again on each foreground
     * broadcast.
     */
    @SuppressWarnings("WeakerAccess")
    WebViewBridge(@NonNull final WebView webView, final int mode) throws MoatException {
        webViewRef = new WeakReference<>(webView);
        this.mode = mode;
        queuedEvents = new LinkedList<>();
        pendingScripts = new ArrayList<>();
        trackedAds = new WeakHashMap<>();
        createdAt = System.currentTimeMillis();

        final String deviceInfo = buildDeviceInfo();
        initScript = String.format(decode(2151, 0, '\ucd7f').intern(), deviceInfo);

        assertWebViewReady(decode(10, 2151, '\0').intern());

        final IntentFilter foregroundFilter = new IntentFilter(decode(15, 2161, '\0').intern());
        final IntentFilter loadFilter = new IntentFilter(decode(16, 2176, '\u8eff').intern());

        LocalBroadcastManager.getInstance(MoatUtils.getContext()).registerReceiver(foregroundReceiver, foregroundFilter);
        LocalBroadcastManager.getInstance(MoatUtils.getContext()).registerReceiver(loadReceiver, loadFilter);
        injectInitScript();

        SessionManager.getInstance().registerBridge(MoatUtils.getContext(), this);
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(31, 2208, '\0').intern());
    }

    static {
        // Runs before any instance exists, so the string table is set up before the first decode
        // call made by a constructor.
        initTables();
        counter = 0;
        counterBase = 1;
    }

    /**
     * A null session is ignored; adding the same session again keeps a single map entry.
     */
    final void trackAd(AdSession adSession) {
        if (adSession != null) {
            Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(14, 2239, '\0').intern() + adSession.id);
            trackedAds.put(adSession, "");
        }

    }

    /**
     * Before flushing starts, the script waits in pendingScripts; afterwards it runs immediately.
     */
    final void fireEvent(final String adId) {
        final String swiftScript = String.format(decode(65, 2253, '\0').intern(), adId);
        if (flushing.get()) {
            runScript(swiftScript);
        } else {
            addPendingScript(swiftScript);
        }
    }

    /**
     * Same deferral as fireEvent, using a different format string and logging the ad id first.
     */
    final void sendEvent(final String adId) {
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(25, 2318, '\0').intern() + adId);
        final String swiftScript = String.format(decode(65, 2343, '\u4953').intern(), adId);
        if (flushing.get()) {
            runScript(swiftScript);
        } else {
            addPendingScript(swiftScript);
        }
    }

    /**
     * Only the first call passes compareAndSet: it stops the foreground receiver (which also
     * unregisters this bridge from the session manager), replays pending scripts and clears them.
     * Every call, including later ones, re-runs the per-ad script for each tracked ad that is
     * currently tracking.
     */
    final void flush() {
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(12, 2408, '\ue62a').intern());
        if (flushing.compareAndSet(false, true)) {
            Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(23, 2420, '\u71ad').intern());
            unregisterForegroundReceiver();
            for (Object script : pendingScripts) {
                runScript((String) script);
            }

            pendingScripts.clear();
        }

        for (final Iterator it = trackedAds.entrySet().iterator(); it.hasNext(); ) {
            final AdSession ad = (AdSession) ((Map.Entry) it.next()).getKey();
            if (!ad.isTracking()) {
                continue;
            }

            runScript(String.format(decode(67, 2443, '\u6997').intern(), ad.id));
        }
    }

    /**
     * Throws before running anything if the WebView is gone or has JavaScript disabled. It does
     * not add the session to trackedAds; trackAd does that.
     */
    final void attachAd(AdSession adSession) throws MoatException {
        assertWebViewReady(decode(13, 2510, '\0').intern());
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(28, 2523, '\u2252').intern() + adSession.id);
        runScript(String.format(decode(67, 2443, '\u6997').intern(), adSession.id));
        SessionManager.getInstance().registerAd(MoatUtils.getContext(), adSession);
    }

    /**
     * Does nothing once closed. A readiness failure is held and rethrown only after cleanup, so
     * the ad or bridge is still released; a failure while running the detach script is only
     * logged.
     */
    final void detachAd(AdSession adSession) throws MoatException {
        MoatException error = null;

        if (!closed) {

            try {
                assertWebViewReady(decode(12, 2551, '\u4ba4').intern());

                try {
                    Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(26, 2563, '\ufc3d').intern() + adSession.id);
                    runScript(String.format(decode(67, 2589, '\u3013').intern(), adSession.id));
                } catch (Exception e) {
                    Logger.logException(decode(16, 2192, '\0').intern(), this, decode(25, 2656, '\u5ed7').intern(), e);
                }
            } catch (MoatException e) {
                error = e;
            }

            // In SHARED mode other ads keep using the bridge; in any other mode detaching one ad
            // closes the whole bridge.
            if (mode == LoadMode.SHARED) {
                releaseAd(adSession);
            } else {
                release();
            }

            trackedAds.remove(adSession);
        }

        if (error != null) {
            throw error;
        }
    }

    /**
     * Skipped while the global state is OFF; exceptions are logged and not passed on to the
     * constructor or receiver.
     */
    private void injectInitScript() {
        final StateManager mStateManager = StateManager.getInstance();
        try {
            if (mStateManager.state != StateManager.State.OFF) {
                if (!initInjected) {
                    Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(70, 2681, '\0').intern());
                    initInjected = true;
                }
                runScript(initScript);
            }
        } catch (Exception e) {
            Logger.logException(decode(16, 2192, '\0').intern(), this, decode(78, 2751, '\u941f').intern(), e);
        }
    }

    /**
     * Returns true or throws; the api name is only appended to the error log.
     */
    private boolean assertWebViewReady(@NonNull final String api) throws MoatException {
        final WebView webView = webViewRef.get();
        if (webView == null) {
            Logger.log(6, decode(16, 2192, '\0').intern(), this, decode(23, 3011, '\0').intern() + api);
            throw new MoatException(decode(15, 3034, '\0').intern());
        }

        // Confirm the webView has javascript enabled.
        if (!webView.getSettings().getJavaScriptEnabled()) {
            Logger.log(6, decode(16, 2192, '\0').intern(), this, decode(54, 3049, '\ucae5').intern() + api);
            throw new MoatException(decode(40, 3103, '\0').intern());
        }
        return true;
    }

    @NonNull
    private String buildDeviceInfo() {
        try {
            final MoatUtils.AppInfo app = MoatUtils.getAppInfo();
            final MoatUtils.DeviceInfo dev = MoatUtils.getDeviceInfo();
            final Map<String, Object> data = new HashMap<>();

            final String backend = decode(40, 3143, '\ueb24').intern();
            final String libV = decode(3, 3183, '\0').intern();
            final String libType = decode(5, 3186, '\uf867').intern();
            final String partnerCode = app.getPartnerCode();
            final String appVersion = app.getAppVersion();
            final String appName = app.getAppName();
            final String osv = Integer.toString(Build.VERSION.SDK_INT);
            final String adIdStr = MoatUtils.getAdvertisingId();
            // DIRECT maps to one value; SHARED, OTHER and any other int map to the other.
            final String loadMode = mode == LoadMode.DIRECT ? decode(1, 3191, '\0').intern() : decode(1, 3192, '\uec5e').intern();
            final String isGooglePlay = dev.isGooglePlay ? decode(1, 3192, '\uec5e').intern() : decode(1, 3191, '\0').intern();
            final String isDebugBuild = dev.isDebugBuild ? decode(1, 3192, '\uec5e').intern() : decode(1, 3191, '\0').intern();
            final String isUnityBuild = ((Analytics) MoatAnalytics.getInstance()).isUnityBuild() ? decode(1, 3191, '\0').intern() : decode(1, 3192, '\uec5e').intern();

            data.put(decode(11, 3193, '\0').intern(), backend);
            data.put(decode(7, 3204, '\u6338').intern(), partnerCode);
            data.put(decode(9, 3211, '\0').intern(), libV);
            data.put(decode(7, 3220, '\u15fe').intern(), libType);
            data.put(decode(8, 3227, '\0').intern(), osv);
            data.put(decode(8, 3235, '\u6769').intern(), loadMode);
            data.put(decode(5, 3243, '\0').intern(), appVersion);
            data.put(decode(6, 3248, '\0').intern(), appName);
            data.put(decode(7, 3254, '\ufda4').intern(), dev.label);
            data.put(decode(3, 3261, '\0').intern(), dev.code);
            data.put(decode(5, 3264, '\u8b9d').intern(), String.valueOf(dev.level));
            data.put(decode(7, 3269, '\u4eee').intern(), Build.FINGERPRINT);
            data.put(decode(10, 3276, '\0').intern(), Build.MODEL);
            data.put(decode(8, 3286, '\uef8f').intern(), Build.MANUFACTURER);
            data.put(decode(10, 3294, '\0').intern(), Build.BRAND);
            data.put(decode(12, 3304, '\u52a9').intern(), Build.PRODUCT);
            data.put(decode(9, 3316, '\0').intern(), Build.TAGS);
            data.put(decode(2, 3325, '\0').intern(), isDebugBuild);
            data.put(decode(2, 3327, '\0').intern(), isGooglePlay);
            data.put(decode(15, 3329, '\0').intern(), isUnityBuild);

            // The advertising id key is present only when an id is available.
            if (adIdStr != null) {
                data.put(decode(4, 3344, '\u7a47').intern(), adIdStr);
            }


            final JSONObject json = new JSONObject(data);
            return json.toString();

        } catch (Exception e) {
            return decode(2, 3348, '\0').intern();
        }
    }

    /**
     * Sends the queued events for the given ad as one batch and empties the queue.
     */
    final void flushBatch(final String adId) throws MoatException {
        // With 250 queued events: ten are set aside, 240 remain, removeMore = 240 / 200 = 1, 201
        // are removed, leaving 39, and the ten go back in original order for 49 in total. The
        // double addFirst reverses them twice, keeping their order.
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(18, 3350, '\ua9b3').intern());

        // If the queue gets too big, keep the ten oldest events and drop the ones after them
        if (queuedEvents.size() >= 200) {
            final LinkedList oldJobs = new LinkedList();
            for (int i = 0; i < 10; i++) {
                oldJobs.addFirst(queuedEvents.removeFirst());
            }

            // delete more if we're way over
            final int removeMore = Math.min(queuedEvents.size() / 200, 10);
            for (int i = 0, end_i = Math.min(200 + removeMore, queuedEvents.size()); i < end_i; i++) {
                queuedEvents.removeFirst();
            }

            // and put the old ones back at the front of the queue
            for (Object job : oldJobs) {
                queuedEvents.addFirst((String) job);
            }
        }

        if (queuedEvents.isEmpty()) {
            queuedEvents.clear();
            return;
        }
        // The format takes the ad id and the joined events.
        final String flushScript = decode(32, 3368, '\0').intern();
        // Starting at 1 with the check i < 200 caps one batch at 199 events; any left over are
        // cleared afterwards and never sent.
        int i = 1;
        String comma = "";
        final StringBuilder batch = new StringBuilder();
        // Example: 150 events of 20 chars with a 1-char separator give batch lengths of 21k - 1.
        // After 95 events the length is 1994, so the 96th fails the check (2014 > 2000); the 95
        // are sent and the other 55 dropped.
        while (!queuedEvents.isEmpty() && i < 200) {
            i++;
            final String job = queuedEvents.removeFirst();

            // Build entire payload in a StringBuilder and only send it when
            // we've gathered the max permitted event count or the max permitted
            // payload byte count, whichever comes first.
            if (batch.length() + job.length() <= 2000) {
                // This event will not exceed the max payload size, so add the event onto the current payload.
                batch.append(comma);
                batch.append(job);
                comma = decode(1, 3400, '\0').intern();
            } else {
                // This event would exceed the max payload size, so send the current payload
                // and drop this event and any remaining ones.
                runScript(String.format(flushScript, adId, batch.toString()));
                // Events left after the oversized one are discarded, not kept for the next flush.
                queuedEvents.clear();
                return;
            }
        }
        runScript(String.format(flushScript, adId, batch.toString()));
        queuedEvents.clear();
    }

    @UiThread
    final void enqueueEvent(String adid, JSONObject eventObject) {
        if ( closed ) {
            Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(34, 3401, '\0').intern() );
        }
        else {
            String event = eventObject.toString();
            if ( flushing.get() && webViewRef.get() != null ) {
                String script = String.format(decode(32, 3435, '\u4fe2').intern(),
                        adid, event);
                runScript(script);
            }
            else
                queuedEvents.add(event);
        }
    }

    /**
     * At 50 or more entries the oldest 25 are dropped first, so the list never exceeds 50: with 50
     * queued it becomes 25 and then 26.
     */
    private void addPendingScript(final String script) {
        if (pendingScripts.size() >= 50) {
            pendingScripts.subList(0, 25).clear();
        }
        pendingScripts.add(script);
        return;
    }

    @UiThread
    private void runScript(final String script) {
        if ( closed )
            Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(30, 3467, '\uc120').intern() );
        else if (webViewRef.get() != null) {
            Logger.logMessage(decode(16, 2192, '\0').intern(), this, script);
            if ( Build.VERSION.SDK_INT < 19)
                webViewRef.get().loadUrl(script);
            else
                webViewRef.get().evaluateJavascript(script, null);
        }
    }

    /**
     * Called from flush, the 30-second timeout and release, so it can run more than once per
     * bridge.
     */
    private void unregisterForegroundReceiver() {
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(32, 3497, '\0').intern());
        SessionManager.getInstance().unregisterBridge(this);
        LocalBroadcastManager.getInstance(MoatUtils.getContext()).unregisterReceiver(foregroundReceiver);
    }

    /**
     * Only unregisters the session from the session manager; removing it from trackedAds is left
     * to the caller.
     */
    private void releaseAd(AdSession adSession) {
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(25, 3529, '\0').intern());
        if ( adSession != null )
            SessionManager.getInstance().unregisterAd(adSession);
    }

    /**
     * closed is set first so that nothing run during cleanup reaches the WebView. Each tracked ad
     * is released, the map is emptied and the load receiver is unregistered. Called from detachAd,
     * the load handler, failures and finalize, so it can run repeatedly.
     */
    final void release() {
        Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(11, 3554, '\uee22').intern());

        closed = true;

        unregisterForegroundReceiver();

        for (final Iterator it = trackedAds.entrySet().iterator(); it.hasNext();) {
            final AdSession ad = (AdSession) ((Map.Entry) it.next()).getKey();
            releaseAd(ad);
        }
        trackedAds.clear();
        LocalBroadcastManager.getInstance(MoatUtils.getContext()).unregisterReceiver(loadReceiver);
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            super.finalize();
            Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(8, 3565, '\ubc04').intern());
            release();
        } catch (Exception e) {
            MoatException.handleException(e);
        }
    }

    // Handles the load broadcast: updates tracked ads, detaches the ones without a view
    // and releases the bridge when the WebView is gone or lost its page.
    private void handleLoadBroadcast() throws MoatException {
        try {
            if (StateManager.getInstance().state == StateManager.State.OFF) {
                return;
            }
            if (closed) {
                Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(35, 2829, '\u037a').intern());
                return;
            }
            if (webViewRef.get() == null || (loaded && webViewRef.get().getUrl() == null)) {
                final String tag = decode(16, 2192, '\0').intern();
                final StringBuilder message = new StringBuilder().append(decode(19, 2864, '\0').intern());
                final String detail = webViewRef.get() != null ? decode(17, 2883, '\u9ff2').intern() : "";
                Logger.log(3, tag, this, message.append(detail).append(decode(24, 2900, '\u95e9').intern()).toString());
                release();
                return;
            }

            // Marks the page as loaded, so a later null URL is treated as page loss.
            if (webViewRef.get().getUrl() != null) {
                loaded = true;
            }

            // A copy, since detachAd removes from the map.
            for (final Iterator it = new HashMap(trackedAds).entrySet().iterator(); it.hasNext(); ) {
                final AdSession ad = (AdSession) ((Map.Entry) it.next()).getKey();
                // An ad whose view is gone is detached unless it is persistent; a persistent one
                // falls through and is still processed.
                if (ad == null || ad.getView() == null) {
                    Logger.log(3, decode(16, 2192, '\0').intern(), this, decode(22, 2924, '\0').intern());
                    if (ad == null || !ad.persistent) {
                        detachAd(ad);
                        continue;
                    }
                }

                if (!ad.isTracking()) {
                    continue;
                }

                // Before flushing, the per-ad tracking script flush would run is sent here
                // instead.
                if (!flushing.get()) {
                    runScript(String.format(decode(67, 2443, '\u6997').intern(), ad.id));
                }

                final String meta = ad.getMetadata();
                // The metadata script goes straight to the WebView, with an empty callback on API
                // 19 and up.
                final String script = String.format(decode(65, 2946, '\uffd9').intern(), meta);
                if (Build.VERSION.SDK_INT >= 19) {
                    webViewRef.get().evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webViewRef.get().loadUrl(script);
                }
            }
        } catch (Exception e) {
            MoatException.handleException(e);
            release();
        }
    }

    private static int counter;
    private static char[] table;
    private static long xorKey;
    private static int counterBase;

    /**
     * Builds a string of count chars from the table starting at offset, XORing each with i *
     * xorKey and key. The counter assignments do not affect the result.
     */
    private static String decode(int count, int offset, char key) {
        char[] data = new char[count];
        for (int i = 0; i < count; ++i) {
            int next = counterBase + 93;
            counter = next % 128;
            data[i] = (char) (table[offset + i] ^ i * xorKey ^ key);
        }
        return new String(data);
    }

    /**
     * Sets the key and table read by decode; it is called from the static initializer so both
     * exist before any decode call.
     */
    private static void initTables() {
        xorKey = 6848706002599698025L;
        table = new char[]{};
    }
}
