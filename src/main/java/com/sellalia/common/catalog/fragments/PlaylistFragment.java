/*
 * Plays a playlist's children one at a time inside the shared video screen, with the up-next strip
 * listing every child. selectedIndex is the single cursor. refreshUpNext resets it to zero when
 * content arrives, and clicks, retries and resets move it. The next, completion, end and ad
 * callbacks advance it by one until the last child, then fall back to the parent's behaviour.
 * selectItem records the index at once but applies the item in a posted task that checks the index
 * is still current, so only the latest of several quick selections updates title, description,
 * stats and player.
 */
package com.sellalia.common.catalog.fragments;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.PagedContentLoader;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.devsmart.android.ui.HorizontalListView;

public final class PlaylistFragment extends VideoFragment {
    /**
     * -1 means nothing is selected, and getSelectedItem then returns null.
     */
    private int selectedIndex = -1;

    private TextView titleView;
    private ScrollView detailsScroll;

    /**
     * Returns null unless the index is non-negative, below childCount and children exists; the
     * upper bound comes from childCount rather than from the list's size.
     */
    @Nullable private ContentItem getSelectedItem() {
        if (selectedIndex >= 0 && currentContent != null
                && selectedIndex < currentContent.childCount
                && currentContent.children != null) {
            return currentContent.children.get(selectedIndex);
        } else {
            return null;
        }
    }

    /*  METHODS TO OVERRIDE  */

    @Override
    protected final boolean isWideScreen() {
        return false;
    }

    @Override
    protected final void setupPhoneContent() {
        super.setupPhoneContent();
        detailsScroll = (ScrollView) rootView.findViewById(R.id.details_scroll);
        ContentHelper.setHeight(upNextList, getResources().getDimensionPixelSize(R.dimen.playlist_thumbnail_item_height));
        View header = rootView.findViewById(R.id.playlist_header_text);
        header.setVisibility(View.VISIBLE);
        // Drops only the left padding of the up-next layout, keeping its top, right and bottom
        // padding.
        if (upNextLayout != null) upNextLayout
                .setPadding(0, upNextLayout.getPaddingTop(),
                                upNextLayout.getPaddingRight(), upNextLayout.getPaddingBottom());
    }

    @Override
    protected final void initVideoViews() {
        titleView = (TextView) rootView.findViewById(R.id.title);
        super.initVideoViews();
        // The player stays in its loading state until an item has been selected and applied.
        videoView.setLoading(true);
        if (titleView != null) titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        detailsScroll = null;
    }

    @Nullable
    @Override
    final String getDescription() {
        ContentItem item = getSelectedItem();
        // Falls back to the first child when nothing valid is selected, so a description is
        // available before selectItem has run.
        if (item == null && currentContent != null) {
            item = ContentHelper.safeGet(currentContent.children, 0);
        }
        return item != null ? item.description : null;
    }

    @UiThread
    @Override
    protected final void refreshUpNext() {
        // Every refresh restarts at the first child; with no children getSelectedItem is null,
        // nothing else changes and selectedIndex stays 0.
        selectedIndex = 0;
        Content playlistItem = getSelectedItem();
        if (playlistItem != null) {
            upNextAdapter.clearContent();
            upNextAdapter.addContent(currentContent.children);
            upNextLoading.showAnimation(false);
            contentUrl = playlistItem.getScaledThumbnail(this.activity, false);
            String thumbUri = playlistItem.getScaledThumbnail(this.activity, true);
            loadNextThumbnail(thumbUri);
            // force is true because selectedIndex is already 0, and without it selectItem would do
            // nothing.
            selectItem(selectedIndex, true);
        }
    }

    /**
     * Needs currentContent and its children to be non-null. With five children, index 3 gives 4 <
     * 5, true; index 4 gives false, and callers then defer to the parent.
     */
    private boolean hasNextItem() {
        return selectedIndex + 1 < currentContent.children.size();
    }

    @NonNull
    @Override
    protected final String getDisplayTitle() {
        return getString(R.string.actionbar_playlist_text) + " " + super.getDisplayTitle();
    }

    @Nullable
    @Override
    protected final Content getAdExtras() {
        return getSelectedItem();
    }

    @NonNull
    @Override
    protected final DfpAdWorker.AdTag getAdTag() {
        return DfpAdWorker.AdTag.PLAYLIST_DETAIL;
    }

    /*  FRAGMENT EVENT HANDLING  */

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (adapterView == upNextList) {
            // Only a click on a different thumbnail is tracked; a click on the current one also
            // changes nothing in selectItem, since force is false.
            if (pos != selectedIndex) {
                Tracker.trackLabeledAction("Playlist", "thumb_click", Integer.toString(pos));
            }
            selectItem(pos, false);
        } else {
            super.onItemClick(adapterView, view, pos, id);
        }
    }

    @Override
    public final void onRetry() {
        // With no content the whole playlist is loaded again; otherwise the current child is
        // applied again with force.
        if (currentContent == null) {
            videoView.setLoading(true);
            loadContent(Content.Type.PLAYLIST);
        } else {
            selectItem(selectedIndex, true);
        }
    }

    private void selectItem(final int index, final boolean force) {
        // Without force, choosing the index that is already selected does nothing.
        if (index != selectedIndex || force) {
            selectedIndex = index;
            playbackDisabled = false;
            cancelCountdown();

            // Applied later; skipped if another item was selected in the meantime
            ContentHelper.post(new Runnable() {

                @Override
                public void run() {
                    final ContentItem selectedItem = getSelectedItem();
                    // The rootView check skips the work when the view was destroyed before the
                    // task ran.
                    if (rootView != null && index == selectedIndex && selectedItem != null) {
                        if (sponsoredBreak) showSponsorToast();
                        hideEndScreen();

                        upNextAdapter.setSelectedPosition(index);
                        contentId = selectedItem.id;
                        contentSubtitle = ContentHelper.resolveContentUrl(selectedItem.shareUrl, contentId);
                        activity.onContentChanged();
                        if (detailsScroll != null) {
                            detailsScroll.scrollTo(0, 0);
                        }
                        if (titleView != null) {
                            titleView.setText(selectedItem.title);
                        }
                        setDescription(selectedItem.description);
                        commentCount = selectedItem.commentCount;
                        worker.updateFavorite(selectedItem);
                        currentItem = selectedItem;
                        applyContent(currentItem);
                        // The stats pixel reports the playlist's own site, title and id, with the
                        // child's position as the index.
                        new StatsPixel.Builder()
                                .setSiteId(currentContent.siteId)
                                .setContentName(currentContent.title)
                                .setIncludeViewport()
                                .setPixelType(StatsPixel.PixelType.PLAYLIST)
                                .setHasContent(true)
                                .setContentId(currentContent.id)
                                .setContentIdRequired()
                                .setCommentCount(commentCount)
                                .setPosition(index)
                                .setContentType(Content.Type.PLAYLIST)
                                .send();
                        HorizontalListView listView = upNextList;
                        if (listView.e == null) {
                            listView.e = listView.new b();
                        }
                        listView.e.a(index);
                        setPostingMode(false, false);
                        if (videoView != null) {
                            // Next stays enabled while another child follows, or when
                            // getCurrentContent returns non-null after the last child.
                            videoView.setHasNextVideo(hasNextItem() || getCurrentContent() != null);
                        }
                    }
                }

            });
        }
    }

    @Override
    public final void onPlayNext() {
        if (hasNextItem()) {
            selectItem(selectedIndex + 1, false);
        } else {
            super.onPlayNext();
        }
    }

    @Override
    public final void onPlaybackCompleted() {
        if (hasNextItem()) {
            selectItem(selectedIndex + 1, false);
        } else {
            super.onPlaybackCompleted();
        }
    }

    /**
     * Restarts the playlist from its first video.
     */
    @Override
    final void resetPlayer() {
        selectItem(0, true);
    }

    @Nullable
    @Override
    protected final PagedContentLoader createUpNextAdapter() {
        // The thumb style is built once and reused by any later adapter.
        if (relatedThumbStyle == null) {
            relatedThumbStyle = createThumbStyle(R.dimen.playlist_thumbnail_spacing);
        }

        return new PagedContentLoader(activity, R.layout.playlist_video_item, relatedThumbStyle, null);
    }

    @Override
    public final void showAd(int mediaPlayer, boolean advertisementComplete, boolean isSwipe) {
        // When a child follows, the action is tracked with the label "<next child
        // title>_from_<current child title>", where a missing item gives "null". The playlist then
        // advances instead of calling the parent; after the last child the parent's showAd runs.
        if (hasNextItem()) {
            String method = isSwipe ? "player_swipe_next" : "player_controls_next";
            ContentItem from = currentContent.children.get(selectedIndex + 1);
            String fromName = from != null ? from.title : "null";
            ContentItem to = getSelectedItem();
            String toName = to != null ? to.title : "null";

            Tracker.trackLabeledAction("video", method, fromName + "_from_" + toName);
            selectItem(selectedIndex + 1, false);
        } else {
            super.showAd(mediaPlayer, advertisementComplete, isSwipe);
        }
    }

    @Override
    protected final void onPlaybackEnded() {
        // Same rule as onPlaybackCompleted: advance within the playlist first.
        if (hasNextItem()) {
            selectItem(selectedIndex + 1, false);
        } else {
            super.onPlaybackEnded();
        }
    }
}
