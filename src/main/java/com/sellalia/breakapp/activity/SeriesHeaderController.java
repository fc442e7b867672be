/*
 * Renders a channel's content either as a series layout with a hero frame or as a plain horizontal
 * channel list. The constructor finds the series root and hero frame and registers for layout
 * changes. onChannelContentReady picks the layout for each feed, builds the list adapter through
 * the activity and wires up the list. hideBillboard and onLayoutChange share screenHeight to size
 * the hero as a fraction of it. onClick turns a tap on the hero into a switch to a section holding
 * only the hero item.
 */
package com.sellalia.breakapp.activity;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.breakapps.breakdotcom.R;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.activity.ChannelListWorker;
import com.sellalia.common.catalog.contentlist.renderers.HeroImageRenderer;
import com.sellalia.common.catalog.network.feed.FeaturedItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.devsmart.android.ui.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public final class SeriesHeaderController extends ChannelListWorker implements View.OnLayoutChangeListener
{
    /**
     * Hero container inside the series root; it stays null when the activity has no series root,
     * which makes hasHeroContent false for every feed.
     */
    private View heroFrame;
    /**
     * Height in pixels used to size the hero; it is 0 until a layout change or the display metrics
     * set it.
     */
    private int screenHeight;

    /**
     * Views are looked up once here; without a series root no layout listener is added, so
     * screenHeight can only come from the display metrics.
     */
    @SuppressWarnings("ConstantConditions")
    public SeriesHeaderController(@NonNull final MainActivity activity)
    {
        super(activity);

        final ViewGroup seriesRoot = (ViewGroup)activity.findViewById(R.id.series_root);
        if (seriesRoot != null)
        {
            seriesRoot.addOnLayoutChangeListener(this);
            heroFrame = seriesRoot.findViewById(R.id.series_hero_frame);
        }
    }

    /**
     * Returns without touching any view when the container or the item list is null. With a hero,
     * the strip uses SINGLE_MODULE style and the hero shows the first item's image, follow button
     * and flag. Otherwise the hero is hidden and the horizontal list uses CHANNEL style. Both
     * branches then attach the adapter, restore the feed's offset and show the list's parent.
     */
    @Override public final void onChannelContentReady(final ViewGroup listContainer,
                                                      @NonNull final FeedSection feed,
                                                      final List<ContentListAdapter.ContentItem> content)
    {
        if (listContainer == null || content == null)
            return;

        if (hasHeroContent(feed))
        {
            heroFrame.setVisibility(View.VISIBLE);
            horizontalList = (HorizontalListView)listContainer.findViewById(R.id.series_item_content);

            final List<ContentListAdapter.ContentItem> adaptedContentList;
            if (feed.firstItem instanceof FeaturedItem)
            {
                // The featured item is shown in the hero frame, so the list starts after it.
                heroFrame.setOnClickListener(this);
                // Example: with 5 items the list gets items 1 to 4 and a capacity of 4; with 0
                // items max keeps the capacity at 0 and the loop never runs.
                adaptedContentList = new ArrayList<>(Math.max(0, content.size() - 1));
                for (int i = 1, n = content.size(); i < n; ++i)
                    adaptedContentList.add(content.get(i));
            }
            else
            {
                // Removes any click listener left from an earlier featured feed, because here the
                // first item stays in the list.
                heroFrame.setOnClickListener(null);
                adaptedContentList = new ArrayList<>(content);
            }

            listAdapter = activity.createListController(horizontalList,
                    feed,
                    feed.contentList,
                    adaptedContentList,
                    ContentListAdapter.Style.SINGLE_MODULE);

            if (feed != null && heroFrame != null)
            {
                final TextView follow = (TextView)heroFrame.findViewById(R.id.follow);

                if (follow != null)
                {
                    // The listener reads the listAdapter field when it is tapped, so it uses
                    // whichever adapter is current at that moment.
                    if (ContentHelper.shouldPromptFollow(feed.firstItem))
                    {
                        follow.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public final void onClick(@NonNull final View view)
                            {
                                HeroImageRenderer.followFeed(view, listAdapter.getContentAdapter(), feed.firstItem, activity);
                            }
                        });
                        follow.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        follow.setVisibility(View.GONE);
                    }
                }

                final AnimationImageView loading = (AnimationImageView)heroFrame.findViewById(R.id.series_hero_loading);
                final DownloadedImageView image = (DownloadedImageView)heroFrame.findViewById(R.id.series_hero_image);
                // The gallery background colour fills the image while the first item's large
                // thumbnail downloads, with the loading view passed along.
                final int backgroundColor = ContextCompat.getColor(BaseApplication.getInstance(), R.color.contentGallery_imageBackground);
                image.download(ContentHelper.getLargeThumbnailUrl(feed.firstItem.resolveImageUrl()), backgroundColor, loading);
                heroFrame.setVisibility(View.VISIBLE);
                final ImageView flag = (ImageView)heroFrame.findViewById(R.id.flag);

                // The flag shows only for a featured first item whose enabled field is true; any
                // other first item hides it.
                if (feed.firstItem instanceof FeaturedItem && ((FeaturedItem)feed.firstItem).enabled)
                {
                    flag.setImageResource(R.drawable.flag);
                    flag.setVisibility(View.VISIBLE);
                }
                else
                {
                    flag.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if (heroFrame != null)
                heroFrame.setVisibility(View.GONE);

            horizontalList = (HorizontalListView)listContainer.findViewById(R.id.horizontal_list);
            listAdapter = activity.createListController(horizontalList,
                    feed,
                    feed.contentList,
                    content,
                    ContentListAdapter.Style.CHANNEL);
        }

        //noinspection ConstantConditions
        listAdapter.getContentAdapter().relayoutFrom(0);
        // The feed is stored as the list's tag, its saved offset restores the scroll position, and
        // this controller receives scroll events.
        horizontalList.setAdapter(listAdapter);
        horizontalList.setTag(feed);
        horizontalList.setSelection(feed.offset);
        ((HorizontalListView)horizontalList).setOnScrolledListener(this);
        // The list's parent becomes the stored container and is made visible, whatever container
        // was passed in.
        this.listContainer = (ViewGroup)horizontalList.getParent();
        this.listContainer.setVisibility(View.VISIBLE);

        // The hero is sized from selectedChannel, not from feed.
        hideBillboard();
    }

    /**
     * True only when a hero frame exists and the feed is non-null and reports a collection hero.
     */
    private boolean hasHeroContent(final FeedSection feed)
    {
        return heroFrame != null && feed != null && feed.hasCollectionHero();
    }

    /**
     * Resizes the hero only when the selected channel has a hero and the frame is visible, and
     * reads the display height if no height is known yet. Example: with screenHeight 1920,
     * portrait gives 1920*2/5 = 768 pixels and landscape gives 1920/3 = 640.
     */
    private void hideBillboard()
    {
        if (hasHeroContent(selectedChannel) && heroFrame.getVisibility() == View.VISIBLE)
        {
            if (screenHeight <= 0)
                screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

            final int heroHeight;

            if (ContentHelper.isLandscape())
                heroHeight = screenHeight / 3;
            else
                heroHeight = screenHeight * 2 / 5;

            ContentHelper.setHeight(heroFrame, heroHeight);
        }
    }

    /**
     * Tracks the series root's height rather than the screen's. Example: with top 0 and bottom
     * 1800, screenHeight becomes 1800 and the hero is resized. A layout pass that keeps the same
     * height does nothing.
     */
    @Override public final void onLayoutChange(final View v,
                                               final int left,
                                               final int top,
                                               final int right,
                                               final int bottom,
                                               final int oldLeft,
                                               final int oldTop,
                                               final int oldRight,
                                               final int oldBottom)
    {
        final int newHeight = bottom - top;

        if (newHeight != screenHeight)
        {
            screenHeight = newHeight;
            hideBillboard();
        }
    }

    /**
     * A hero tap is ignored when there is no selected channel or it has no first item; views with
     * any other id go to the base class.
     */
    @Override public final void onClick(@NonNull final View view)
    {
        if (view.getId() == R.id.series_hero_frame)
        {
            if (selectedChannel != null && selectedChannel.firstItem != null)
            {
                // Show the hero item as its own section.
                switchChannel(new FeedSection(selectedChannel.firstItem), true);
                refreshSelectedView();
            }
        }
        else
        {
            super.onClick(view);
        }
    }
}
