/*
 * Keeps one process-wide comScore StreamingTag per content item and turns playback callbacks into
 * comScore play, ad and stop events. onPlaybackStart and onPreRoll create a new tag whenever the
 * content id differs from streamingTagContentId, then queue the comScore call on a background
 * thread; onPlaybackStop queues tag.stop() and can drop the tag. currentMediaId records the item
 * whose content start was reported, and stopped marks that an ad start was sent, so the next stop
 * is reported even with no current item. These fields are plain and unsynchronized, and the
 * background tasks read them again when they run.
 */
package com.sellalia.common.analytics;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.comscore.streaming.ContentType;
import com.comscore.streaming.StreamingTag;
import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.network.pagebuilder.PageReference;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.HashMap;
import java.util.List;

public final class ComScoreTracker {

    final Class<?> logTag = getClass();

    private final static ComScoreTracker INSTANCE = new ComScoreTracker();

    public StreamingTag streamingTag;

    /**
     * Holds the metadata shared by every content start; each start copies this map and adds
     * item-specific keys, so only the initializer below writes to it.
     */
    final HashMap<String, String> baseMetadata = new HashMap<>();
    {
        // This runs when the class is first loaded, because INSTANCE is built in a static field,
        // so BaseApplication must already be able to return its resources at that point.
        baseMetadata.put("c3", BaseApplication.getAppResources().getString(R.string.page_builder_site_name));
        baseMetadata.put("c4", "*null");
        baseMetadata.put("c6", "*null");
        baseMetadata.put("ns_st_ge", "*null");
        baseMetadata.put("ns_st_ti", "*null");
        baseMetadata.put("ns_st_ia", "*null");
        baseMetadata.put("ns_st_ce", "*null");
        baseMetadata.put("ns_st_ddt", "*null");
        baseMetadata.put("ns_st_tdt", "*null");
    } // end instance initializer

    /**
     * Zero means no item: onPlaybackStop resets currentMediaId to 0, and a stop with clearTag
     * resets streamingTagContentId to 0.
     */
    public int streamingTagContentId, currentMediaId;

    private ComScoreTracker() {}

    @NonNull
    public final static ComScoreTracker getInstance() {
        return INSTANCE;
    }

    public final void onPlaybackStart(@NonNull final MediaHolder holder, final long duration) {

        final int mediaId = holder.getContentId();

        // A repeated start for the same item sends nothing; only a change of id, or a start after
        // onPlaybackStop has reset the id to 0, reports a play.
        if (currentMediaId != mediaId) {

            EasyTrackerWorker.setUxActive(true);

            currentMediaId = mediaId;

            // The tag is reused when a pre-roll for this same item already created it, so the ad
            // and content events go through one tag.
            if (streamingTag == null || streamingTagContentId != currentMediaId) {
                streamingTagContentId = currentMediaId;
                streamingTag = new StreamingTag();
            } // end if

            // Clearing the pre-roll flag here means the next onPlaybackStop acts on currentMediaId
            // rather than on the ad.
            stopped = false;

            final StreamingTag startTag = streamingTag;

            Utils.runInBackground(new Runnable() {
                @Override
                public final void run() {

                    // Captured at start. If a stop with clearTag or another item's start ran first,
                    // no play event is sent.
                    final StreamingTag tag = (streamingTag == startTag) ? startTag : null;

                    if (tag != null) {
                        final HashMap<String, String> metadata = new HashMap<String, String>(baseMetadata);
                        metadata.put("ns_st_ci", String.valueOf(holder.getContentId()));

                        final List<PageReference> channels = holder.content.channels;

                        // The publisher value is the first channel's title, or the site name when
                        // the item has no channels.
                        metadata.put("ns_st_pu", Utils.isEmptyCollection(channels) ? BaseApplication.getAppResources().getString(R.string.page_builder_site_name) : channels.get(0).title);

                        final String seriesName = holder.content.seriesName;

                        metadata.put("ns_st_pr", TextUtils.isEmpty(seriesName) ? "*null" : seriesName);
                        metadata.put("ns_st_ep", holder.getContentUrl());
                        metadata.put("ns_st_cl", String.valueOf(holder.isPreview() ? (1000L * 60 * 60 * 4) : duration));

                        final ContentType streamingType;
                        // Both branches use the same cut-off: preview items are live, and
                        // otherwise a duration below 1000*60*10 = 600,000 is short form, so
                        // 599,999 gives short form and 600,000 gives long form.
                        if (AppFeatures.instance.userGeneratedContent) {

                            if (holder.isPreview()) {
                                streamingType = ContentType.UserGeneratedLive;
                            } else if (duration < 1000L * 60 * 10) {
                                streamingType = ContentType.UserGeneratedShortFormOnDemand;
                            } else {
                                streamingType = ContentType.UserGeneratedLongFormOnDemand;
                            } // end if / else if / else

                        } else {

                            if (holder.isPreview()) {
                                streamingType = ContentType.Live;
                            } else if (duration < 1000L * 60 * 10) {
                                streamingType = ContentType.ShortFormOnDemand;
                            } else {
                                streamingType = ContentType.LongFormOnDemand;
                            } // end if / else if / else

                        } // end if / else

                        // Audio-only playback reports an audio part; every other play type reports
                        // a video part.
                        if (holder.playType == MediaHolder.MediaPlayType.AUDIO_ONLY) {
                            tag.playAudioContentPart(metadata, streamingType);

                            if (Logger.debug) {
                                Logger.info(logTag, "Audio start event triggered. Metadata: " + metadata + ". ContentType: " + streamingType.name());
                            } // end if

                        } else {
                            tag.playVideoContentPart(metadata, streamingType);

                            if (Logger.debug) {
                                Logger.info(logTag, "Video start event triggered. Metadata: " + metadata + ". ContentType: " + streamingType.name());
                            } // end if

                        } // end if / else

                    } // end if

                } // end run
            }, "comScore");
        } // end if

    }

    /**
     * Set by onPreRoll and cleared by onPlaybackStart and onPlaybackStop; while it is true,
     * onPlaybackStop sends a stop without calling setUxActive(false).
     */
    public boolean stopped;

    /**
     * An ad starts in holder's content (adBreakIndex 0 or below is the pre-roll). The content's tag
     * is made ready and kept for the content start that follows; stopped is set so that the next
     * onPlaybackStop sends the ad's stop even while no content is current.
     */
    public final void onPreRoll(@NonNull final MediaHolder holder, final long duration, final int adBreakIndex) {
        final int mediaId = holder.getContentId();
        if (streamingTag == null || streamingTagContentId != mediaId) {
            streamingTagContentId = mediaId;
            streamingTag = new StreamingTag();
        } // end if
        stopped = true;
        // adBreakIndex becomes the task's position, which decides between pre-roll and mid-roll.
        Utils.runInBackground(new AdStartTask(this, holder, duration, adBreakIndex), "comScore");
    }

    public final void onPlaybackStop(final boolean clearTag) {

        // UX is marked inactive on every call except one that follows an ad start with no content
        // start after it.
        if (!stopped) {
            EasyTrackerWorker.setUxActive(false);
        } // end if

        // A stop is sent only if something was started, either an ad (stopped) or content
        // (non-zero currentMediaId); a second stop in a row finds both reset and sends nothing.
        if (stopped || currentMediaId != 0) {
            currentMediaId = 0;
            stopped = false;

            // The tag is captured before clearTag can null the field below, so the queued stop
            // still reaches the tag that was playing.
            final StreamingTag tag = streamingTag;

            if (tag != null) {
                Utils.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        tag.stop();

                        if (Logger.debug) {
                            Logger.info(logTag, "Stop event triggered");
                        } // end if

                    } // end run
                }, "comScore");
            } // end if

        } // end if

        // Dropping the tag makes a pending start task for it skip its play event, and forces the
        // next start to build a new tag, even for the same id.
        if (clearTag) {
            streamingTagContentId = 0;
            streamingTag = null;
        } // end if

    } // end onPlaybackStop

} // end ComScoreTracker
