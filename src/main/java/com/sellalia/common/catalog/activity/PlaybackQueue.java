/*
 * Tracks a play position in a list of Content that comes either from a pageable feed or from a
 * fixed list. index always points at the next item, one past the current one. createArguments
 * writes the source and position into a Bundle, and restoreState reads them back. After each
 * change the queue recomputes nextItem and tells the listener whether it changed. When the list
 * runs out, advance either loads another page through PageBuilder, retrying failed loads with a
 * BackoffTimer, or wraps a fixed list back to its start.
 */
package com.sellalia.common.catalog.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.BackoffTimer;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;

/**
 * Wrapper around a feed or some other collection of {@link Content}.
 * Keeps track of the list size and index of the current item.
 * Provides easy access to the currently playing item in the feed.
 * Automatically updates if the feed changes.
 */
public class PlaybackQueue implements PageBuilder.PageLoadCallback<Content>
{
	/**
	 * Bundle keys shared by createArguments and restoreState.
	 */
	private static final String PLAY_CHANNEL_ID = "playChannel";
	private static final String CONTENT_MODULE_NAME = "contentModule";
	private static final String PLAY_FEED = "playFeed";
	private static final String PLAY_ITEMS = "playItems";
	private static final String PLAY_INDEX = "playIndex";
	private static final String CONTENT = "content";

	private final FeedNextListener listener;

	public Content currentItem;
	public Content nextItem;
	public FeedSection feed;
	public PageBuilder.Pageable<Content> pageFeed;
	public ArrayList<? extends Content> items;
	public int index;
	public boolean endReached;

	/**
	 * Checks the sources in priority order: section, then pageable, then a non-empty list. A
	 * section stores its id, plus its contentList when channelById cannot find that id. A
	 * non-parcelable pageable stores its current items. The index and current item are added
	 * whenever any argument is non-null, and all-null input gives an empty bundle.
	 */
	@NonNull
	public static Bundle createArguments(FeedSection section, PageBuilder.Pageable<? extends Content> pageable, ArrayList<? extends Content> list,
	                                     int currentIndex, Content current)
	{
		Bundle args = new Bundle();
		if (current != null || section != null || pageable != null || list != null) {
			if (section != null) {
				args.putInt(PLAY_CHANNEL_ID, section.itemId);
				if (ChannelNavigator.channelById(section.itemId) == null) {
					ContentListItem modulePageable = section.contentList;
					if (modulePageable != null) {
						args.putParcelable(CONTENT_MODULE_NAME, modulePageable);
					}
				}
			} else if (pageable != null) {
				if (pageable instanceof Parcelable) {
					args.putParcelable(PLAY_FEED, ((Parcelable)pageable));
				} else {
					ArrayList<? extends Content> pageableItems = pageable.getItems();
					if (ContentHelper.isEmptyCollection(pageableItems)) {
						Logger.error(PlaybackQueue.class, "No items in feed", new RuntimeException());
					}
					args.putParcelableArrayList(PLAY_ITEMS, pageableItems);
				}
			} else if (!ContentHelper.isEmptyCollection(list)) {
				args.putParcelableArrayList(PLAY_ITEMS, list);
			}
			args.putInt(PLAY_INDEX, currentIndex);
			if (current != null) {
				args.putParcelable(CONTENT, current);
			}
		}
		return args;
	}

	public PlaybackQueue(FeedNextListener listener)
	{
		if (listener != null) {
			this.listener = listener;
		} else {
			throw new NullPointerException("FeedNextListener cannot be null");
		}
	}

	/**
	 * Does nothing once a current item exists. index starts at the saved index plus one; for a
	 * saved index of 4, index becomes 5. If the feed holds currentItem's id elsewhere, say at
	 * position 7, index becomes 8.
	 */
	public final void restoreState(@NonNull Bundle args)
	{
		// Restore the last content and playlist to compare to the new items
		if (currentItem == null) {
			currentItem = args.getParcelable(CONTENT);

			int lastIndex = args.getInt(PLAY_INDEX);
			index = lastIndex + 1;

			int playChannel = args.getInt(PLAY_CHANNEL_ID, 0);
			if (playChannel != 0) {
				feed = ChannelNavigator.channelById(playChannel);
				if (feed != null) {
					pageFeed = feed.contentList;
				}
				if (pageFeed == null) {
					pageFeed = args.getParcelable(CONTENT_MODULE_NAME);
				}
			} else {
				feed = null;
				pageFeed = null;
			}
			if (pageFeed == null) {
				pageFeed = args.getParcelable(PLAY_FEED);
			}

			if (pageFeed != null) {
				items = pageFeed.getItems();
				// Check the item at the saved index
				Content nextContent = ContentHelper.safeGet(items, lastIndex);
				// Prefers the feed's copy of the item when its id matches, or takes whatever sits
				// at the saved index when no content was saved.
				if (currentItem == null || (nextContent != null && nextContent.id == currentItem.id)) {
					// Use the matching item from the feed
					currentItem = nextContent;
				}
				// Check for current item
				if (items != null && currentItem != null) {
					int itemsSize = items.size();
					for (int i = 0; i < itemsSize; ++i) {
						if (currentItem.id == items.get(i).id) {
							index = i + 1;
							break;
						}
					}
				}
			}
			endReached = false;

			// Only without a feed does the saved item list apply; endReached is set when that list
			// is missing or the next index is past its end.
			if (items == null) {
				// Fall back to the saved item list
				items = args.getParcelableArrayList(PLAY_ITEMS);
				if (pageFeed == null && (items == null || index >= items.size())) {
					// Already reached the end of the list
					endReached = true;
				}
			}

			notifyCurrentChanged();
		}
	}

	public interface FeedNextListener
	{
		void onNextAvailabilityChanged(boolean isNew);
	}

	/**
	 * Computes the item after the current one. An index past the end wraps to the first item; with
	 * 3 items and index 3, the next item is items.get(0).
	 */
	private void notifyCurrentChanged()
	{
		Content newItem;
		if (ContentHelper.isEmptyCollection(items)) {
			newItem = null;
		} else if (index < items.size()) {
			newItem = items.get(index);
		} else {
			// Past the end, wrap around to the first item
			newItem = items.get(0);
		}
		// Compared by reference, so an equal but distinct object still counts as new.
		boolean isNew = nextItem != newItem;
		nextItem = newItem;

		listener.onNextAvailabilityChanged(isNew);
	}

	public final void loadNextIfNeeded()
	{
		if (hasNoMoreItems()) {
			loadNextPage();
		}
	}

	/**
	 * Created on the first load error and reused until a successful load cancels it.
	 */
	private BackoffTimer timer;

	public final void cancelTimer()
	{
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * True for a missing list or any index at or past its size.
	 */
	public final boolean hasNoMoreItems()
	{
		return items == null || index >= items.size();
	}

	public final void loadNextPage()
	{
		if (pageFeed != null) {
			PageBuilder.loadItemsWithCallback(pageFeed, true, this, null);
		}
	}

	/**
	 * Replaces the whole list with the loaded items. If there is still no item at index and the
	 * pageable has more, it requests the following page straight away.
	 */
	@Override
	public final void onLoaded(@NonNull PageBuilder.Pageable<Content> pageable, ArrayList<Content> newItems, Object param)
	{
		items = newItems;
		if (!hasNoMoreItems()) {
			cancelTimer();
			notifyCurrentChanged();
		} else if (pageable.hasMore()) {
			// Still empty -- continue loading
			cancelTimer();
			loadNextPage();
		}
	}

	/**
	 * Each failure schedules another retry of loadNextPage on the same timer.
	 */
	@Override
	public final void onLoadError(Object param)
	{
		if (timer == null) {
			timer = new BackoffTimer(new Runnable() {
				@Override
				public final void run()
				{
					loadNextPage();
				}
			});
		}
		timer.scheduleNext();
	}

	/**
	 * Positions after currentItem by equals; when it is absent, indexOf returns -1, so index
	 * becomes 0 and play restarts from the first item.
	 */
	public final void setItems(ArrayList<? extends Content> newItems)
	{
		items = newItems;
		if (newItems != null) {
			index = newItems.indexOf(currentItem) + 1;
		} else {
			index = 0;
		}

		notifyCurrentChanged();
	}

	/**
	 * Moves currentItem to the precomputed nextItem. When that was the last item, a feed loads
	 * more items while a fixed list resets to index 0.
	 */
	public final void advance()
	{
		currentItem = nextItem;
		++index;
		if (hasNoMoreItems()) {
			// Reached end of feed
			if (pageFeed != null) {
				// More items may be incoming
				loadNextPage();
			} else {
				// Manually loaded, restart the feed
				reset();
			}
		} else {
			// Normal advance
			notifyCurrentChanged();
		}
	}

	/**
	 * Clears endReached and recomputes nextItem from the first position.
	 */
	public final void reset()
	{
		index = 0;
		endReached = false;
		notifyCurrentChanged();
	}
}
