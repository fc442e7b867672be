/*
 * Wraps one Content item for playback. It derives display text, the embed source and the ad-pod
 * playlist from the content, and decides how the media should be played. When the content alone
 * cannot settle that, it fetches details through ContentDetailHandler. onSuccess merges those
 * details into the same Content, and onError marks the content merged. Both paths then recompute
 * the play type and fire the single pending ReadyCallback. playType and pendingCallback are shared
 * by the constructor, getPlayType, loadDetails and those callbacks.
 */
package com.sellalia.common.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.media.video.EmbedPlayer;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.feed.ContentDetailHandler;
import com.sellalia.common.network.pagebuilder.AdPod;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.VideoVersion;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaHolder implements ContentDetailHandler.DetailListener {

    public final  Content.Marker contentInfo;
    /**
     * DETAIL_NEEDED until details arrive; DETAIL_ERROR if details arrived, still decided nothing,
     * and a callback was waiting.
     */
    public @NonNull MediaPlayType playType;
    public final boolean autoPlay;

    // player settings
    public List<AdPod> playableItems;
    public boolean playlistMode;
    public Content.VideoSubType videoSubType;
    public EmbedPlayer.EmbedSource embedSource;

    public Content content;
    /**
     * Single slot: each assignment replaces any callback already waiting, and notifyDetailsLoaded
     * clears it after one call.
     */
    private ReadyCallback pendingCallback;

    // UI
    public String title;
    public String subtitle;
    public String displayName;
    public String durationText;
    /** The URL handed to the cast device, worked out once by VideoView. */
    public String castUrl;

    public MediaHolder(@NonNull final Content content, final boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Must run before resolvePlayType, which reads this.content and the displayName filled in
        // here.
        populateFromContent(content);
        playType = resolvePlayType(content);
        contentInfo = content.marker;
        // load details if play type can't be determined without further information
        if (!isResolved())
            loadDetails(null, false);
    }

    public final void loadDetails(final ReadyCallback callback, final boolean force) {
        // force refetches even when the play type is already known. Otherwise a resolved holder
        // does nothing here and the callback is never called.
        if (force || playType == MediaPlayType.DETAIL_NEEDED) {
            pendingCallback = callback;
            final ContentDetailHandler handler = new ContentDetailHandler();
            // Audio items use the audio detail request and every other type uses the video detail
            // fetch, in both cases with this object as the listener.
            if (content.type == Content.Type.AUDIO)
                handler.sendRequest(new ContentDetailHandler.DetailRequest(ContentDetailHandler.Type.AUDIO_DETAIL, content.id, this));
            else handler.fetchVideoDetail(content.id, this);
        }
    }

    private void populateFromContent(@NonNull final Content content) {
        this.content  = content;
        final String streamUrl = content.getStreamUrl();
        // title defaults to the stream URL; unlocked streams use their playback URL instead.
        this.title    = streamUrl;
        if (content.isStream && !content.locked)
            this.title = content.playbackUrl;
        // displayName takes the first non-empty value of: audio file URI, playback URL for
        // streams, stream URL, then the lowest-bitrate media file.
        if (!TextUtils.isEmpty(content.audioFileUri))
            this.displayName = content.audioFileUri;
        else if (content.isStream && !TextUtils.isEmpty(content.playbackUrl))
            this.displayName = content.playbackUrl;
        else if (!TextUtils.isEmpty(streamUrl))
            this.displayName = streamUrl;
        else if (content.mediaFiles != null && content.mediaFiles.size() > 0) {
            // minBitRate starts at the maximum, so the first file always wins and each lower
            // bitrate replaces it: bitrates 1200, 400 and 800 leave the URL of the 400 file.
            int minBitRate = Integer.MAX_VALUE;
            for (int i = 0; i < content.mediaFiles.size(); ++i) {
                VideoVersion v = content.mediaFiles.valueAt(i);
                if (this.displayName == null || v.bitRate < minBitRate) {
                    this.displayName = v.url;
                    minBitRate = v.bitRate;
                }
            }
        }
        this.durationText = content.getScaledThumbnail(BaseApplication.getInstance(), true);
        // Only video subtypes are stored; any other subtype leaves videoSubType as it was.
        if (content.subType instanceof Content.VideoSubType)
            this.videoSubType = (Content.VideoSubType) content.subType;
        if (!Utils.isBlankOrNull(content.embedVideoCode)) {
            EmbedPlayer.EmbedSource earliestMatchingSource = null;
            int earliestMatchingIndex = -1;
            final String embedCode = content.embedVideoCode;
            final String[] findAfterLocations = {"src=", "href="};
            for (final String find : findAfterLocations) {
                if (!TextUtils.isEmpty(find)) {
                    // Matches the attribute case-insensitively plus the run of characters after it
                    // up to whitespace or '>', that is, the attribute value as written; only the
                    // first occurrence is used.
                    final Matcher matcher = Pattern.compile("(?i)" + find + "[^\\s>]*").matcher(embedCode);
                    if (matcher.find()) {
                        final String embedCodeUrlSection = embedCode.substring(matcher.start(), matcher.end()).toLowerCase();
                        for (EmbedPlayer.EmbedSource source : EmbedPlayer.EmbedSource.values()) {
                            // Lowercasing both sides makes the label search case-insensitive.
                            // Indexes from the src and href sections are compared with each other,
                            // and a source replaces the current pick only at a strictly smaller
                            // index. For example, labels at 12 and 30 pick the one at 12, and a
                            // tie keeps the source seen first.
                            final int index = embedCodeUrlSection.indexOf(source.label.toLowerCase());
                            // NOTE: an empty source domain would match at index 0
                            if (index >= 0 && (earliestMatchingIndex < 0 || index < earliestMatchingIndex)) {
                                earliestMatchingSource = source;
                                earliestMatchingIndex  = index;
                            }
                        }
                    }
                }
            }
            // Stays null when neither attribute is found or no label occurs in them.
            embedSource = earliestMatchingSource;
        }
        // determine playlist extension
        final List<AdPod> podItems = content.adBreaks;
        // With no ad breaks, a MOVIE video subtype alone turns playlist mode on. Nothing in this
        // class sets playlistMode back to false.
        if (!Utils.isEmptyCollection(podItems)) {
            for (AdPod pod : podItems) {
                // One ad pod among the breaks switches to playlist mode, which then plays only the
                // ad pods.
                if (pod.isAdPod) {
                    playlistMode = true;
                    break;
                }
            }
            if (playlistMode) {
                playableItems = new ArrayList<AdPod>();
                for (AdPod pod : podItems)
                    if (pod.isAdPod)
                        playableItems.add(pod);
            } else playableItems = podItems;
        } else if (videoSubType == Content.VideoSubType.MOVIE)
            playlistMode = true;
    }

    // --------------------------------------------------------------------------------------------
    // state
    // --------------------------------------------------------------------------------------------

    @NonNull
    private MediaPlayType resolvePlayType(@NonNull final Content content) {
        MediaPlayType newPlayType = null;
        // Resolution is tried only for locked content with a subscription level other than
        // REGISTER, or once details were merged or failed; any other content waits for details.
        // Callers pass the same object that this.content holds.
        if ((this.content.locked && LoginSession.getSubscriptionLevel() != LoginSession.SubscriptionLevel.REGISTER)
                || content.merged) {
            // Checks run in priority order: audio with a displayName, YouTube, multiple media
            // files, a single stream, then embed code. Content that matches none of them falls
            // through to DETAIL_NEEDED.
            if (content.type == Content.Type.AUDIO && !TextUtils.isEmpty(displayName))
                newPlayType = MediaPlayType.AUDIO_ONLY;
            else if (PlaybackSupport.needsYouTubePlayer(content)) {
                // YouTube prefers the native app, then YOUTUBE_EMBED when
                // PlaybackSupport.isAvailable() is true, and otherwise is marked unsupported.
                if (PlaybackSupport.isYouTubeAvailable(BaseApplication.getInstance()))
                    newPlayType = MediaPlayType.YOUTUBE_NATIVE;
                else if (PlaybackSupport.isAvailable())
                    newPlayType = MediaPlayType.YOUTUBE_EMBED;
                else newPlayType = MediaPlayType.YOUTUBE_NOT_SUPPORTED;
            } else if (content.mediaFiles != null && content.mediaFiles.size() > 0
                    && (!content.isStream || content.locked))
                newPlayType = MediaPlayType.NATIVE_MULTI_RESOLUTION;
            else {
                String url = content.getStreamUrl();
                // An unlocked stream with a playback URL, or a stream URL starting with http,
                // plays as a single native source.
                if ((content.isStream && !TextUtils.isEmpty(content.playbackUrl)) || (url != null && url.startsWith("http")))
                    newPlayType = MediaPlayType.NATIVE_SINGLE_RESOLUTION;
                else if (!Utils.isBlankOrNull(content.embedVideoCode))
                    newPlayType = MediaPlayType.NON_YOUTUBE_EMBED;
            }
        } else newPlayType = MediaPlayType.DETAIL_NEEDED;
        return newPlayType == null ? MediaPlayType.DETAIL_NEEDED : newPlayType;
    }

    @Nullable
    public final synchronized MediaPlayType getPlayType(final ReadyCallback callback) {
        // The callback is kept only while details are outstanding. An already resolved type is
        // just returned, and that callback is never called.
        if (playType == MediaPlayType.DETAIL_NEEDED) {
            pendingCallback = callback;
        }
        return playType;
    }

    // --------------------------------------------------------------------------------------------
    // general info
    // --------------------------------------------------------------------------------------------

    public final int getContentId() {
        // Locked content is addressed by its alternate id here and by its alternate title in
        // getContentUrl.
        return content.locked ? content.alternateId : content.id;
    }

    public final String getContentUrl() {
        return content.locked ? content.alternateTitle : content.title;
    }

    public final boolean isPreview() {
        return !content.locked && content.isStream;
    }

    public final boolean isScheduled() {
        // Scheduled means an unlocked stream whose live date is still after the current date; a
        // null date is never scheduled.
        return !content.locked && content.isStream
                && content.livestreamDate != null
                && content.livestreamDate.compareTo(Utils.getCurrentDate()) > 0;
    }

    // --------------------------------------------------------------------------------------------
    // details fetch
    // --------------------------------------------------------------------------------------------

    @Override
    public final void onSuccess(final Content result) {
        // Details are merged into the existing Content, then all derived fields are recomputed
        // from it before the play type is resolved again.
        content.mergeFrom(result);
        populateFromContent(content);
        notifyDetailsLoaded();
    }

    @Override
    public final void onError(final ContentDetailHandler.Type requestType, final int videoId) {
        Logger.warn(getClass(), "Error retrieving content details: " + videoId);
        // set content as merged to not start the loading again
        content.merged = true;
        notifyDetailsLoaded();
    }

    private void notifyDetailsLoaded() {
        synchronized (this) {
            // Resolved again under the same lock that getPlayType holds, so a caller there sees
            // either the old type or the new one.
            playType = resolvePlayType(content);
        }
        if (pendingCallback != null) {
            // With a callback waiting, a result that still needs details becomes DETAIL_ERROR;
            // without a callback, playType stays as resolved. The callback fires once and is then
            // dropped.
            if (isResolved())
                pendingCallback.onReady();
            else {
                playType = MediaPlayType.DETAIL_ERROR;
                pendingCallback.onError();
            }
            pendingCallback = null;
        }
    }

    private boolean isResolved() {
        return playType != MediaPlayType.DETAIL_NEEDED && playType != MediaPlayType.DETAIL_ERROR;
    }

    // --------------------------------------------------------------------------------------------
    // items
    // --------------------------------------------------------------------------------------------

    public final boolean isNativeMedia() {
        // This is an exclusion list, so besides the audio and native types, DETAIL_NEEDED and
        // DETAIL_ERROR also count as native.
        return playType != MediaPlayType.YOUTUBE_NATIVE
                && playType != MediaPlayType.YOUTUBE_EMBED
                && playType != MediaPlayType.YOUTUBE_NOT_SUPPORTED
                && playType != MediaPlayType.NON_YOUTUBE_EMBED;
    }

    public interface ReadyCallback {

        void onReady();

        void onError();
    }

    public enum MediaPlayType {

        AUDIO_ONLY,
        /**
         * native, multi resolution video
         */
        NATIVE_MULTI_RESOLUTION,
        /**
         * native, single resolution
         */
        NATIVE_SINGLE_RESOLUTION,
        /**
         * YouTube video, handle natively
         */
        YOUTUBE_NATIVE,
        /**
         * YouTube video, embedded in WebView
         */
        YOUTUBE_EMBED,
        /**
         * YouTube video, not supported on this device
         */
        YOUTUBE_NOT_SUPPORTED,
        /**
         * object embed, handle in WebView
         */
        NON_YOUTUBE_EMBED,
        /**
         * Details must be fetched before a play type can be chosen.
         */
        DETAIL_NEEDED,
        /**
         * Details arrived or failed and still gave no play type while a callback was waiting.
         */
        DETAIL_ERROR;
    }

    // --------------------------------------------------------------------------------------------
    // general
    // --------------------------------------------------------------------------------------------

    @Nullable
    public final String getStoreLink() {
        String link = null;
        final Content content = this.content;
        // No tags means null. Otherwise one store tag name is tried first, and the other only if
        // the first yields an empty URL.
        if (!Utils.isEmptyCollection(content.tags)) {
            // On Amazon devices prefer an Amazon link if one exists
            if (Utils.isAmazonDevice()) {
                link = content.findTagUrl("amazon");
                if (TextUtils.isEmpty(link))
                    link = content.findTagUrl("google play");
            } else {
                link = content.findTagUrl("google play");
                if (TextUtils.isEmpty(link))
                    link = content.findTagUrl("amazon");
            }
        }
        return link;
    }

}
