/*
 * Plays IMA SDK video ads through the inherited file player, acting as the SDK's VideoAdPlayer and
 * as the listener for the loader, the manager and ad errors. requestAdBreak builds custom
 * parameters in a callback, fetches the ad response itself and hands it to the AdsLoader.
 * onAdsManagerLoaded then inits the manager, the LOADED event starts it, and the SDK drives
 * loadAd, playAd and the rest, which map onto the base player while registered callbacks hear of
 * each state change. When the SDK asks for content to resume, or reports an error, resumeContent
 * tears the manager down and either requests a pending ad break or hands the view back to the
 * content player at videoView.resumeIndex.
 */
package com.sellalia.common.media.video;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics.ComScoreTracker;
import com.sellalia.common.analytics.EasyTrackerWorker;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.network.ads.AdRequestParams;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.ixdenor.analytics.mobile.dfy.IMAMoatPlugin;
import com.ixdenor.analytics.mobile.dfy.IMATrackerManager;
import com.ixdenor.analytics.mobile.dfy.MoatFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImaVideoAdPlayer extends VideoFilePlayerBase implements AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener, AdsLoader.AdsLoadedListener, VideoAdPlayer {

    private static final String AD_ENV_QA = "qa";

    private final ImaSdkFactory imaSdkFactory;
    private final AdsLoader adsLoader;
    private final ViewGroup fakeUiContainer;
    private final ViewGroup playerFrame;
    private final IMATrackerManager moatTracker;
    private final boolean doubleVerify;
    /**
     * Callbacks the SDK registers through addCallback; each play, pause, detach, reload,
     * completion and error below is passed to all of them in list order.
     */
    private final List<VideoAdPlayerCallback> callbacks = new ArrayList<>(1);
    /**
     * Set in onAdsManagerLoaded and destroyed and cleared in resumeContent; onAdEvent dereferences
     * it on LOADED, so the manager must be loaded before that event arrives.
     */
    private AdsManager adsManager;
    /**
     * Raw body fetched from the ad tag URL in the params callback, passed to the request as its
     * ads response.
     */
    private String adsResponse;
    /**
     * Id of the ad carried by the most recent event, or null when that event has none.
     */
    private String adId;

    /**
     * Set per request; a bumper draws into the fake UI container and is never given to the custom
     * tracker.
     */
    boolean bumper;
    /**
     * Ad unit string resource to request once the current bumper ends; zero means content resumes
     * next.
     */
    private int pendingAdResId;

    public ImaVideoAdPlayer(@NonNull Activity activity, @NonNull VideoView videoView) {
        super(activity, videoView);
        playerFrame = (ViewGroup) videoView.findViewById(R.id.video_player_frame);
        fakeUiContainer = (ViewGroup) videoView.findViewById(R.id.fake_ui_container);

        imaSdkFactory = ImaSdkFactory.getInstance();
        adsLoader = imaSdkFactory.createAdsLoader(BaseApplication.getInstance());
        moatTracker = MoatFactory.create().createCustomTracker(
                new IMAMoatPlugin(activity.getString(R.string.moat_partner_code)));
        doubleVerify = !TextUtils.isEmpty(activity.getString(R.string.double_verify_api_key));

        // With both listeners on the loader, each requestAds call ends in onAdsManagerLoaded or
        // onAdError.
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }

    @Override
    @NonNull
    public final VideoProgressUpdate getAdProgress() {
        long duration = super.getDuration();
        // A duration of zero or less, as before the base player has a prepared source, reports
        // VIDEO_TIME_NOT_READY instead of a 0 of 0 update.
        return duration <= 0 ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : new VideoProgressUpdate(
                super.getCurrentPosition(), duration);
    }

    @Override
    public final void loadAd(String adTagUrl) {
        openSource(adTagUrl, false);
    }

    @Override
    public final void playAd() {
        play();
    }

    @Override
    public final void stopAd() {
        // Calls the base release directly, so no callback hears about the stop.
        super.release();
    }

    @Override
    public final void pauseAd() {
        pause();
    }

    @Override
    public final void resumeAd() {
        play();
    }

    @Override
    public final void addCallback(VideoAdPlayerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public final void removeCallback(VideoAdPlayerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public final void play() {
        // playAd and resumeAd both route here, so callbacks get onPlay for a start and a resume
        // alike.
        super.play();
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onPlay();
        }
    }

    @Override
    public final void pause() {
        super.pause();
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onPause();
        }
    }

    @Override
    public final void detachPlayer() {
        // Detaching is reported to callbacks as a pause.
        super.detachPlayer();
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onPause();
        }
    }

    @Override
    public final void reload() {
        // A reload is reported to callbacks as onResume.
        super.reload();
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onResume();
        }
    }

    /**
     * Ends the current break: destroys the manager, tells the loader the content is complete, then
     * either chains the pending break or restores content playback.
     */
    private void resumeContent() {
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        adsLoader.contentComplete();
        // Only a bumper request leaves a pending id, so after a bumper the regular break is
        // requested for the same media; requestAdBreak clears the id, so this chain runs once.
        if (pendingAdResId != 0) {
            requestAdBreak(false, pendingAdResId, mediaHolder);
        } else {
            if (state != 0) {
                super.release();
            }
            videoView.overlays.reset();
            ComScoreTracker.getInstance().onPlaybackStop(false);
            EasyTrackerWorker.setUxActive(false);
            // resumeIndex names the content player to return to and is reset to NO_INDEX after
            // use; media is reloaded only when that player has no position yet, so content paused
            // mid-way keeps its place.
            if (videoView.resumeIndex != VideoView.NO_INDEX) {
                VideoPlayback contentPlayer = videoView.selectPlayer(videoView.resumeIndex, false);
                contentPlayer.setControlsLocked(false);
                videoView.resumeIndex = VideoView.NO_INDEX;
                if (contentPlayer.getCurrentPosition() <= 0) {
                    contentPlayer.loadMedia(videoView.mediaHolder, true);
                }
            }
        }
    }

    /**
     * Example: requestAdBreak(true, X, m) requests the bumper unit and stores X; when the bumper's
     * CONTENT_RESUME_REQUESTED arrives, resumeContent calls requestAdBreak(false, X, m).
     */
    public final void requestAdBreak(final boolean bumper, @StringRes final int adResId, final MediaHolder media) {
        // No media, or a non-bumper call with no ad unit, skips the ad and goes straight to
        // resumeContent.
        if (media == null || !bumper && adResId == 0) {
            pendingAdResId = 0;
            resumeContent();
        } else {
            mediaHolder = media;
            this.bumper = bumper;
            pendingAdResId = bumper ? adResId : 0;
            AdRequestParams.ParamsCallback callback = new AdRequestParams.ParamsCallback() {
                // Marked to run on a worker thread, which is where the blocking fetch below
                // happens; the map comes from requestDynamicParams for this content.
                @WorkerThread
                @Override public final void onParams(Map<String, String> stringMap) {
                    AdsRequest request = imaSdkFactory.createAdsRequest();
                    AdDisplayContainer adDisplayContainer = imaSdkFactory.createAdDisplayContainer();
                    adDisplayContainer.setPlayer(ImaVideoAdPlayer.this);
                    adDisplayContainer.setAdContainer(bumper ? fakeUiContainer : playerFrame);
                    request.setAdDisplayContainer(adDisplayContainer);

                    // The QA debug preference adds env=qa to the custom parameters.
                    if (DebugPreferenceFragment.BooleanPreference.QA_ADS.get()) {
                        stringMap.put("env", AD_ENV_QA);
                    }
                    // Parameters are joined as k=v pairs separated by & and then URL-encoded as a
                    // whole, so they travel as the single cust_params value; a=1&b=2 becomes
                    // a%3D1%26b%3D2.
                    String s = Utils.joinEntries(stringMap, "&", "=");
                    try {
                        s = URLEncoder.encode(s, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // On an encoding exception the joined string is used unencoded.
                        Logger.error(logTag, "Unable to encode url: " + s);
                    }
                    Resources appRes = BaseApplication.getAppResources();
                    // The tag template gets the ad unit (the bumper unit when bumper is set), the
                    // content id and the current time in whole seconds.
                    String url = appRes.getString(R.string.ad_tag_url,
                            appRes.getString(bumper ? R.string.ad_unit_bumper : adResId),
                            Integer.toString(media.getContentId()),
                            Long.toString(Utils.getCurrentDate().getTime() / 1000));
                    url += "&cust_params=" + s;
                    // ad_rule=1 is appended only for non-bumper requests in playlist mode.
                    if (!bumper && media.playlistMode) {
                        url += "&ad_rule=1"; // playlist mode
                    }
                    adsResponse = Utils.fetchUrl(url);
                    request.setAdsResponse(adsResponse);
                    adsLoader.requestAds(request);
                    Logger.info(logTag, "Video ad tag URL: " + url);
                }
            };
            AdRequestParams.requestDynamicParams(new HashMap<String, String>(), media.content, callback);
        }
    }

    @Override
    public final void onAdsManagerLoaded(@NonNull AdsManagerLoadedEvent event) {
        // The manager gets this object as error and event listener before init, so its LOADED
        // event reaches onAdEvent, which starts it.
        adsManager = event.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();
        // Tracking is attached only to non-bumper ads and only when the app feature flag is on.
        if (!bumper && AppFeatures.instance.moatEnabled) {
            moatTracker.onNewAdsManager(adsManager, playerFrame);
        }
    }

    @Override
    public final void onAdEvent(@NonNull AdEvent event) {
        AdEvent.AdEventType adEventType = event.getType();
        Ad ad = event.getAd();
        adId = ad != null ? ad.getAdId() : null;
        Logger.debug(logTag, "Event: " + adEventType + " AdID is: " + adId);

        switch (adEventType) {
            case LOADED:
                adsManager.start();
                break;
            case CONTENT_RESUME_REQUESTED:
                resumeContent();
                break;
            case SKIPPED:
                // A skip calls the base onCompletion directly, bypassing the override below, so
                // callbacks get no onEnded for skipped ads.
                super.onCompletion(player);
                break;
            default:
                break;
        }
    }

    /**
     * The end of the ad file is reported to every callback as onEnded.
     */
    @Override
    public final void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onEnded();
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error(logTag, "Video ad error (MediaPlayer): " + what + " (" + extra + ")");
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onError();
        }
        // Returning true marks the MediaPlayer error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    protected final void onFailure(String url, int what, int extra) {
        Logger.error(logTag, "Video ad error (VideoFilePlayerBase): " + url);
        for (VideoAdPlayerCallback callback : callbacks) {
            callback.onError();
        }
    }

    @Override
    public final void onAdError(@NonNull AdErrorEvent event) {
        Logger.error(logTag, "Video ad error (DFP SDK): " + event.getError().getMessage());
        // Any SDK error, from the loader or the manager, ends the break the same way as
        // CONTENT_RESUME_REQUESTED, with resumeContent handed to Utils.post as a Runnable.
        Utils.post(new Runnable() {
            @Override public final void run() {
                resumeContent();
            }
        });
    }
}
