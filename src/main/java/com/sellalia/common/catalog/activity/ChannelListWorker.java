/*
 * Shows channels through one shared root view and puts the selected channel's content into a
 * horizontal list inside it. Selecting a channel binds that root, which first hides the previous
 * list container. Once content arrives, onChannelContentReady builds a list controller for the
 * channel, restores its saved scroll offset and reveals the container again. The channel object
 * rides on the list as its tag, so scroll callbacks in g() can write the current position back
 * into channel.offset. The sliding pane's fullscreen touch mode is switched on when items load and
 * whenever the list reaches position 0.
 */
package com.sellalia.common.catalog.activity;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.fragments.FeedFragment;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.devsmart.android.ui.HorizontalListView;

import java.util.List;

/**
 * ChannelNavigator implementation for showing channels with lists on fragments
 */
public class ChannelListWorker extends ChannelNavigator implements HorizontalListView.a_2 {

    private AnimationImageView loadingView;
    private final View channelRoot;
    /**
     * listContainer and horizontalList stay null until onChannelContentReady has run, so
     * bindChannel and onChannelsUnbound guard against null.
     */
    protected ViewGroup listContainer;
    protected AdapterView horizontalList;
    public ContentListController listAdapter;

    public ChannelListWorker(@NonNull MainActivity activity) {
        super(activity);
        loadingView = (AnimationImageView) activity.findViewById(R.id.loading);
        channelRoot = activity.findViewById(R.id.channel_root);
    }

    @Override
    protected final View findChannelView(FeedSection channel) {
        // the same root view serves every channel
        return channelRoot;
    }

    @Override
    protected final void setSelection(FeedSection dataItem, int position) {
        super.setSelection(dataItem, position);
        // channelRoot comes from findViewById and can be null when the layout lacks that id;
        // binding is then skipped.
        if (channelRoot != null) bindChannel(channelRoot, dataItem);
    }

    @Override
    final void bindChannel(@NonNull View channelView, FeedSection channel) {
        // Hides the previous channel's list before the root is rebound; onChannelContentReady
        // makes it visible again once the new list is attached.
        if (listContainer != null) listContainer.setVisibility(View.GONE);
        super.bindChannel(channelView, channel);
    }

    @Override
    protected final void onChannelViewReady(FeedSection channel, @NonNull View channelView, String channelTitle) {
        // Titles change only when no content views are open or the top fragment is a FeedFragment;
        // otherwise the current titles are left as they are.
        if (!activity.hasContentViews() || activity.getTopFragment() instanceof FeedFragment) {
            activity.setTitles(channelTitle, channel != null ? channel.subtitle : null);
        }

        DownloadedImageView channelImage = (DownloadedImageView) channelView.findViewById(R.id.channel_page_background);
        FeedSection.checkActivity(activity, channelImage);
    }

    @Override
    public final void onItems(List<ContentListAdapter.ContentItem> itemsCount, @NonNull ChannelViewState stateToCheck) {
        // Results for a state other than the current loadingState are dropped, so a late answer
        // for a stale load changes nothing.
        if (loadingState == stateToCheck) {
            super.onItems(itemsCount, stateToCheck);
            setLoadingVisible(true);
        }
    }

    @Override
    public void onChannelContentReady(ViewGroup channelView, @NonNull FeedSection channel, List<ContentListAdapter.ContentItem> cachedItems) {
        // Both are required; with either one null the list is left as it was and its container
        // stays hidden.
        if (channelView != null && cachedItems != null) {
            horizontalList = (HorizontalListView) channelView.findViewById(R.id.horizontal_list);
            listAdapter = activity.createListController(horizontalList, channel, channel.contentList, cachedItems, ContentListAdapter.Style.CHANNEL);
            listAdapter.getContentAdapter().relayoutFrom(0);
            horizontalList.setAdapter(listAdapter);
            // The channel is stored as the list tag; g() reads it back to record the scrolled
            // position in channel.offset.
            horizontalList.setTag(channel);
            // Restores the position saved by g(); for example, an offset of 4 from an earlier
            // visit scrolls straight back to item 4.
            horizontalList.setSelection(channel.offset);
            ((HorizontalListView) horizontalList).setOnScrolledListener(this);
            listContainer = (ViewGroup) horizontalList.getParent(); // for hiding it from transitions
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void g(int position) {
        final FeedSection channel = (FeedSection) horizontalList.getTag();
        // Touch mode is on only at the first item: position 0 enables it and any other position
        // disables it.
        setLoadingVisible(position == 0);
        channel.offset = position;
    }

    @Override
    protected final AnimationImageView channelLoadingView(View page) {
        // Looked up again here when the constructor found no loading view.
        if (loadingView == null) loadingView = (AnimationImageView) activity.findViewById(R.id.loading);
        return loadingView;
    }

    @Override
    protected final void onChannelsUnbound() {
        refreshSelectedView();
        if (horizontalList != null) horizontalList.setSelection(0); // scroll back to the first item
    }

    @Override
    protected final int channelPositionOf(@NonNull View view) {
        return view.getLeft();
    }

    // switches the sliding pane's fullscreen touch mode
    private void setLoadingVisible(boolean loading) {
        activity.slidingPane.setFullscreenTouchMode(loading);
    }
}
