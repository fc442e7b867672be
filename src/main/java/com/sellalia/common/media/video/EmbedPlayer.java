/*
 * Plays web video embeds inside a VideoView by hosting a WebView in the view's player frame and
 * loading either a YouTube embed URL or page, or the content's own embed HTML. loadMedia stores
 * the media, resets the cached size, sends a stats pixel, installs the WebView clients and
 * branches on the media's play type. For non-YouTube embeds with a known source it hands off to
 * loadEmbed, which runs later through post and sizes the WebView and the VideoView from the view's
 * current width and height. The media field set by loadMedia is read again by loadEmbed, restart
 * and showControls. Most other VideoPlayback methods do nothing or return fixed values, while
 * pause, detachPlayer and reload map onto the WebView's pause and resume calls.
 */
package com.sellalia.common.media.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sellalia.common.R;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link VideoPlayback} implementation that displays embedded media via
 * {@link EmbedSource}
 */

public final class EmbedPlayer implements VideoPlayback {

    // Views
    final VideoView videoView;
    /**
     * Either reused from the player frame or created by the constructor; every load in this class
     * goes into this one WebView.
     */
    final WebView webView;

    /**
     * Passed to Logger as the tag for warnings, errors and debug messages.
     */
    private final Class<?> logTag = getClass();

    /**
     * Each constant pairs a display label with a base URL, and loadEmbed passes that URL to
     * loadDataWithBaseURL so relative URLs in the embed HTML resolve against that site.
     */
    public enum EmbedSource {

        FACEBOOK("Facebook", "https://www.facebook.com"),
        TWITTER( "Twitter",  "https://twitter.com"),
        VINE(    "Vine",     "https://vine.co/"),
        INSTAGRAM("Instagram", "https://www.instagram.com"),
        VIMEO(   "Vimeo",    "https://vimeo.com");

        public final String label;
        public final String baseUrl;

        EmbedSource(final String label, final String baseUrl) {
            this.label = label;
            this.baseUrl = baseUrl;
        }

    }

    /**
     * Fixed at construction; it picks the tablet or phone YouTube page below API 19 and decides
     * whether the landscape-only fullscreen flag is changed.
     */
    final private boolean isTablet;
    private final FrameLayout videoFrame;

    // Media to be played
    MediaHolder media;

    // Used to compute aspect for sizing embedded videos
    private int nativeWidth;
    /**
     * Native iframe size parsed from the embed, where zero means unknown; loadMedia resets both to
     * zero so each new media is parsed again, and computeEmbedSize keeps reusing them until then.
     */
    private int nativeHeight;

    // Pattern search/replace for the iframe size attributes
    private Pattern widthPattern;
    /**
     * Compiled on first use by getWidthPattern and getHeightPattern and then reused.
     */
    private Pattern heightPattern;

    /**
     * If the frame's first child is a WebView it is reused, so players built on the same VideoView
     * share one WebView; otherwise every child is removed and a new full-size, centered WebView is
     * added.
     */
    public EmbedPlayer(@NonNull Activity activity, @NonNull VideoView videoView) {

        this.videoView = videoView;

        // Work with embedded video view
        videoFrame = (FrameLayout) videoView.findViewById(R.id.video_player_frame);
        WebView webView = null;
        if (videoFrame.getChildCount() > 0) {
            final View childView = videoFrame.getChildAt(0);
            if (childView instanceof WebView) {
                webView = (WebView) childView;
            }
            else {
                videoFrame.removeAllViews();
            }
        }

        // Create WebView for embed
        if (webView == null) {
            webView = new WebView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            videoFrame.addView(webView, params);
        }
        this.webView = webView;

        // Read once here, so a configuration change after construction does not update it.
        isTablet = Utils.getDisplayType(activity.getResources().getConfiguration()) == Utils.DisplayType.TABLET;

    }

    /**
     * Turns on JavaScript, the app cache and DOM storage on the given WebView and returns its
     * settings; loadMedia calls it before every load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static WebSettings configureSettings(@NonNull WebView wv) {
        final WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAppCacheEnabled(true);
        ws.setDomStorageEnabled(true);
        // Plugin state is only set on releases before API 18.
        if (Build.VERSION.SDK_INT < 18) {
            ws.setPluginState(WebSettings.PluginState.ON);
        }
        return ws;
    }

    @Override
    public void loadMedia (@NonNull MediaHolder media, final boolean autoPlay) {

        this.media = media;

        // Passing true also deletes the disk cache, not just the in-memory one.
        webView.clearCache(true);
        configureSettings(webView);

        videoFrame.setVisibility(View.VISIBLE);

        // Zero marks the native size as unknown, so computeEmbedSize parses the new embed instead
        // of reusing the previous media's size.
        nativeWidth = 0;
        nativeHeight = 0;

        // Record video load.
        new StatsPixel.Builder()
                .setHasContent(true)
                .setSiteId(media.content.siteId)
                .setContentId(media.getContentId()).setContentIdRequired()
                .setRelatedCount(media.content.locked ? media.content.id : 0)
                .setContentType(Content.Type.VIDEO)
                .setContentName(media.content.title)
                .setCommentCount((Integer) null)
                .setPosition(0)
                .setLivestream(media.isPreview())
                .setIncludeViewport()
                .setPixelType(StatsPixel.PixelType.VIDEO)
                .send();

        // Handle executing crossdomain links within the embed
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // Allow embedded links to load within the WebView
            }
        });

        // When the page asks for fullscreen, its view is added to videoView and the WebView is
        // hidden; hiding reverses that. customView ignores a second show while one is shown and a
        // hide when none is.
        webView.setWebChromeClient(new WebChromeClient() {

            private View customView;

            @Override
            public void onShowCustomView(@NonNull View view, CustomViewCallback callback) {
                if (customView == null) {
                    customView = view;
                    videoView.addView(view);
                    webView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onHideCustomView() {
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    videoView.removeView(customView);
                    customView = null;
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only a full load notifies the overlays that the embed has finished loading.
                if (newProgress == 100) {
                    videoView.overlays.onEmbedLoaded();
                }
            }

        });

        // YOUTUBE_EMBED and NON_YOUTUBE_EMBED load content; any other play type only logs an error
        // and leaves the WebView as it is.
        final MediaHolder.MediaPlayType playType = media.playType;
        if (playType == MediaHolder.MediaPlayType.YOUTUBE_EMBED) {

            // On phones, the YouTube embed is only fullscreened in landscape.
            if (!isTablet) {
                videoView.setLandscapeOnlyFullscreen(true);
            }

            Utils.setLayoutSize(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // With overview mode off the page is laid out at the WebView's own width instead of
            // being zoomed out to fit a wide viewport.
            setOverviewMode(false);

            // Load YouTube embed code.
            String url;
            final String embedId = media.content.embedId;
            String data;
            if (isTablet) {
                // From API 19 the embed URL is loaded directly; earlier releases load an HTML page
                // that wraps the same URL in a full-size iframe.
                if (Build.VERSION.SDK_INT >= 19) {
                    url = "http://www.youtube.com/embed/" + embedId + "?fs=0&autoplay=1&rel=0";
                    webView.loadUrl(url);
                }
                else {
                    // The tablet page differs from the phone page only in the iframe's query
                    // string, the missing viewport meta tag and the missing black background.
                    data = "<!DOCTYPE HTML> "
                            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" > "
                            + "<head></head> "
                            + "<body style=\"margin:0 0 0 0; padding:0 0 0 0;\"> "
                            + "<iframe"
                            + " style=\"border: 0; width: 100%; height: 100%; padding:0px; margin:0px\""
                            + " id=\"ytplayer\""
                            + " type=\"text/html\""
                            + " src=\"http://www.youtube.com/embed/" + embedId + "?fs=1&autoplay=1&rel=0\""
                            + " frameborder=\"0\""
                            + " allowfullscreen> "
                            + "</iframe> "
                            + "</body> "
                            + "</html>";
                    // loadData has no base URL, so the page relies only on the absolute iframe
                    // URL.
                    webView.loadData (data, "text/html", "UTF-8");
                }
            }
            else {
                if (Build.VERSION.SDK_INT >= 19) {
                    url = "http://www.youtube.com/embed/" + embedId + "?fs=0&autoplay=1&rel=0";
                    webView.loadUrl(url);
                }
                else {
                    data = "<!DOCTYPE HTML> "
                            + "<html xmlns=\"http://www.w3.org/1999/xhtml\" > "
                            + "<head></head> "
                            + " <meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /> "
                            + "<body style=\"margin:0 0 0 0; padding:0 0 0 0;\"  bgcolor=\"#000000\"> "
                            + "<iframe"
                            + " class=\"youtube-player\""
                            + " style=\"border: 0; width: 100%; height: 100%; padding:0px; margin:0px\""
                            + " id=\"ytplayer\""
                            + " type=\"text/html\""
                            + " src=\"http://www.youtube.com/embed/" + embedId + "?fs=0&autoplay=1&rel=0\""
                            + " frameborder=\"0\""
                            + " allowfullscreen> "
                            + "</iframe> "
                            + "</body> "
                            + "</html>";
                    webView.loadData (data, "text/html", "UTF-8");
                }
            }

        }

        else if (playType == MediaHolder.MediaPlayType.NON_YOUTUBE_EMBED) {

            // Phones get landscape-only fullscreen turned off, which also undoes the setting a
            // previous YouTube load may have left on.
            if (!isTablet) {
                videoView.setLandscapeOnlyFullscreen(false);
            }

            // Load non-YouTube embed code.
            if (media.embedSource != null) {
                // Passing true makes loadEmbed load the HTML even when it has no iframe.
                loadEmbed (true);
            }
            else {
                // Without a known source there is no base URL or sizing, so the raw embed HTML is
                // loaded at whatever size the WebView already has.
                if (Logger.debug) Logger.warn(logTag, "Embed source unknown. Video may not load correctly: " + media.content.embedVideoCode);
                String embedCode = media.content.embedVideoCode;
                webView.loadData(embedCode, "text/html", "UTF-8");
            }

        }

        else {
            Logger.error(logTag, "Unable to play media. Unrecognized MediaPlayType");
        }

    }

    /**
     * The work is posted to videoView's queue, and the page size is read only when it runs. Embeds
     * with an iframe are always loaded; other embeds are loaded only when autoPlay is true, so
     * showControls(false) just resizes the current page. Both callers check that media.embedSource
     * is non-null, which the switch below depends on.
     */
    private void loadEmbed(final boolean autoPlay) {
        videoView.post(new Runnable() {
                    @Override
                    public void run() {

                        final EmbedSource embedSource = media.embedSource;
                        String embed = media.content.embedVideoCode;
                        boolean loadRequired = autoPlay;

                        int pageWidth = videoView.getWidth();
                        int pageHeight = videoView.getHeight();

                        int frameWidth;
                        int frameHeight;

                        // Lowercasing makes the check case-insensitive, which matches the (?i)
                        // patterns used for the rewrite.
                        if (embed.toLowerCase().contains("<iframe")) {

                            // For a 640x360 iframe on a 1080x1920 page the result is 1080x607; the
                            // width and height attributes are then rewritten to width="1080" and
                            // height="607".
                            Point sz = computeEmbedSize(embed, pageWidth, pageHeight);
                            if (sz != null) {
                                // Replace the iframe's size attributes with the computed size.
                                String attributes = extractIframeAttributes(embed);
                                if (!TextUtils.isEmpty(attributes)) {
                                    // The patterns consume the leading space, so each replacement
                                    // puts the space back, and only the first width and first
                                    // height attribute are changed.
                                    String widthReplaced = getWidthPattern().matcher(attributes).replaceFirst(" width=\"" + sz.x + "\"");
                                    attributes = getHeightPattern().matcher(widthReplaced).replaceFirst(" height=\"" + sz.y + "\"");
                                }
                                // The (?i) match covers "<iframe" up to, but not including, the
                                // first '>', so the tag's closing bracket and the rest of the
                                // embed stay intact.
                                embed = embed.replaceFirst("(?i)<iframe[^>]*", "<iframe" + attributes);
                                frameWidth = sz.x;
                                frameHeight = sz.y;
                            }
                            else {
                                // With no usable native size the iframe markup is left alone and
                                // the frame fills the page.
                                frameWidth = pageWidth;
                                frameHeight = pageHeight;
                            }

                            loadRequired = true;

                        }
                        else {

                            // Embeds without an iframe are sized per source: INSTAGRAM gets a
                            // square on the shorter side, for example 1080x1080 on a 1080x1920
                            // page, and every other source fills the page.
                            switch (embedSource) {
                                case VINE: {
                                    frameWidth = pageWidth;
                                    frameHeight = pageHeight;
                                    break;
                                }
                                case INSTAGRAM: {
                                    frameWidth =  Math.min(pageWidth, pageHeight);
                                    frameHeight = frameWidth;
                                    break;
                                }
                                default: {
                                    frameWidth =  pageWidth;
                                    frameHeight = pageHeight;
                                    break;
                                }
                            }

                        }

                        // Allow zooming out for all sources except Vine.
                        setOverviewMode(embedSource != EmbedSource.VINE);

                        // The WebView and the VideoView get the same size, so the player area
                        // matches the frame chosen above.
                        Utils.setLayoutSize(webView, frameWidth, frameHeight);
                        videoView.setPlayerSize(frameWidth, frameHeight);

                        // Load the embed HTML into frame.
                        if (loadRequired) {
                            // Using the source's base URL lets relative URLs in the embed HTML
                            // resolve against that site.
                            webView.loadDataWithBaseURL(embedSource.baseUrl, embed, "text/html", "UTF-8", null);
                        }

                    }
                }
        );
    }

    /**
     * Fits the native aspect ratio inside the page. A 640x480 iframe on a 1920x1080 page has ratio
     * 1.33 below 1.78, so the height wins and the result is 1440x1080. It returns null when either
     * native dimension is still not positive after parsing.
     */
    @Nullable
    final Point computeEmbedSize(@NonNull String embed, int pageWidth, int pageHeight) {
        Point sz = null;

        int frameWidth;
        int frameHeight;

        if (nativeWidth <= 0 || nativeHeight <= 0) {
            // Parse out the width and height from the embed. Need this to determine sizing of embed.

            final String iframeAttributes = extractIframeAttributes(embed);

            // loadEmbed only calls this for embeds containing "<iframe", so the attribute string
            // is non-null here.
            final Matcher widthMatcher  = getWidthPattern().matcher(iframeAttributes);
            final Matcher heightMatcher = getHeightPattern().matcher(iframeAttributes);
            try {
                if (widthMatcher.find()) {
                    // The patterns stop at a space or '>' and the quotes are stripped, so
                    // width="640" and width=640 both give 640; a value such as "100%" throws, is
                    // logged, and leaves the dimension at zero.
                    nativeWidth = Integer.parseInt(iframeAttributes.substring(widthMatcher.start() + 7, widthMatcher.end()).replaceAll("\"", "")); // " width=".length()
                }
                if (heightMatcher.find()) {
                    nativeHeight = Integer.parseInt(iframeAttributes.substring(heightMatcher.start() + 8, heightMatcher.end()).replaceAll("\"", "")); // " height=".length()
                }
            } catch (NumberFormatException nfe) {
                Logger.debug(logTag, "Error parsing non-YouTube embed native size " + nfe.getMessage());
            }
        }

        // If only one dimension parsed, no size is returned and the next call tries to parse
        // again.
        if (nativeWidth > 0 && nativeHeight > 0) {
            float aspectRatio = (float) nativeWidth / nativeHeight;
            float pageRatio = (float) pageWidth / pageHeight;

            if (aspectRatio > pageRatio) {
                frameWidth = pageWidth;
                frameHeight = (int) (frameWidth / aspectRatio);
            }
            else {
                frameHeight = pageHeight;
                frameWidth = (int) (frameHeight * aspectRatio);
            }

            sz = new Point(frameWidth, frameHeight);
        }
        return sz;
    }

    /**
     * Both settings are switched together: on lays the page out on a wide viewport and zooms out
     * to fit it, off lays it out at the WebView's own width.
     */
    final void setOverviewMode(final boolean on) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(on);
        webSettings.setUseWideViewPort(on);
    }

    @Nullable
    static String extractIframeAttributes(@NonNull String embed) {
        final String start = "<iframe";
        // The search ignores case. It returns the text between "<iframe" and the first '>',
        // or to the end of the string if the tag is unclosed, and null if there is no iframe. For
        // `<iframe src="x" width="640">` it returns ` src="x" width="640"`, with the leading space
        // the size patterns rely on.
        final Matcher startMatcher = Pattern.compile(start, Pattern.CASE_INSENSITIVE).matcher(embed);
        int startIdx = startMatcher.find() ? startMatcher.start() : -1;
        if (startIdx >= 0) {
            final int from = startIdx + start.length();
            final String end = ">";
            int endIdx = embed.indexOf(end, from);
            if (endIdx < 0) {
                endIdx = embed.length();
            }
            return embed.substring(from, endIdx);
        }

        return null;
    }

    /**
     * The leading space in the pattern keeps attributes such as data-width= from matching, and the
     * value runs to the next space or '>'.
     */
    final Pattern getWidthPattern() {
        if (widthPattern == null) {
            widthPattern = Pattern.compile("(?i) width=[^ >]*");
        }
        return widthPattern;
    }

    final Pattern getHeightPattern() {
        if (heightPattern == null) {
            heightPattern = Pattern.compile("(?i) height=[^ >]*");
        }
        return heightPattern;
    }

    /*
     * Interface methods
     */

    @Override
    public boolean supportsSeek() {
        // Seeking is not supported, which is consistent with seekTo ignoring its argument.
        return false;
    }

    @Override
    public void setFullscreenEnabled(final boolean enabled) {
    }

    @Override
    public void setSurfaceHidden(final boolean hidden) {
    }

    @Override
    public void reload() {
        // Resumes the WebView that pause and detachPlayer paused, without reloading the page.
        webView.onResume();
    }

    @Override
    public void detachPlayer() {
        webView.onPause();
    }

    @Override
    public void pause() {
        webView.onPause();
    }

    @Override
    public void setHasNext(final boolean hasNext) {
    }

    @Override
    public void seekTo(final long millis) {
    }

    @Override
    public boolean setPlaybackSpeed(final float speed) {
        return false;
    }

    /**
     * Replaces the current page with about:blank, or calls clearView on releases before API 18;
     * the media and the WebView clients stay set.
     */
    @Override
    public void release() {
        if (Build.VERSION.SDK_INT < 18) {
            webView.clearView();
        }
        else {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void restart() {
        // Runs the whole load again with the stored media, including a new stats pixel.
        loadMedia(media, true);
    }

    @Override
    public boolean isControlsShown() {
        return false;
    }

    /**
     * For VIMEO, VINE and INSTAGRAM the page is blanked and the embed is loaded again. Other
     * sources are only resized unless their embed has an iframe, which always reloads. If there is
     * no media or no known source, nothing happens.
     */
    @Override
    public void showControls() {
        final EmbedSource embedSource = media == null ? null : media.embedSource;

        if (embedSource != null) {
            if (embedSource == EmbedSource.VIMEO || embedSource == EmbedSource.VINE || embedSource == EmbedSource.INSTAGRAM ) {
                release();
                loadEmbed(true);
            }
            else {
               loadEmbed(false);
            }
        }

    }

    @Override
    public void play() {
    }

    @Override
    public long getCurrentPosition() {
        // Position and duration are not tracked for embeds, so both always report zero.
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void onProgressUpdate(long now, long duration) {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void setSuspended(final boolean connected, final boolean alwaysOrHardwareSuspend) {
    }

    @Override
    public void togglePlayback() {
    }

    @Override
    public void onFullscreenChanged(final boolean fullscreen) {
    }

    @Override
    public void setControlsLocked(final boolean locked) {
    }

}
