/*
 * Sends one advertisement-start event to the comScore streaming tag held by a ComScoreTracker, as
 * a Runnable that ComScoreTracker.onPreRoll hands to a background thread. The tag is read from the
 * tracker when run executes, not when the task is built, so if the tag has been cleared by then
 * nothing is sent.
 */
package com.sellalia.common.analytics;

import com.comscore.streaming.AdType;
import com.comscore.streaming.StreamingTag;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.util.Logger;

import java.util.HashMap;

public final class AdStartTask implements Runnable {

    final ComScoreTracker tracker;
    final MediaHolder holder;
    final long duration;
    final int position;

    public AdStartTask(final ComScoreTracker tracker, final MediaHolder holder, final long duration, final int position) {
        this.tracker = tracker;
        this.holder = holder;
        this.duration = duration;
        this.position = position;
    }

    @Override
    public final void run() {

        final StreamingTag streamingTag = tracker.streamingTag;

        if (streamingTag != null) {

            final HashMap<String, String> metadata = new HashMap<String, String>();
            // Preview items report a fixed length of 1000*60*60*4 = 14,400,000 instead of the
            // given duration, the same value ComScoreTracker uses for preview content starts.
            metadata.put("ns_st_cl", String.valueOf(holder.isPreview() ? (1000L * 60 * 60 * 4) : duration));

            final AdType adType;
            // Preview takes priority over position; otherwise a position of 0 or below is a
            // pre-roll and 1 or more is a mid-roll.
            if (holder.isPreview()) {
                adType = AdType.LinearLive;
            } else
            if (position <= 0) {
                adType = AdType.LinearOnDemandPreRoll;
            } else {
                adType = AdType.LinearOnDemandMidRoll;
            } // end if / else if / else

            streamingTag.playVideoAdvertisement(metadata, adType);

            if (Logger.debug) {
                Logger.info(tracker.logTag, "Ad start event triggered. Metadata: " + metadata + ". AdType: " + adType.name());
            } // end if

        } // end if

    } // end run

} // end AdStartTask
