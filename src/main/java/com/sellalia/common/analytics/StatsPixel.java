/*
 * Builds and sends stats tracking pixels as HTTP GET requests on a small shared OkHttp client.
 * Callers fill a Builder, whose PixelParams are read once by send. send checks required values,
 * lets the optional StatsCallback register a content request and return an id, builds a query URL
 * whose fields depend on the PixelType, and enqueues the request. After a successful response with
 * a known user id, the listener is told about the sent pixel and the caller's ResumeState is
 * advanced, which makes the next send with that state report a resume of 0. getPollInterval gives
 * a polling period that grows with session length.
 */
package com.sellalia.common.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StatsPixel {

    final static Class<?> TAG = StatsPixel.class;

    /**
     * All pixel requests share this client: at most four run at once on a four-thread pool, and at
     * most five idle connections are kept, each for one second.
     */
    private static final OkHttpClient httpClient;
    static {

        final ExecutorService executorService = Executors.newFixedThreadPool(4);

        final Dispatcher dispatcher = new Dispatcher(executorService);

        // With the limit equal to the pool size, extra calls wait in the dispatcher's queue until
        // a running one finishes.
        dispatcher.setMaxRequests(4);

        httpClient = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
                .build();
    } // end static block

    /**
     * A single static callback; setListener ignores null, so once a listener is set it can be
     * replaced but not cleared.
     */
    static StatsCallback listener;

    public interface StatsCallback {

        /**
         * Returns an id for the content request, which send passes back through onPixelSent
         * together with the user id after a successful response; send passes 0 for a missing
         * comment count and -1 for a missing position.
         */
        long sendContentPixel(@NonNull final Content content, final int siteId, @Nullable final Integer commentCount,
                             @Nullable final Integer position);

        void onPixelSent(final long contentRequestId, final long userId);
    } // end StatsCallback

    /**
     * Shared between successive sends for one item: resumePosition is sent as the resume value,
     * successCount counts successful sends that had a user and a positive resume, and once the
     * count reaches threshold (1) the next send resets resumePosition to 0.
     */
    public final static class ResumeState {
        public int resumePosition;
        public final int threshold;
        public int successCount;

        public ResumeState() {
            threshold = 1;
        }
    } // end ResumeState

    public enum PixelType {
        VIDEO, AUDIO, ARTICLE, PLAYLIST, GALLERY, SESSION, SUBSCRIPTION, SUBSCRIPTION_FUNNEL, LOGIN
    } // end PixelType

    /**
     * Only Builder can create these, because the constructor is private; the public fields are set
     * directly through Builder.params, since Builder has no setters for them.
     */
    public final static class PixelParams {
        boolean hasContent;
        int siteId;
        int contentId;
        boolean contentIdRequired;
        int relatedCount;
        Content.Type contentType;
        String contentName;
        Integer commentCount;
        Integer position;
        boolean includeViewport;
        boolean livestream;
        String eventName;
        PixelType pixelType;
        boolean useLoginSession;

        public int funnelStage;
        public String funnelStep;
        public String utmSource;
        public String sessionId;
        /**
         * userId and contentRequestId are filled in by send, not by callers.
         */
        long userId;

        long contentRequestId;

        public ResumeState resumeState;
        public String adnxsUid;
        public String eventValue;

        private PixelParams() {}
    } // end PixelParams

    public final static class Builder {
        public final PixelParams params = new PixelParams();

        @NonNull
        public final Builder setHasContent(final boolean hasContent) {
            params.hasContent = hasContent;

            return this;
        }

        @NonNull
        public final Builder setSiteId(final int siteId) {
            params.siteId = siteId;

            return this;
        }

        @NonNull
        public final Builder setContentId(final int contentId) {
            params.contentId = contentId;

            return this;
        }

        /**
         * Makes send drop the pixel when contentId is 0 or negative.
         */
        @NonNull
        public final Builder setContentIdRequired() {
            params.contentIdRequired = true;
            return this;
        }

        @NonNull
        public final Builder setRelatedCount(final int relatedCount) {
            params.relatedCount = relatedCount;

            return this;
        }

        @NonNull
        public final Builder setContentType(final Content.Type contentType) {
            params.contentType = contentType;

            return this;
        }

        @NonNull
        public final Builder setContentName(@Nullable final String contentName) {
            params.contentName = contentName;

            return this;
        }

        @NonNull
        public final Builder setCommentCount(@Nullable final Integer commentCount) {
            params.commentCount = commentCount;

            return this;
        }

        @NonNull
        public final Builder setPosition(@Nullable final Integer position) {
            params.position = position;

            return this;
        }

        /**
         * Adds device id and user agent parameters to every pixel type except SUBSCRIPTION_FUNNEL,
         * whose case ignores them.
         */
        @NonNull
        public final Builder setIncludeViewport() {
            params.includeViewport = true;
            return this;
        }

        @NonNull
        public final Builder setLivestream(final boolean isLivestream) {
            params.livestream = isLivestream;
            return this;
        }

        @NonNull
        public final Builder setEventName(final String eventName) {
            params.eventName = eventName;
            return this;
        }

        @NonNull
        public final Builder setPixelType(final PixelType pixelType) {
            params.pixelType = pixelType;
            return this;
        }

        /**
         * Makes send look up the account id even without content; otherwise only content pixels
         * carry a user id.
         */
        @NonNull
        public final Builder setLoginRequired() {
            params.useLoginSession = true;

            return this;
        }

        public final void send() {
            if (params.resumeState != null) {
                // This runs before the URL is built, so a state that already has a counted success
                // sends resume 0 this time; for example, resumePosition 120 with successCount 1
                // gives resume=0.
                if (params.resumeState.successCount >= params.resumeState.threshold) {
                    params.resumeState.resumePosition = 0;
                } // end if
            } // end if

            // Content pixels without a type or a name are dropped silently, before the listener or
            // the login lookup runs.
            if (params.hasContent && (params.contentType == null || params.contentName == null)) {
                return;
            } // end if

            final Content stubContent;
            if (params.hasContent) {
                stubContent = new Content();
                stubContent.id = params.contentId;
                stubContent.type = params.contentType;
                stubContent.title = params.contentName;
            } else {
                stubContent = null;
            } // end if / else
            // The listener sees only content pixels; without a listener the request id is 0.
            final long contentRequestId = params.hasContent && listener != null && stubContent != null ? listener.sendContentPixel(stubContent, params.siteId, params.commentCount == null ? 0 : params.commentCount, params.position == null ? -1 : params.position) : 0;
            final long userId = params.hasContent || params.useLoginSession ? LoginSession.getAccountId() : 0;

            params.contentRequestId = contentRequestId;
            params.userId = userId;

            // Values are copied into finals because the response callback reads them later on a
            // client thread; the resume state is kept by reference so the callback can update the
            // caller's object.
            final ResumeState resumeState = params.resumeState;
            final int contentId = params.contentId;
            final boolean contentIdRequired = params.contentIdRequired;
            int siteId = params.siteId;
            final int relatedCount = params.relatedCount;
            final Integer commentCount = params.commentCount;
            final Integer position = params.position;
            final boolean hasContent = params.hasContent;
            final long sentUserId = params.userId;
            final long sentContentRequestId = params.contentRequestId;
            final String adnxsUid = params.adnxsUid;
            final boolean livestream = params.livestream;
            final PixelType pixelType = params.pixelType;
            final String utmSource = params.utmSource;
            final String eventName = params.eventName;
            final String eventValue = params.eventValue;
            final String funnelStep = params.funnelStep;
            final int funnelStage = params.funnelStage;

            // Unlike the site id below, a missing content id is fatal only when
            // setContentIdRequired was called; otherwise the pixel is sent with c=0.
            if (contentId <= 0 && contentIdRequired) {
                Logger.error(TAG, "Stats Pixel not sent. Missing or invalid content ID: " + contentId);

                return;

            } // end if

            // A missing site id is logged, but the pixel still goes out with PageBuilder's site
            // id.
            if (siteId <= 0) {
                Logger.error(TAG, "Stats pixel not sent. Missing site ID for content ID: " + contentId);

                siteId = PageBuilder.getSiteId();
            } // end if

            final Context context = BaseApplication.getInstance();
            final String type = context.getString(R.string.view_tracking_app_type);
            final String viewportParams;

            if (params.includeViewport) {
                viewportParams = "&v=" + Utils.getDeviceId(context)
                        + "&se=" + Utils.getUserAgent();
            } else {
                viewportParams = null;
            } // end if / else

            final StringBuilder result;
            long duration = 0;

            // Each case starts from its own API URL resource and appends its first parameter
            // without a leading & and the rest with one.
            switch (pixelType) {
                case PLAYLIST:
                case ARTICLE:
                case GALLERY:
                case VIDEO:
                case AUDIO: {
                    result = new StringBuilder(Utils.getApiUrl(R.string.api_stats_pixel));
                    if (resumeState != null) {
                        duration = resumeState.resumePosition;
                    } // end if
                    // A new value from 0 to Integer.MAX_VALUE - 1 on every send, added as the enc
                    // parameter.
                    final int length = (int) (Math.random() * Integer.MAX_VALUE);

                    result.append("t=").append(type)
                          .append("&enc=").append(length)
                          .append("&c=").append(contentId);

                    result.append("&s=").append(siteId);
                    // resume is always present for these types; it is 0 when there is no
                    // ResumeState or after a reset.
                    result.append("&resume=").append(duration);

                    if (!Utils.isBlankOrNull(viewportParams)) {
                        result.append(viewportParams);
                    } // end if

                    if (livestream) {
                        result.append("&livestream=1");
                    } // end if

                    if (relatedCount > 0) {
                        result.append("&rc=").append(relatedCount);
                    } // end if

                    if (commentCount != null && commentCount > 0) {
                        result.append("&cc=").append(commentCount);
                    } // end if

                    // Only non-negative positions are sent, so 0 is included and a missing
                    // position is not.
                    if (position != null && position >= 0) {
                        result.append("&pos=").append(position);
                    } // end if

                    if (hasContent) {
                        result.append("&event=vw");
                    } // end if

                    if (sentUserId != 0) {
                        result.append("&u=").append(sentUserId);
                    } // end if
                    break;

                } // end block / case

                case SESSION: {

                    result = new StringBuilder(Utils.getApiUrl(R.string.api_session_stats_pixel));
                    result.append("id=").append(params.sessionId);

                    if (!Utils.isBlankOrNull(adnxsUid)) {
                        result.append("&adnxs_uid=").append(adnxsUid);
                    } // end if

                    if (!Utils.isBlankOrNull(viewportParams)) {
                        result.append(viewportParams);
                    } // end if

                    // Only positive user ids are added here, unlike the != 0 test used for content
                    // pixels.
                    if (sentUserId > 0) {
                        result.append("&u=").append(sentUserId);
                    } // end if

                    result.append("&t=").append(type);
                    result.append("&s=").append(siteId);
                    break;

                } // end block / case

                case SUBSCRIPTION: {

                    result = new StringBuilder(Utils.getApiUrl(R.string.api_subscription_stats_pixel));
                    result.append("utm=").append(utmSource);
                    result.append("&t=").append(type);
                    result.append("&s=").append(siteId);

                    if (!Utils.isBlankOrNull(viewportParams)) {
                        result.append(viewportParams);
                    } // end if

                    if (!Utils.isBlankOrNull(eventName)) {
                        result.append("&e=").append(eventName);
                    } // end if

                    if (!Utils.isBlankOrNull(eventValue)) {
                        result.append("&ev=").append(eventValue);
                    } // end if

                    break;

                } // end block / case
                case SUBSCRIPTION_FUNNEL: {

                    result = new StringBuilder(Utils.getApiUrl(R.string.api_subscription_funnel_stats_pixel));
                    // The funnel pixel carries only step and stage, with no site, type, viewport
                    // or user parameters.
                    result.append("add=").append(funnelStep);
                    result.append("&t=").append(funnelStage);

                    break;

                } // end block / case
                case LOGIN: {

                    result = new StringBuilder(Utils.getApiUrl(R.string.api_stats_pixel));

                    result.append("t=").append(type);
                    result.append("&s=").append(siteId);

                    if (!Utils.isBlankOrNull(viewportParams)) {
                        result.append(viewportParams);
                    } // end if

                    if (!Utils.isBlankOrNull(eventName)) {
                        result.append("&event=").append(eventName);
                    } // end if

                    // LOGIN always carries u, even as 0 when no account id is known.
                    result.append("&u=").append(sentUserId);

                    break;

                } // end block / case
                default:
                    result = null;
            } // end switch

            final String url = result.toString();

            Logger.debug(TAG, "Stats Pixel URL: " + url);

            try {
                // Building the request can throw for a URL it cannot parse; the catch below logs
                // the error and drops the pixel.
                final Request request = new Request.Builder().url(url).build();

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public final void onFailure(final Call call, final IOException e) {
                        Logger.warn(TAG, "Stats Pixel request failed: ", e);
                    } // end onFailure

                    @Override
                    public final void onResponse(final Call call, final Response response) throws IOException {
                        try {
                        // Non-success responses are only logged; neither the listener nor the
                        // resume state changes.
                        if (response.isSuccessful()) {

                            Logger.info(TAG, "Stats Pixel request was successful: " + url);

                            // Anonymous pixels (user id 0) never advance the resume state, so that
                            // state keeps sending its resume position.
                            if (sentUserId != 0) {
                                if (listener != null) {
                                    listener.onPixelSent(sentContentRequestId, sentUserId);
                                } // end if

                                if (resumeState != null && resumeState.resumePosition > 0) {
                                    resumeState.successCount++;
                                } // end if
                            } // end if

                        } else {

                            Logger.warn(TAG, "Stats Pixel request failed: " + response.code());

                        } // end if / else
                        } finally {
                            // Closing the response in finally releases the connection back to the
                            // pool whichever branch ran.
                            response.close();
                        } // end try / finally

                    } // end onResponse

                });

            } catch (Exception error) {
                Logger.warn(TAG, "request error for: " + url, error);
            } // end try / catch
        } // end send
    } // end Builder

    /**
     * Equal to the longest interval returned by getPollInterval.
     */
    public static long getDefaultPollInterval() {
        return 30000;
    } // end getDefaultPollInterval

    /**
     * Gives shorter intervals early in a session, with inclusive bounds: up to 300,000 gives
     * 5,000, up to 1,800,000 gives 15,000, and anything longer gives 30,000; for example, 600,000
     * elapsed returns 15,000.
     */
    public static long getPollInterval(final long sessionElapsed) {
        if (sessionElapsed <= 300000) {
            return 5000;
        } else if (sessionElapsed <= 1800000) {
            return 15000;
        } else {
            return 30000;
        } // end if / else if / else
    } // end getPollInterval

    public static void setListener(StatsCallback listener) {

        if (listener != null) {
            StatsPixel.listener = listener;
        } // end if

    } // end setListener

} // end StatsPixel
