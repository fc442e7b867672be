package com.sellalia.common.catalog.verticalgallery;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.util.Logger;

/**
 * ViewHolder for inline gallery advertisement items.
 */
class InlineAdHolder extends VerticalGalleryAdapter.ItemViewHolder {

    /**
     * Flag for manual impression tracking; set to {@code true} when current ad has reported its impression.
     */
    private boolean impressionRecorded;

    /**
     * Ad frame displaying the DFP ad.
     */
    private final AdFrame adFrame;

    /**
     * Creates a new InlineAdHolder instance.
     *
     * @param container  General container where this view's instance will be added.
     * @return A new InlineAdHolder instance.
     */
    @NonNull
    static VerticalGalleryAdapter.ItemViewHolder create(@NonNull ViewGroup container) {
        // Inflated unattached; the RecyclerView attaches the row itself.
        final View itemView = LayoutInflater.from(container.getContext()).inflate(
                R.layout.gallery_vertical_inline_ad, container, false);
        return new InlineAdHolder(itemView);
    }

    private InlineAdHolder(@NonNull View itemView) {
        super(itemView);

        adFrame = (AdFrame) itemView.findViewById(R.id.gallery_inline_ad);
        final Context context = itemView.getContext();

        // Ads are set up only inside MainActivity; elsewhere the frame stays unconfigured and only
        // an error is logged.
        if (context instanceof MainActivity) {
            adFrame.bindAd((MainActivity) context, DfpAdWorker.AdTag.GALLERY_INLINE, false, DfpAdWorker.rectangleAndBannerSizes);
            // Impressions are recorded manually in onActivated, not by the ad when it loads.
            adFrame.setManualImpressions(true);
            adFrame.setDisplayOnLoad(true);
        } else {
            Logger.error(InlineAdHolder.class, "Cannot display inline ad: MainActivity required");
        }
    }

    @Override
    public final void bind(@NonNull VerticalGalleryAdapter.GalleryItem item,
                           @NonNull VerticalGalleryAdapter adapter,
                           int position) {
        super.bind(item, adapter, position);

        adFrame.setDfpExtras(item.parentContent);

        // A position above maxBoundPosition is treated as a first bind, so a new impression is
        // owed.
        if (position > adapter.maxBoundPosition) {
            // this ad holder hasn't been activated yet and must report impression
            impressionRecorded = false;

            // hide the ad frame while it reloads
            adFrame.setVisibility(View.GONE);

            // reload the ad unless it was loaded less than 5 seconds ago
            final AdFrame frame = adFrame;
            final boolean delegationSucceeded;
            // A load within the last 5000 ms is kept and shown at once, for example 3000 ms since
            // the last load.
            if (SystemClock.elapsedRealtime() - frame.lastLoadTime < 5000L) {
                delegationSucceeded = false;
            } else {
                // Long.MAX_VALUE makes the elapsed time negative, so every later bind skips
                // reloading while the value stays.
                frame.lastLoadTime = Long.MAX_VALUE;
                frame.setRefreshTimerEnabled(false);
                frame.loadAd();
                delegationSucceeded = true;
            }

            if (delegationSucceeded) {
                // the frame stays hidden until the reloaded ad is displayed
                return;
            }
        }

        adFrame.setVisibility(View.VISIBLE);
    }

    @Override
    final void onActivated() {
        super.onActivated();
        // Records at most one impression per first bind.
        if (!impressionRecorded) {
            impressionRecorded = true;
            final AdFrame frame = adFrame;
            // Without an ad view yet, the impression is marked pending rather than dropped.
            if (frame.currentAd == null) {
                // no ad view yet: record the impression once the ad is available
                frame.manualImpressionPending = true;
            } else {
                frame.currentAd.recordManualImpression();
                Logger.debug(frame.logTag, "(" + frame.adTag + ") DFP manual impression recorded");
            }
        }
    }
}
