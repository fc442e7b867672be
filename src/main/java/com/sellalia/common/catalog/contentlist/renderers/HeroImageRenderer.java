/*
 * Renders a hero image row for a page-builder asset item, with an optional follow button below the
 * image, and handles taps on that button. The row height is reported both as span and as item
 * offset. It is an image height that depends on orientation, plus the button height when following
 * is available. createItemView binds the hero asset image and keeps the feed, the adapter and a
 * weak activity reference in a tag on the button, so onClick can pass them to followFeed.
 * followFeed adds the feed to the stored followed-feeds list when the watchlist feature is on,
 * then shows either a confirmation dialog or an unavailable dialog.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.a.ContentAssetItem;
import com.sellalia.common.catalog.models.FollowableFeed;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.NotificationHandler;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.TextImageView;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class HeroImageRenderer extends ContentListDefaults implements View.OnClickListener {

    @Override
    public int getSpan(@NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item,
                       int position, int selectedPosition, int offset) {
        // Returns the same value as getItemOffset, so the list advances by exactly this row's own
        // height.
        return getFollowRowHeight(adapter, (ContentAssetItem)item);
    }


    @Override
    public int getItemOffset(@NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item,
                             int normalizedStartPos, int position, int leadingItemsCount) {
        return getFollowRowHeight(adapter, (ContentAssetItem) item);
    }

    public static void followFeed(@NonNull View view, @NonNull BaseAdapter adapter, @NonNull PageItem feed, MainActivity activity) {
        // A null activity ends the call before any tracking, saving or dialog. This happens, for
        // example, when the weak reference in the button tag has been cleared.
        if (activity == null) return;

        Tracker.trackEvent("Follow", "Follow".toLowerCase(), feed.title, Long.valueOf(feed.itemId));

        // Read once, before the branch, because both dialogs use it for their OK button text.
        final int dialogBtnTextColor = ContextCompat.getColor(activity, R.color.themed_dialog_btn_text_default);
        if (AppFeatures.instance.watchlistEnabled) {
            FollowableFeed followableFeed = new FollowableFeed(feed.title, feed.navigationUrl);
            // The stored list can be null when nothing has been saved yet; a new empty list is
            // used in that case.
            List<FollowableFeed> followedFeeds = AppPreferences.getFollowedFeeds();
            if (followedFeeds == null) {
                followedFeeds = new ArrayList<>();
            }

            // contains relies on FollowableFeed equality, so following a feed that is already
            // stored neither adds a duplicate nor saves again.
            if (!followedFeeds.contains(followableFeed)) {
                followedFeeds.add(followableFeed);
                AppPreferences.saveFollowedFeeds(followedFeeds);
            }

            NotificationHandler.getInstance().sendNotificationState();
            // Hides the tapped button at once. Only on non-tablet displays is the adapter also
            // told to redraw its rows.
            view.setVisibility(View.GONE);
            if (!Utils.isTabletDisplay())
                adapter.notifyDataSetChanged();

            // The cast requires the MainActivity passed in to be a LifecycleActivity as well, or
            // it throws.
            ThemedDialogBuilder.create(activity, "Settings", "feed_followed")
                    .setDescription(R.string.follow_feed_alert_description)
                    .addButton(R.string.ok, dialogBtnTextColor, R.drawable.themed_dialog_btn, null)
                    .show((LifecycleActivity) activity);
        } else {
            ThemedDialogBuilder.create(activity, "Settings", "feed_not_followable")
                    .setDescription(R.string.follow_feed_alert_unavailable_description)
                    .addButton(R.string.ok, dialogBtnTextColor, R.drawable.themed_dialog_btn, null)
                    .show((LifecycleActivity) activity);
        }
    }

    @NonNull
    @Override
    public View createItemView(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item,
                        int viewSpan, int position, View convertView, ViewGroup listView) {
        ContentAssetItem assetItem = (ContentAssetItem)item;
        View view;
        HeroHolder holder;

        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.content_item_hero_image, listView, false);
            holder = new HeroHolder();
            holder.thumbnail = (DownloadedImageView)view.findViewById(R.id.thumbnail);
            holder.loading = (AnimationImageView)view.findViewById(R.id.loading);
            holder.followButton = (TextImageView)view.findViewById(R.id.follow);

            // The tag is created only with a newly inflated view and then travels with it through
            // recycling; its feed field is filled in during binding. The activity is held weakly
            // so the button does not keep the activity alive.
            FollowTag tag = new FollowTag();
            tag.activity = new WeakReference<>((MainActivity)activity);
            tag.adapter = adapter;
            holder.followButton.setTag(tag);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeroHolder)view.getTag();
        }

        FollowTag tag = (FollowTag)holder.followButton.getTag();

        // The image download, click listener and feed are rebound only when viewSpan differs from
        // the value this holder last stored. Because the holder starts at -1, the first bind
        // always runs.
        if (holder.boundPosition != viewSpan) {
            holder.boundPosition = viewSpan;

            int imageBkgColor = ContextCompat.getColor(activity, R.color.contentGallery_imageBackground);
            String imageUrl = assetItem.getAsset(PageBuilderItemBase.AssetTag.COLLECTION_HERO);
            holder.thumbnail.download(imageUrl, imageBkgColor, holder.loading);
            holder.followButton.setOnClickListener(this);
            tag.feed = assetItem.content;
        }

        // Show the follow button only when the feed can be followed, else hide it
        ContentHelper.setVisibilityIfChanged(holder.followButton, ContentHelper.shouldPromptFollow(assetItem.content) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.follow) {
            FollowTag tag = (FollowTag)v.getTag();
            // If the activity has been collected, get returns null and followFeed returns without
            // doing anything.
            followFeed(v, tag.adapter, tag.feed, tag.activity.get());
        }
    }

    /**
     * Portrait uses a 16:9 image height from the viewport height: 1920 / 1.7777778 gives 1080,
     * plus the button height. Landscape uses half the viewport width: 1920 gives 960, plus the
     * button height.
     */
    private static int getFollowRowHeight(@NonNull ContentListAdapter adapter, @NonNull ContentAssetItem item) {
        int followButtonHeight = getFollowButtonHeight(item);
        if (ContentHelper.isLandscape()) {
            return adapter.viewportWidth / 2 + followButtonHeight;
        } else {
            return (int) (adapter.viewportHeight / 1.7777778F) + followButtonHeight;
        }
    }

    private static int getFollowButtonHeight(@NonNull ContentAssetItem item) {
        // The button height is counted only when the watchlist feature is on, the display is not
        // TV and the feed is followable. Otherwise it adds 0 and the row is image-only.
        boolean showFollowButton = AppFeatures.instance.watchlistEnabled
                && ContentHelper.currentDisplayType() != ContentHelper.DisplayType.TV
                // Show follow button if feed is followable
                && item.content.followable;
        return showFollowButton ? BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.follow_btn_height) : 0;
    }

    private static final class FollowTag {
        public PageItem feed;
        public BaseAdapter adapter;
        public WeakReference<MainActivity> activity;
    }

    private static final class HeroHolder {
        /**
         * Starts at -1 so the first comparison in createItemView never matches and a full bind
         * always happens.
         */
        public int boundPosition = -1;
        public DownloadedImageView thumbnail;
        public AnimationImageView loading;
        public TextView followButton;
    }
}
