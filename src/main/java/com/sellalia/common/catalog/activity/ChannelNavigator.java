/*
 * Drives the channel navigation menu: it turns the loaded menu into channel sections held in
 * static collections shared by every navigator instance, draws them either through a ListView
 * adapter or as child views of a plain container, and tracks the selected channel with a back
 * history. Loading starts in loadChannels; onMenuLoaded hands the filtered items to setChannels on
 * the UI thread, which indexes the sections and calls refreshViews to rebuild rows, restore the
 * selection and run any action queued by runWhenLoaded. bindChannel starts a section's content
 * load, and onItems, onPageLoaded, showNoContent and showNetworkError then update that channel's
 * view on the UI thread, while subclasses supply the concrete views. A billboard ad in its own
 * root view is created, sized, retagged per channel type and closed with a shrinking animation.
 */
package com.sellalia.common.catalog.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.network.feed.CollectionItem;
import com.sellalia.common.catalog.network.feed.CommentsButtonItem;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.CurrentContentItem;
import com.sellalia.common.catalog.network.feed.FeaturedItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.network.feed.HeroItem;
import com.sellalia.common.catalog.network.feed.MenuButtonItem;
import com.sellalia.common.catalog.network.feed.NavigationItem;
import com.sellalia.common.catalog.network.feed.NextContentItem;
import com.sellalia.common.catalog.network.feed.NextContentListItem;
import com.sellalia.common.catalog.network.feed.RelatedButtonItem;
import com.sellalia.common.catalog.network.feed.SingleFeed;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.ads.AdCallback;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public abstract class ChannelNavigator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener,
        View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, FeedSection.ItemsCallback, AdCallback, PageBuilder.DownloadListener, PageBuilder.NextPageListener<Content> {
    /**
     * Full menu in order, including rows that are not sections, such as menu buttons; static, so a
     * newly built navigator can redraw a menu loaded by an earlier one.
     */
    protected static ArrayList<NavigationItem> channels;
    /**
     * Only the FeedSection entries of channels, in menu order; each section's index here equals
     * the position field that setChannels assigns to it.
     */
    protected static ArrayList<FeedSection> channelItems;
    /**
     * The same sections keyed by itemId, used by refreshViews to find the previous selection after
     * a reload.
     */
    protected static SparseArray<FeedSection> channelsById;
    /**
     * Set by setRefreshPending and cleared only by clearRefreshPending, and only once channelItems
     * exists.
     */
    private static boolean refreshPending;

    /**
     * Bundles what a content load reports back to: the navigator, the section being loaded, the
     * container to fill and the callback; it is passed as the load state and comes back in onItems
     * and onPageLoaded.
     */
    public static final class ChannelViewState {
        public final ChannelNavigator owner;
        public final FeedSection channel;
        public final ViewGroup container;
        public final FeedSection.ItemsCallback listener;

        public ChannelViewState(ChannelNavigator owner, @NonNull FeedSection channel, ViewGroup container, FeedSection.ItemsCallback listener) {
            this.owner = owner;
            this.channel = channel;
            this.container = container;
            this.listener = listener;
        }
    }

    /**
     * Runtime subclass, used as the logging source.
     */
    protected final Class<?> ownerClass = getClass();
    public final MainActivity activity;
    protected ArrayAdapter<NavigationItem> channelAdapter;
    /**
     * Previously selected sections, pushed by applySelection when history is requested and popped
     * by goBack.
     */
    private final ArrayDeque<FeedSection> channelHistory;
    private final ColorStateList normalTextColor, selectedTextColor;
    protected ViewGroup channelContainer;
    protected ListView channelListView;
    protected ScrollView scrollContainer;
    /**
     * selectedIndex counts sections in channelItems, not menu rows; channelIndexOf converts it to
     * a row index.
     */
    protected int selectedIndex, lastIndex = -1;
    protected FeedSection selectedChannel;
    protected boolean itemClicked;
    /**
     * Carried from loadChannels to setChannels when the menu arrives, and cleared once channels
     * are rebuilt.
     */
    private boolean forceReload;
    /**
     * State of the most recent load started by bindChannel.
     */
    protected ChannelViewState loadingState;
    protected final String musicChannelName;
    private final String galleryUri, showsUri, articlesUri;
    /**
     * Action queued by runWhenLoaded while no menu is loaded; refreshViews runs it once and then
     * drops it.
     */
    private Runnable pendingAction;

    ViewGroup displayAdRoot;
    /**
     * Billboard frame that the close button removes; ShowBillboardRunnable reveals the close
     * button only while this is set.
     */
    AdFrame billboardAd;
    View billboardCloseButton;
    boolean billboardShown;
    /**
     * Ad frame currently shown in displayAdRoot, created by showBillboard or passed to showAd, and
     * retagged whenever the selection changes.
     */
    private AdFrame channelAd;

    /**
     * Returns 0 until a menu has been loaded.
     */
    public static int channelCount() {
        return channelItems == null ? 0 : channelItems.size();
    }

    @Nullable
    public static FeedSection channelAt(int offset) {
        return ContentHelper.safeGet(channelItems, offset);
    }

    @Nullable
    public static FeedSection channelById(int itemId) {
        return channelsById == null ? null : channelsById.get(itemId);
    }

    /**
     * Runs r at once if the menu is loaded; otherwise stores it, replacing any earlier pending
     * action, so only the latest one runs after the next refreshViews.
     */
    public final void runWhenLoaded(@NonNull Runnable r) {
        if (channels != null) {
            pendingAction = null;
            r.run();
        }
        else
            pendingAction = r;
    }

    /**
     * The menu arrives through onMenuLoaded or onError; onMenuLoaded hides the spinner shown here.
     */
    public final void loadChannels(boolean force) {
        forceReload = force;
        PageBuilder.loadMenu(this, activity);
        setLoadingVisible(true);
    }

    /**
     * Reads the channel URIs that adTagFor compares against, registers the feed item factories
     * with PageBuilder, sets up one of two display modes, and finally calls setChannels with the
     * static list so an already loaded menu is redrawn at once.
     */
    public ChannelNavigator(@NonNull MainActivity activity) {
        this.activity = activity;
        Resources res = activity.getResources();
        musicChannelName = res.getString(R.string.channel_with_music_list_item);
        galleryUri = res.getString(R.string.channel_uri_galleries);
        showsUri = res.getString(R.string.channel_uri_shows);
        articlesUri = res.getString(R.string.channel_uri_articles);

        ViewGroup channelView = (ViewGroup)activity.findViewById(R.id.channels);

        displayAdRoot = (ViewGroup)activity.findViewById(R.id.channel_display_ad_root);
        if (displayAdRoot != null) {
            billboardCloseButton = displayAdRoot.findViewById(R.id.billboard_ad_close);
            if (billboardCloseButton != null) {
                billboardCloseButton.setOnClickListener(this);
            }
        }
        // 5 is only the initial capacity; the deque grows as needed.
        channelHistory = new ArrayDeque<>(5);
        normalTextColor = ContextCompat.getColorStateList(activity, R.color.navigation_item_text);
        selectedTextColor = ContextCompat.getColorStateList(activity, R.color.navigation_item_text_selected);
        PageBuilder.registerFactory(new ContentListItem.ContentListFactory());
        PageBuilder.registerFactory(new FeaturedItem.FeaturedFactory());
        PageBuilder.registerFactory(new CollectionItem.CollectionFactory());
        PageBuilder.registerFactory(new SingleFeed.SingleFeedFactory());
        PageBuilder.registerFactory(new CurrentContentItem.CurrentContentFactory());
        PageBuilder.registerFactory(new NextContentItem.NextContentFactory());
        PageBuilder.registerFactory(new HeroItem.HeroFactory());
        PageBuilder.registerFactory(new NextContentListItem.NextContentListFactory());
        PageBuilder.registerFactory(new RelatedButtonItem.RelatedButtonFactory());
        PageBuilder.registerFactory(new CommentsButtonItem.CommentsButtonFactory());

        // A ListView, or no channels view at all, uses the adapter path; a missing view gets a
        // detached ListView so that path still works. Any other view becomes a plain container
        // that refreshViews fills.
        if (channelView == null || channelView instanceof ListView) {
            ListView listView = (ListView)channelView;
            if (listView == null)
                listView = new ListView(this.activity);
            channelAdapter = new ArrayAdapter<NavigationItem>(this.activity, 0) {
                @NonNull
                @Override
                public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    final NavigationItem item = getItem(position);
                    // A row is highlighted when its menu index matches the selected section's menu
                    // index; for a menu [button, A, B] with selectedIndex 1, section B is at menu
                    // index 2.
                    return createChannelView(convertView, parent, item, position == ChannelNavigator.channelIndexOf(selectedIndex));
                }

                // Every position is its own view type, so the convertView handed back to getView
                // was built for that same row; positions must stay below this declared count of
                // 50.
                @Override
                public final int getViewTypeCount() {
                    return 50;
                }

                @Override
                public final int getItemViewType(int position) {
                    return position;
                }
            };
            listView.setAdapter(channelAdapter);
            channelListView = listView;
            channelListView.setDividerHeight(0);
            channelListView.setOnItemClickListener(this);
        }
        else {
            channelContainer = channelView;
            // Look up the hierarchy for an enclosing ScrollView
            ViewParent p = channelView.getParent();
            // Walks up the parents until a ScrollView is found or a parent that is not a ViewGroup
            // ends the search; scrollToSelected needs this scroll view.
            while (p != null && scrollContainer == null) {
                if (p instanceof ScrollView)
                    scrollContainer = (ScrollView)p;
                else
                    p = p instanceof ViewGroup ? p.getParent() : null;
            }
        }

        setChannels(channels, true);
    }

    /**
     * Tracks a page view for the section at selectedIndex; when the remembered selectedChannel is
     * a different section, its title is appended as the source.
     */
    public final void selectCurrentChannel() {
        final FeedSection channel = ContentHelper.safeGet(channelItems, selectedIndex);
        final String fromChannelTitle = selectedChannel != null && selectedChannel != channel ? selectedChannel.title : null;
        trackChannelView(channel, fromChannelTitle);
    }

    /**
     * Only tracks the page view and leaves the selection unchanged; onItemClick calls it before
     * selectChannel.
     */
    protected final void selectChannelAt(int offset) {
        final FeedSection channel = ContentHelper.safeGet(channelItems, offset);
        trackChannelView(channel, null);
    }

    /**
     * For channel "News" coming from "Sports" the page name is "Channel_News_Sports"; a null
     * channel tracks nothing.
     */
    private void trackChannelView(final FeedSection channel, final String fromChannelTitle) {
        if (channel != null) {
            String channelName = "Channel_" + channel.title;
            if (fromChannelTitle != null)
                channelName = channelName + "_" + fromChannelTitle;
            Tracker.trackPageView(activity, channelName);
        }
    }

    protected abstract View findChannelView(FeedSection selectedChannel);

    @Override
    public final void onMenuLoaded(@NonNull final ArrayList<com.sellalia.common.network.pagebuilder.NavigationItem> v) {
        // Keeps only items of this package's NavigationItem subtype, then moves to the UI thread
        // because setChannels changes views.
        final int c = v.size();
        final ArrayList<NavigationItem> list = new ArrayList<>(c);
        for (com.sellalia.common.network.pagebuilder.NavigationItem i : v) {
            if (i instanceof NavigationItem)
                list.add((NavigationItem) i);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingVisible(false);
                setChannels(list, forceReload);
            }
        });
    }

    private void setLoadingVisible(boolean visible) {
        AnimationImageView loadingImage = (AnimationImageView)activity.findViewById(R.id.loading);
        if (loadingImage != null)
            loadingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null list changes nothing unless forced, when it clears all static state. On a non-forced
     * reload with a menu already present, the same list object, or the same itemIds in the same
     * order, returns early; e.g. old ids [3,7,9] against new [3,9,7] rebuilds. A non-forced
     * rebuild keeps the previous selection and skips tracking, while a forced or first load
     * selects the first section and tracks it.
     */
    protected void setChannels(ArrayList<NavigationItem> list, boolean force) {
        if (list == null) {
            if (force) {
                channels = null;
                channelItems = null;
                channelsById = null;
            }
            return;
        }
        FeedSection selected = null;
        boolean isInitialLoad = true;
        if (!force && !ContentHelper.isEmptyCollection(channels)) {
            if (channels == list)
                return;
            final int c = list.size();
            if (c == channels.size()) {
                boolean isRootChanged = false;
                int itemId;
                for (int i = 0; i < c; i++) {
                    itemId = list.get(i).itemId;
                    if (itemId != channels.get(i).itemId) {
                        isRootChanged = true;
                        break;
                    }
                }
                if (!isRootChanged)
                    return;
            }
            selected = selectedChannel;
            isInitialLoad = false;
        }

        // Cleared so that later loads compare against the current menu unless a caller forces them
        // again.
        forceReload = false;
        channels = list;
        channelsById = new SparseArray<>();
        channelItems = new ArrayList<>();
        int position = 0;
        FeedSection feed;
        //Assign indexes to section items
        for (NavigationItem nav : list) {
            if (nav instanceof FeedSection) {
                feed = (FeedSection)nav;
                feed.position = position;
                channelItems.add(feed);
                channelsById.put(feed.itemId, feed);
                position++;
            }
        }
        refreshViews(selected);
        if (isInitialLoad)
            selectCurrentChannel();
    }

    /**
     * Finds the previous selection in the new menu by itemId, then by case-insensitive title, and
     * falls back to the first section; it sets the selection before rebuilding the rows in either
     * display mode.
     */
    protected void refreshViews(FeedSection selected) {
        int position = 0;
        FeedSection temp;
        if (selected != null) {
            temp = channelsById.get(selected.itemId);
            if (temp == null)
                for (FeedSection fs : channelItems)
                    if (fs.title.equalsIgnoreCase(selected.title)) {
                        temp = fs;
                        break;
                    }
            position = temp == null ? 0 : temp.position;
        }
        // Goes through applySelection without history, so a changed selection clears the back
        // stack.
        setSelectedIndex(position);
        if (channelAdapter != null) {
            channelAdapter.clear();
            channelAdapter.addAll(channels);
            channelAdapter.notifyDataSetChanged();
        }

        if (channelContainer != null) {
            channelContainer.removeAllViews();
            // In container mode, nl is true only for the first section row in menu order, so that
            // row is the one drawn highlighted here.
            boolean next = true, nl;
            for (NavigationItem item : channels) {
                nl = false;
                if (next && item instanceof FeedSection) {
                    next = false;
                    nl = true;
                }
                View channelView = createChannelView(null, channelContainer, item, nl);
                channelView.setOnClickListener(this);
                channelContainer.addView(channelView);
            }
        }
        // Runs only after the rows exist and the selection is set, so the queued action sees the
        // new menu.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public final void onError() {
        // The retry action reloads the menu without forcing, so an unchanged menu does not redraw.
        ViewGroup container = (ViewGroup)activity.findViewById(R.id.channel_root);
        showNetworkError(container, new Runnable() {
            @Override
            public void run() {
                loadChannels(false);
            }
        });
    }

    protected abstract int channelPositionOf(View view);

    @Override
    public void onItems(final List<ContentListAdapter.ContentItem> items, @NonNull ChannelViewState state) {
        final ViewGroup container = state.container;
        final AnimationImageView loadingImage = channelLoadingView(container);
        final ChannelViewState finalState = state;
        if (ContentHelper.isActivityAlive(activity))
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)finalState.container.findViewById(R.id.pull_to_refresh_layout);
                        enableRefresh(finalState, refreshLayout);
                        onChannelContentReady(finalState.container, finalState.channel, items);
                        // Stores the items under the container's own id as the tag key, so they
                        // can be read back from that view.
                        finalState.container.setTag(finalState.container.getId(), items);
                        loadingImage.showAnimation(false);
                    }
                });
            }
            catch (Exception ex) {
                Logger.warn(ownerClass, "Error loading channel items. ", ex);
            }

        final String channelTitle = state.channel.title;
    }

    protected abstract void onChannelViewReady(final FeedSection channel, final View channelView, String stickyAdId);

    public abstract void onChannelContentReady(ViewGroup container, @NonNull final FeedSection channel, List<ContentListAdapter.ContentItem> items);

    /**
     * Index 0 always maps to HOME_CHANNEL; other indexes compare the selected channel's
     * navigationUrl, ignoring case, with the gallery, shows and articles URIs, and no selection or
     * no match gives CHANNEL.
     */
    @NonNull
    private DfpAdWorker.AdTag adTagFor(int index) {
        if (selectedChannel == null)
            return DfpAdWorker.AdTag.CHANNEL;
        String navUri = selectedChannel.navigationUrl;
        return index == 0 ? DfpAdWorker.AdTag.HOME_CHANNEL :
                galleryUri.equalsIgnoreCase(navUri) ? DfpAdWorker.AdTag.GALLERY_CHANNEL :
                        showsUri.equalsIgnoreCase(navUri) ? DfpAdWorker.AdTag.SHOWS_CHANNEL :
                                articlesUri.equalsIgnoreCase(navUri) ? DfpAdWorker.AdTag.ARTICLE_CHANNEL : DfpAdWorker.AdTag.CHANNEL;
    }

    @Override
    public final void onPageLoaded(@NonNull final PageBuilder.Pageable<Content> page, @NonNull final Object state) {
        final ViewGroup container = ((ChannelViewState)state).container;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PageBuilder.loadNextPage(page, false, ChannelNavigator.this, null, state);
            }
        }, "loadContentItems");
        final boolean retryHidden = false;
        if (ContentHelper.isActivityAlive(activity))
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final View view = container.findViewById(R.id.request_retry);
                        if (view != null) {
                            if (retryHidden) {
                                view.setVisibility(View.INVISIBLE);
                            }
                            else {
                                view.setVisibility(View.VISIBLE);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        view.setVisibility(View.INVISIBLE);
                                        thread.start();
                                    }
                                });
                            }
                        }
                    }
                });
            }
            catch (Exception ignored) {
            }
    }

    /**
     * On the UI thread, stops the loading animation and shows the no_content view; nothing happens
     * once the activity is gone.
     */
    public final void showNoContent(@NonNull final ViewGroup container) {
        if (ContentHelper.isActivityAlive(activity))
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AnimationImageView loadingImage = channelLoadingView(container);
                        ViewGroup noContentView = (ViewGroup)container.findViewById(R.id.no_content);
                        loadingImage.showAnimation(false);
                        ContentHelper.setVisibilityIfChanged(noContentView, View.VISIBLE);
                    }
                });
            }
            catch (Exception ignored) {
            }
    }

    /**
     * Views are looked up on the calling thread and changed on the UI thread; pull-to-refresh is
     * disabled while the error is shown, and action runs when NetworkErrorView asks for a refresh.
     */
    public final void showNetworkError(@NonNull ViewGroup masterContainer, @NonNull final Runnable action) {
        if (!ContentHelper.isActivityAlive(activity))
            return;
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)masterContainer.findViewById(R.id.pull_to_refresh_layout);
        final AnimationImageView loadingImage = channelLoadingView(masterContainer);
        final ViewGroup container = (ViewGroup)masterContainer.findViewById(R.id.network_error);
        final View background = masterContainer.findViewById(R.id.network_error_background);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout != null)
                        refreshLayout.setEnabled(false);
                    if (background != null)
                        background.setVisibility(View.VISIBLE);
                    NetworkErrorView.bind(container, loadingImage, activity, new NetworkErrorView.Refreshable() {
                        @Override
                        public void refresh() {
                            action.run();
                        }
                    });
                }
            });
        }
        catch (Exception ignored) {
        }
    }

    protected abstract AnimationImageView channelLoadingView(View container);

    @Override
    public void onScroll(@NonNull AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int selectedPosition = view.isInTouchMode() ? firstVisibleItem : view.getSelectedItemPosition();
        if (selectedPosition >= 0) {
            View v = view.getChildAt(selectedPosition - firstVisibleItem);
            if (v != null) {
                FeedSection channel = (FeedSection)view.getTag();
                //Set offset and limit of channel's content
                channel.offset = selectedPosition;
                channel.limit = channelPositionOf(v);
            }
        }
    }

    public static boolean isRefreshPending() {
        return refreshPending;
    }

    public static void setRefreshPending() {
        refreshPending = true;
    }

    /**
     * Resets every section and clears the flag; with no menu loaded the flag stays set.
     */
    public static void clearRefreshPending() {
        if (channelItems != null) {
            for (FeedSection f : channelItems)
                f.reset();
            refreshPending = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Replaces any ad frames in the root with billboard at index 0, tags it for the current
     * channel type, sizes the root to initialSize and starts its refresh timer; nothing happens
     * without an ad root.
     */
    final void showAd(@NonNull AdFrame billboard, final int initialSize) {
        if (displayAdRoot != null) {
            removeBillboardViews();
            displayAdRoot.addView(billboard, 0);
            channelAd = billboard;
            channelAd.setAdTag(adTagFor(selectedIndex));
            billboardShown = true;
            setBillboardHeight(initialSize);
            billboard.setRefreshTimerEnabled(true);
        }
    }

    /**
     * Calls setSelection directly, bypassing applySelection, so the popped section is restored
     * without pushing or clearing history; false tells the caller there was nothing to go back to.
     */
    boolean goBack() {
        if (!channelHistory.isEmpty()) {
            FeedSection section = channelHistory.pop();
            setSelection(section, section.position);
            return true;
        }
        else
            return false;
    }

    /**
     * With useHistory, the section's position field is overwritten with the current selectedIndex
     * before the outgoing section is pushed to history.
     */
    public void switchChannel(FeedSection selected, boolean useHistory) {
        if (selected == null || channelItems == null)
            return;
        if (useHistory)
            selected.position = selectedIndex;
        applySelection(selected, selected.position, useHistory);
    }

    /**
     * Clears selectedChannel first so applySelection always sees a change and clears history; the
     * first section whose title matches, ignoring case, is selected at its list index, and with no
     * match selectedChannel stays null.
     */
    @Nullable
    public final FeedSection selectChannelByName(@NonNull String channelName) {
        if (channelItems != null) {
            selectedChannel = null;
            final int c = channelItems.size();
            FeedSection s;
            for (int i = 0; i < c; i++) {
                s = channelItems.get(i);
                if (channelName.equalsIgnoreCase(s.title)) {
                    applySelection(s, i, false);
                    return s;
                }
            }
        }
        return null;
    }

    @Nullable
    public final FeedSection selectChannelById(int channelId) {
        // Selects the first section with this itemId at its stored position and clears history.
        if (channelItems != null) {
            for (FeedSection s : channelItems) {
                if (s.itemId == channelId) {
                    selectChannel(s);
                    return s;
                }
            }
        }
        return null;
    }

    void selectChannel(@NonNull final FeedSection channel) {
        applySelection(channel, channel.position, false);
    }

    public final void setSelectedIndex(int position) {
        applySelection(ContentHelper.safeGet(channelItems, position), position, false);
    }

    /**
     * History changes only when the section or index changes: without useHistory the stack is
     * cleared, with it the outgoing section is pushed.
     */
    private void applySelection(FeedSection selected, int position, boolean useHistory) {
        if (selected != selectedChannel || position != selectedIndex) {
            if (!useHistory) {
                channelHistory.clear();
            }
            else if (selectedChannel != null)
                channelHistory.push(selectedChannel);
        }
        setSelection(selected, position);
    }

    /**
     * A no-op for the same section and index; otherwise it stores both, redraws the highlight in
     * whichever display mode is active and, while a billboard is shown, retags and reloads the ad
     * for the new channel type.
     */
    protected void setSelection(FeedSection selected, int position) {
        if (selected != selectedChannel || position != selectedIndex) {
            selectedIndex = position;
            selectedChannel = selected;
            if (channelListView != null)
                ((ArrayAdapter<?>)channelListView.getAdapter()).notifyDataSetChanged();
            if (channelContainer != null) {
                int selectedPosition = channelIndexOf(position);
                final int c = channels.size();
                for (int i = 0; i < c; i++) {
                    NavigationItem item = channels.get(i);
                    // Rebinds the existing child views in place instead of rebuilding the
                    // container.
                    createChannelView(channelContainer.getChildAt(i), channelContainer, item, i == selectedPosition);
                }
            }
            if (channelAd != null && billboardShown) {
                channelAd.setAdTag(adTagFor(position));
                channelAd.loadAd();
            }
        }
    }

    /**
     * Converts a section position to its menu row index; returns -1 when no menu is loaded or the
     * position has no section.
     */
    private static int channelIndexOf(int position) {
        FeedSection channelSection = ContentHelper.safeGet(channelItems, position);
        return channels == null || channelSection == null ? -1 : channels.indexOf(channelSection);
    }

    final void setBillboardHeight(final int height) {
        ContentHelper.setHeight(displayAdRoot, height);
    }

    @Override
    public void onClick(@NonNull View v) {
        // Captures the current root height, removes and destroys billboardAd, then animates the
        // height to 0 over 300 ms; this navigator resizes the root on each update and calls
        // hideBillboard at the end.
        if (v.getId() == R.id.billboard_ad_close) {
            if (displayAdRoot == null) {
                Logger.error(ownerClass, "Display ad root not found. Closing billboard without animation");
                hideBillboard();
            }
            else {
                final int height = displayAdRoot.getMeasuredHeight();
                if (billboardAd != null) {
                    displayAdRoot.removeView(billboardAd);
                    billboardAd.onDestroy(null, null);
                    billboardAd = null;
                }

                ValueAnimator valueAnimator = ValueAnimator.ofInt(height, 0);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addUpdateListener(this);
                valueAnimator.addListener(this);
                valueAnimator.setDuration(300);
                valueAnimator.start();
            }
        }
        else if (channelContainer != null) {
            // Container children are added one per menu item in menu order, so the child index is
            // the menu index that onItemClick expects.
            int index = channelContainer.indexOfChild(v);
            if (index >= 0)
                onItemClick(null, v, index, v.getId());
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // ofInt produces Integer values.
        int height = (Integer)animation.getAnimatedValue();
        setBillboardHeight(height);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        hideBillboard();
    }

    /**
     * Collapses the root to 0, then showBillboard builds a fresh ad frame that replaces any frames
     * still there.
     */
    private void hideBillboard() {
        if (displayAdRoot != null) {
            setBillboardHeight(0);
            showBillboard();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemClicked = true;
        activity.setSidePaneOpen(false);
        final NavigationItem item = channels.get(position);
        if (item instanceof MenuButtonItem)
            ((MenuButtonItem)item).open(activity);
        else if (item instanceof FeedSection) {
            FeedSection channel = (FeedSection)item;
            selectChannelAt(channel.position);
            selectChannel(channel);
        }
        Tracker.trackLabeledAction("Channels", "CloseDrawer_ChannelClick", item.title);
    }

    @NonNull
    private View createChannelView(View view, ViewGroup parent, @NonNull NavigationItem item, boolean selected) {
        ViewGroup itemView;
        if (view == null)
            itemView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.channel_list_item, parent, false);
        else
            itemView = (ViewGroup) view;
        DownloadedImageView icon = (DownloadedImageView) itemView.findViewById(R.id.icon);
        TextView label = (TextView) itemView.findViewById(R.id.name);
        View activationRoot = itemView.findViewById(R.id.navigation_item_root);
        icon.download(selected ? item.selectedAsset : item.inactiveAsset);
        if (activationRoot != null) {
            activationRoot.setActivated(selected);
        }
        label.setText(item.title);
        ColorStateList clr = item.textColors;
        if (clr != null) {
            label.setTextColor(clr);
            label.setActivated(selected);
        }
        else
            label.setTextColor(selected ? selectedTextColor : normalTextColor);
        return itemView;
    }

    /**
     * Works only when the selected section has a menu row.
     */
    public final void scrollToSelected() {
        int position = channelIndexOf(selectedIndex);
        if (position >= 0) {
            if (channelListView != null) {
                // Scrolls only when the row sits at or beyond the first or last visible position.
                if (position <= channelListView.getFirstVisiblePosition() || position >= channelListView.getLastVisiblePosition())
                    channelListView.smoothScrollToPosition(position);
            }
            else if (channelContainer != null && scrollContainer != null && position >= 0 && position < channelContainer.getChildCount()) {
                View v = channelContainer.getChildAt(position);
                int x = (int)v.getX();
                int y = (int)v.getY();
                int offsX, offsY;
                ViewGroup p = channelContainer;
                // Adds up the offsets of the container and its ancestors below the scroll view, so
                // x and y end in the scroll content's coordinates; the casts hold because the
                // constructor found scrollContainer among these ancestors.
                do {
                    offsX = (int)p.getX();
                    offsY = (int)p.getY();
                    p = (ViewGroup)p.getParent();
                    if (p != scrollContainer) {
                        x += offsX;
                        y += offsY;
                    }
                }
                while (p != scrollContainer);
                if (scrollContainer.getScrollY() > y)
                    scrollContainer.setScrollY(y);
                else {
                    // Scrolls the least needed to show the row: a row at y 200 with height 50 in a
                    // 100-pixel viewport scrolled to 0 gives y 150, so the row's bottom meets the
                    // viewport's bottom.
                    y += v.getHeight() - scrollContainer.getHeight();
                    if (scrollContainer.getScrollY() < y)
                        scrollContainer.setScrollY(y);
                }
                if (scrollContainer.getScrollX() > x)
                    scrollContainer.setScrollX(x);
                else {
                    x += v.getWidth() - scrollContainer.getWidth();
                    if (scrollContainer.getScrollX() < x)
                        scrollContainer.setScrollX(x);
                }
            }
        }
    }

    final void removeBillboardViews() {
        if (displayAdRoot != null) {
            // Walks backwards so removing a child does not shift the ones still to visit; each
            // removed AdFrame is destroyed.
            for (int i = displayAdRoot.getChildCount() - 1; i >= 0; i--) {
                View child = displayAdRoot.getChildAt(i);
                if (child instanceof AdFrame) {
                    displayAdRoot.removeViewAt(i);
                    ((AdFrame)child).onDestroy(null, null);
                }
            }
            if (billboardCloseButton != null)
                billboardCloseButton.setVisibility(View.GONE);
        }
    }

    /**
     * After this, setSelection, refreshViews and scrollToSelected skip both display modes.
     */
    public void clearViews() {
        channelListView = null;
        scrollContainer = null;
        channelContainer = null;
    }

    /**
     * Returns when the activity is gone; otherwise it needs displayAdRoot. The ad sizes depend on
     * LeanAdLoader, and this navigator is the callback whose onResult sizes the root.
     */
    final void showBillboard() {
        if (!ContentHelper.isActivityAlive(activity))
            return;

        removeBillboardViews();
        channelAd = new AdFrame(activity);
        boolean treatment = LeanAdLoader.canShowLeanAd(activity);
        AdSize[] sizes = treatment ? DfpAdWorker.defaultSizes : DfpAdWorker.phoneBannerSize;
        channelAd.bindAdWithOptions(activity, adTagFor(selectedIndex), !treatment, sizes, false, true, this, null);
        displayAdRoot.addView(channelAd);
        billboardShown = true;
    }

    /**
     * Rebinds the view the subclass finds for the current selection.
     */
    public final void refreshSelectedView() {
        View view = findChannelView(selectedChannel);
        if (view != null)
            bindChannel(view, selectedChannel);
    }

    public final void bindChannelAt(@NonNull View v, int offset) {
        bindChannel(v, ContentHelper.safeGet(channelItems, offset));
    }

    /**
     * Hides the error and no-content views and starts the loading animation; a non-null feed is
     * handed to the subclass and loaded with force, reporting to onItems through loadingState. A
     * null feed leaves the animation running.
     */
    void bindChannel(@NonNull View channelView, FeedSection feed) {
        ContentHelper.setVisibilityIfChanged(channelView.findViewById(R.id.network_error), View.GONE);
        ContentHelper.setVisibilityIfChanged(channelView.findViewById(R.id.no_content), View.GONE);
        final AnimationImageView loadingImage = channelLoadingView(channelView);
        loadingImage.showAnimation(true);
        if (feed != null) {
            onChannelViewReady(feed, channelView, feed.title);
            loadingState = new ChannelViewState(this, feed, (ViewGroup)channelView, this);
            feed.load(loadingState, true);
        }
    }

    final void setBillboardObscured(boolean visible) {
        // The flag is inverted: visible means not obscured.
        if (channelAd != null)
            channelAd.setObscured(!visible);
    }

    @Override
    public final void onResult(boolean success, Object result) {
        if (channelAd != null) {
            channelAd.setAdDownloadListener(null);
            AdSize adSize = channelAd.getAdSize();
            if (adSize != null)
                setBillboardHeight(adSize.getHeightInPixels(BaseApplication.getInstance()));
        }
    }

    protected abstract void onChannelsUnbound();

    /**
     * Enabled only when the channel already has items; a swipe reloads with force and the same
     * state, and onItems then calls this again, which stops the spinner.
     */
    public final void enableRefresh(@NonNull final ChannelViewState state, final SwipeRefreshLayout refreshLayout) {
        if (refreshLayout != null && !ContentHelper.isEmptyCollection(state.channel.items)) {
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(false);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(true);
                    state.channel.load(state, true);
                }
            });
        }
    }
}
