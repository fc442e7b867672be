/*
 * Shows a feed-style content list with an embedded video player, a background image that follows
 * the list's scroll offset, and paged loading of further feed items. While the fragment is shown
 * it listens to login and subscription changes, and it reloads the whole list when the account's
 * subscription level differs from the one it last recorded. The first ContentListItem delivered
 * through addItems becomes the feed. On phones setAdapterItems makes that feed the list loader's
 * source, and the loader then calls loadItems for each further page. Fullscreen video also
 * obscures the ad through shouldHideAds.
 */
package com.sellalia.common.catalog.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SubscriptionWorker;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.contentlist.ContentListLoader;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.ContentListModule;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.WindowToggleView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;
import java.util.List;

public final class FeedFragment extends ContentListFragment
        implements SubscriptionWorker.SubscriptionListener,
        ContentListLoader.ItemProvider,
        AccountSession.LoginListener,
        ContentListAdapter.OffsetListener,
        WindowToggleView.FullscreenEventListener,
        ShareableFragment
{
    private VideoView videoView;
    private boolean isFullscreen;
    private View videoFrame;
    /**
     * Starts true in onCreate, so only a real change of visibility moves the video frame and the
     * click consumer.
     */
    private boolean isVisibleToUser;
    private DownloadedImageView seriesBackground;
    private ContentListItem feed;
    /**
     * The subscription level the current list was loaded for, which stays null until the first
     * showLoading call records it.
     */
    private LoginSession.SubscriptionLevel subscriptionLevel;
    private View clickConsumer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoading(true);
        isVisibleToUser = true;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Unregisters the login and subscription listeners so a detached fragment is not reloaded.
        showLoading(false);
    }

    @Override
    public final void setVisibleToUser(boolean isVisibleToUser) {
        if (this.isVisibleToUser != isVisibleToUser) {
            // Becoming visible hides the click consumer, refreshes the list and puts the video
            // frame back at index 0, behind the root view's other children; hiding reverses the
            // frame and the consumer.
            if (isVisibleToUser) {
                clickConsumer.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                ((ViewGroup) rootView).addView(videoFrame, 0);
            } else {
                clickConsumer.setVisibility(View.VISIBLE);
                ((ViewGroup) rootView).removeView(videoFrame);
            }
            this.isVisibleToUser = isVisibleToUser;
        }
        // When showing triggers a reload, the superclass's setVisibleToUser is not called for this
        // change.
        if (!showLoading(isVisibleToUser)) {
            super.setVisibleToUser(isVisibleToUser);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    protected final ContentListAdapter.Style getStyle() {
        return ContentListAdapter.Style.CDP;
    }

    @LayoutRes
    @Override
    protected final int getLayoutId() {
        return R.layout.cdp_list_fragment;
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        adapter.getContentAdapter().setSpacing(0, true);
        videoFrame = rootView.findViewById(R.id.video_frame);
        videoView = (VideoView) videoFrame.findViewById(R.id.video);
        videoView.addFullscreenChangedListener(this);
        // Only a ContentListLoader adapter can page, so the fragment registers itself as that
        // loader's item provider and later serves loadItems.
        if (adapter instanceof ContentListLoader) {
            ContentListLoader loader = (ContentListLoader) adapter;
            loader.setItemProvider(this);
            loader.getAdapter().getPositionFromViewId(videoView);
        }
        clickConsumer = rootView.findViewById(R.id.clickConsumer);
        seriesBackground = (DownloadedImageView) rootView.findViewById(R.id.series_background);
        // The background starts offset by a full screen height, and onOffsetChanged then moves it
        // with the list.
        seriesBackground.setScrollY(-getResources().getDisplayMetrics().heightPixels);
    }

    public final void onItemClicked(ContentListAdapter.ContentItem item) {
        if (item instanceof Content) {
            // The player is initialized on the first click and reused afterwards, and items that
            // are not Content are ignored.
            if (!videoView.initialized) {
                videoView.initialize(activity, (LifecycleActivity) activity, null);
            }
            videoView.loadVideo(new MediaHolder((Content) item, true));
            videoView.setFullscreen(true);
        }
    }

    public final void onPageSelected(int position) {
        activity.onChannelStateChanged(position);
    }

    private boolean showLoading(boolean doShow) {
        boolean didLoad = false;
        if (doShow) {
            SubscriptionWorker.addListener(this);
            AccountSession.addListener(this);
            // The first call, from onCreate, only records the level, and later calls compare it
            // against the account's current level.
            if (subscriptionLevel != null) {
                didLoad = initItemsIfNeeded();
            } else {
                subscriptionLevel = AccountSession.getSubscriptionLevel();
            }
        } else {
            SubscriptionWorker.removeListener(this);
            AccountSession.removeListener(this);
        }
        return didLoad;
    }

    private boolean initItemsIfNeeded() {
        boolean didLoad = false;
        LoginSession.SubscriptionLevel tmp = AccountSession.getSubscriptionLevel();
        // A reload happens only when the level has changed, for example after a login moves the
        // account to a different level; an unchanged level returns false and leaves the list
        // alone.
        if (tmp != subscriptionLevel) {
            subscriptionLevel = tmp;
            setLoadingState(false);
            // Clearing and reloading are posted to run later, and the adapter is set again on lv
            // before loadContent refills it.
            ContentHelper.post(new Runnable() {
                @Override
                public final void run() {
                    clearAdapter();
                    lv.setAdapter(adapter);
                    loadContent();
                }
            });
            didLoad = true;
        }
        return didLoad;
    }

    @Override
    public final void onLoginChanged(boolean loggedIn) {
        initItemsIfNeeded();
    }

    @Override
    public final void onSubscribed() {
        initItemsIfNeeded();
    }

    @Override
    protected final void setAdapterItems(ArrayList<ContentListAdapter.ContentItem> items) {
        // Null or empty item lists are dropped without reaching the superclass.
        if (items != null && items.size() > 0) {
            // On phones, once the feed still has items, the feed becomes the list's paged source
            // and the footer is shown.
            if (!ContentHelper.isTabletDisplay() && feed != null) {
                List<?> pageItems = feed.getItems();
                // A feed with no items yet counts as finished and is not attached as a paged
                // source.
                boolean feedDone = pageItems == null || pageItems.isEmpty();
                boolean isFp = adapter instanceof ContentListLoader;
                if (!feedDone && isFp) {
                    ((ContentListLoader) adapter).setSource(feed);
                    adapter.getContentAdapter().footerVisible = true;
                }
            }
            super.setAdapterItems(items);
        }
    }

    @Override
    @NonNull
    public final List<ContentListAdapter.ContentItem> loadItems(PageBuilder.Pageable<?> pageable) {
        List<ContentListAdapter.ContentItem> result = new ArrayList<>();
        try {
            // Locking on the pageable keeps concurrent page loads of the same feed from
            // interleaving the load, the append and the remaining-count update.
            synchronized (pageable) {
                ContentListItem feed = (ContentListItem) pageable;
                ContentListModule.ContentPageLoader loader = feed.getLoader();
                int offset = feed.getItems().size();
                List items = loader.load();
                feed.appendItems(items);
                feed.remainingCount = loader.remaining;
                for (int i = 0, z = items.size(); i < z; i++) {
                    Content content = (Content) items.get(i);
                    ContentItem item = ((CatalogItemFactory) ContentParser.getInstance())
                            .createItemFromContent(content, ContentListAdapter.ItemStyle.DETAILS);
                    // Contents the factory cannot turn into an item are skipped, so the result can
                    // be shorter than the loaded page.
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and whatever was converted so far is returned, possibly an
            // empty list; items already appended to the feed stay there.
            Logger.warn(PageBuilder.class, "Error loading next page of feed items", e);
        }
        return result;
    }

    @Override
    public final void onOffsetChanged(int offset) {
        if (seriesBackground != null) {
            // Clamped to zero or below: an offset of -300 scrolls by -300, while 120 gives 0.
            seriesBackground.setScrollY(Math.min(0, offset));
        }
    }

    @Override
    protected final void addItems(@NonNull ArrayList<PageItem> items) {
        // Only the first ContentListItem in the batch is kept as the feed, and a batch without one
        // leaves the previous feed in place.
        for (PageItem item : items) {
            if (item instanceof ContentListItem) {
                feed = (ContentListItem) item;
                break;
            }
        }
        super.addItems(items);
        if (isActivityActive()) {
            // Posted to the UI thread, so the visibility change applies whichever thread calls
            // addItems.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (seriesBackground != null) {
                        seriesBackground.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public final int getMenuMode(boolean instanceofsuper) {
        // Article content uses the article menu (5); anything else the CDP menu (4), including null content.
        return content != null && content.type == Content.Type.ARTICLE ? 5 : 4;
    }

    @Override
    public final void share(String title, String url) {
        ContentHelper.shareText(title, url, activity);
    }

    @Override
    public final void onFullscreenChanged(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
        // Re-evaluates the ad, since shouldHideAds below treats fullscreen video as obscuring it.
        refreshAdObscured();
    }

    @Override
    public final void onAutoExitFullscreen() {
    }

    @Override
    protected final boolean shouldHideAds() {
        return super.shouldHideAds() || isFullscreen;
    }
}
