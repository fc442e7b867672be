package com.sellalia.common.catalog.activity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.ChannelPagerAdapter;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.network.feed.NavigationItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.InfiniteViewPager;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel navigator implementation that uses a view pager.
 */
public final class ChannelPagerController extends ChannelNavigator implements ViewPager.OnPageChangeListener
{
	/**
	 * Only the first setChannels call is treated differently.
	 */
	private boolean initialListShown;
	private InfiniteViewPager pager;
	private ChannelPagerAdapter pagerAdapter;

	public ChannelPagerController(@NonNull MainActivity activity)
	{
		super(activity);
	}

	/**
	 * Sets the channels to display in the view pager. The first call keeps the current channels;
	 * later updates are applied.
	 *
	 * @param newChannels
	 * 		The new channels.
	 */
	@Override
	protected final void setChannels(ArrayList<NavigationItem> newChannels, boolean restare)
	{
		// The first update passes the channels already held instead of the argument, so what is on
		// screen is not replaced. Later calls pass through unchanged.
		if (!initialListShown) {
			initialListShown = true;
			// Keep the current channels the first time
			newChannels = channels;
		}
		super.setChannels(newChannels, restare);
	}

	/**
	 * Re-assigns itself to the view pager.
	 */
	@Override
	protected final void refreshViews(FeedSection defaultChannel)
	{
		// A new adapter is built on every refresh; the listener is attached before the adapter is
		// set.
		pager = (InfiniteViewPager)activity.findViewById(R.id.pager);
		pagerAdapter = new ChannelPagerAdapter(activity, pager, this);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(pagerAdapter);
		// Display the new channels
		super.refreshViews(defaultChannel);
		// Reselect channel if it has changed
		FeedSection selectedChannel = this.selectedChannel;
		// Jumps without animation so no swipe is tracked.
		if (pager != null && selectedChannel != null) {
			if (pager.getCurrentItem() != selectedChannel.position) {
				// Need to reselect
				pager.setCurrentItem(selectedChannel.position, false);
			}
		}
	}

	@Override
	final boolean goBack()
	{
		FeedSection oldChannel = selectedChannel;
		boolean backPress = super.goBack();
		// Only a channel change needs a rebind; an unchanged back press leaves the view alone.
		if (oldChannel != selectedChannel) {
			// The channel has changed, refresh the current selection
			refreshSelectedView();
		}
		return backPress;
	}

	/**
	 * Selects a channel by scrolling to its position.
	 */
	@Override
	final void selectChannel(@NonNull FeedSection channel)
	{
		FeedSection oldChannel = selectedChannel;
		super.selectChannel(channel);
		// If the pager is already at this position, no page change follows, so the view is rebound
		// here. Otherwise setCurrentItem leads to onPageSelected.
		if (pager == null || pager.getCurrentItem() == channel.position) {
			if (oldChannel != selectedChannel) {
				View channelView = findChannelView(channel);
				if (channelView != null) {
					// Ensure the channel view is up to date
					bindChannel(channelView, channel);
				}
			}
		} else {
			// Need to scroll to new position
			pager.setCurrentItem(channel.position, false);
		}
	}

	/**
	 * Switches to the given channel and refreshes the selected view if animated.
	 *
	 * @param channel
	 * 		The channel to switch to.
	 * @param animated
	 * 		{@code true} if switching to this channel should be animated.
	 */
	@Override
	public final void switchChannel(FeedSection channel, boolean animated)
	{
		super.switchChannel(channel, animated);
		if (animated) {
			refreshSelectedView();
		}
	}

	/**
	 * Rebinds the view of the previously selected channel if its channel has changed.
	 */
	@Override
	protected final void setSelection(FeedSection selectedChannel, int index)
	{
		FeedSection oldChannel = this.selectedChannel;
		super.setSelection(selectedChannel, index);

		// Rebind the previous channel
		if (oldChannel != null && oldChannel != Utils.safeGet(channelItems, oldChannel.position) && oldChannel.position != index) {
			View lastView = findChannelView(oldChannel);
			if (lastView != null) {
				// May be null when the old position is beyond the new channel list.
				FeedSection newChannel = Utils.safeGet(channelItems, oldChannel.position);
				bindChannel(lastView, newChannel);
			}
		}
	}

	/**
	 * Hides the channel's content list in the view pager while it is rebinding.
	 */
	@Override
	final void bindChannel(@NonNull View channelView, FeedSection newChannel)
	{
		// The list stays hidden until onChannelContentReady makes it visible again.
		ListView list = (ListView)channelView.findViewById(R.id.list);
		if (list != null) {
			list.setVisibility(View.INVISIBLE);
		}
		super.bindChannel(channelView, newChannel);
	}

	/**
	 * Drops view references; refreshViews recreates both.
	 */
	@Override
	public final void clearViews()
	{
		pagerAdapter = null;
		pager = null;
	}

	@Override public final void onPageScrollStateChanged(int state)
	{
		// Unused
	}

	@Override public final void onPageScrolled(int arg0, float arg1, int arg2)
	{
		// Unused
	}

	/**
	 * If the new channel was scrolled to, refreshes it and gives focus to its view.
	 *
	 * @param index
	 * 		The new view pager index.
	 */
	@Override
	public final void onPageSelected(int index)
	{
		// Convert to item index
		int size = channelItems.size();
		// Pager positions are shifted by one from channel indexes. With 5 channels, pager 0 gives
		// -1, which wraps to channel 4, and pager 6 gives 5, which wraps to channel 0.
		index -= 1;
		int channelIndex;
		// Reselecting the same page skips wrapping and tracking.
		if (index == selectedIndex) {
			channelIndex = index;
		} else {
			channelIndex = index;
			if (channelIndex < 0) {
				channelIndex += size;
			} else if (channelIndex >= size) {
				channelIndex -= size;
			}
			// Only a one step swipe not caused by a click selects and tracks. The difference uses
			// the unwrapped index, so -1 against 0 still counts as one step.
			if (Math.abs(selectedIndex - index) == 1 && !itemClicked) {
				// Only select channels to either side
				selectChannelAt(channelIndex);
				FeedSection fromChannel = channelItems.get(selectedIndex);
				FeedSection toChannel = channelItems.get(channelIndex);
				String analyticsName = toChannel.title + "_from_" + fromChannel.title;
				if (index < selectedIndex) {
					// Swiped to the previous channel
					Tracker.trackLabeledAction("Channels", "swipe_left", analyticsName);
				} else {
					// Swiped to the next channel
					Tracker.trackLabeledAction("Channels", "swipe_right", analyticsName);
				}

				// Channel views are tagged with their channel position, as findChannelView
				// expects.
				View channelView = pager.findViewWithTag(channelIndex);
				ChannelPagerAdapter.retryNetworkError(channelView);
			}
		}
		// Cleared on every page selection, so a click affects only the next one.
		itemClicked = false;
		setSelectedIndex(channelIndex);
	}

	/**
	 * Finds the channel view in the current view pager.
	 *
	 * @param channel
	 * 		The channel to find.
	 * @return The view, or {@code null} if it was not created yet.
	 */
	@Nullable
	@Override
	protected final View findChannelView(FeedSection channel)
	{
		if (pager != null && channel != null) {
			return pager.findViewWithTag(channel.position);
		}
		return null;
	}

	/**
	 * Set the display title by assigning to the header label.
	 */
	@Override
	protected final void onChannelViewReady(FeedSection channel, @NonNull View channelView,
	                                        String displayName)
	{
		// Determine header text color
		TextView headerText = (TextView)channelView.findViewById(R.id.header_text);
		// Color is applied only for a known channel; the text is always set.
		if (channel != null) {
			FeedSection.applyTextColor(headerText, channel.textColors);
		}
		headerText.setText(displayName);
	}

	/**
	 * Show a content module in the channel's list view.
	 */
	@Override
	public final void onChannelContentReady(@NonNull ViewGroup channelView, @NonNull FeedSection channel, List<ContentListAdapter.ContentItem> newItems)
	{
		if (newItems != null) {
			// Copy the list so the original stays untouched
			List items = new ArrayList<>(newItems);

			// Hero items are put in front only when firstItem is a ContentListItem.
			if (channel.firstItem instanceof ContentListItem) {
				List<ContentItem> heroItems = ((CatalogItemFactory)ContentParser.getInstance())
						.createFeedItems(channel.firstItem, ContentListAdapter.ItemStyle.HERO);
				if (!Utils.isEmptyCollection(heroItems)) {
					items.addAll(0, heroItems);
				}
			}
			ListView contentList = (ListView)channelView.findViewById(R.id.list);
			ContentListController adapter = activity.createListController(contentList, channel,
			                                                           channel.contentList, items,
			                                                           ContentListAdapter.Style.CHANNEL);
			// Lists without nested items get zero spacing.
			if (!channel.hasNestedItems) {
				adapter.getContentAdapter().setSpacing(0, true);
			}

			DownloadedImageView background = (DownloadedImageView)channelView.findViewById(R.id.channel_page_background);
			FeedSection.checkActivity(activity, background);

			contentList.setAdapter(adapter);
			contentList.setDividerHeight(0);
			contentList.setTag(channel);
			// Restore the scroll position before the scroll listener is set
			contentList.setSelectionFromTop(channel.offset, channel.limit);
			contentList.setOnScrollListener(this);

			// Make it visible after a rebind
			contentList.setVisibility(View.VISIBLE);
		}
	}

	@NonNull
	@Override
	protected final AnimationImageView channelLoadingView(@NonNull View channelView)
	{
		return (AnimationImageView)channelView.findViewById(R.id.channel_loading);
	}

	/**
	 * Resets the adapter so all content lists are rebound to the channel listener.
	 */
	@Override
	protected final void onChannelsUnbound()
	{
		// Keeps the current pager position across the new adapter so the user stays on the same
		// page.
		if (pager != null && pagerAdapter != null) {
			int index = pager.getCurrentItem();
			pagerAdapter = new ChannelPagerAdapter(activity, pager, this);
			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(index, false);
		}
	}

	/**
	 * Returns the view's top in pixels, not a pager index.
	 */
	@Override
	protected final int channelPositionOf(@NonNull View view)
	{
		return view.getTop();
	}
}
