/*
 * Paged feed for the My Stuff screen that picks its page source by pageType. HISTORY pages come
 * from the watched-history pager, FAVORITES pages from a single reused FavoritesFeedParser, and
 * any other type gets no parser. Appended raw items are rebuilt as summary items, history pages
 * drop items already in the list, and favorites items are marked favorited. skipCount and
 * pendingSkip let getPage shift the requested page back, after which appendItems consumes the
 * shift; replaceItems resets both. Only pageType is added to the parcel beyond the base feed.
 */
package com.sellalia.common.catalog.network.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.fragments.MyStuffFragment;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.HistoryItem;
import com.sellalia.common.catalog.history.WatchedHistoryPager;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.feed.PagedFeed;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides data to the My Stuff view.
 */
public final class MyStuffFeed extends PagedFeed<ContentItem> {

	public static final Parcelable.Creator<MyStuffFeed> CREATOR = new Parcelable.Creator<MyStuffFeed>() {
		@Override
		public MyStuffFeed createFromParcel(Parcel in) {
			return new MyStuffFeed(in);
		}

		@Override
		public MyStuffFeed[] newArray(int size) {
			return new MyStuffFeed[size];
		}
	};

	public final MyStuffFragment.PageType pageType;
	private final int pageSize = PageBuilder.getPageSize();
	/**
	 * Item count by which page numbers are shifted back; reduced by whole pages once a shifted
	 * page is appended.
	 */
	private int skipCount;
	/**
	 * Pages subtracted by the last getPage call and not yet consumed by appendItems.
	 */
	private int pendingSkip;

	// Data source for the favorites page
	public FavoritesFeedParser favoritesParser;
	public FavoritesFeedParser.Listener favoritesListener;

	public MyStuffFeed(MyStuffFragment.PageType pageType) {
		super();
		this.pageType = pageType;
	}

	MyStuffFeed(@NonNull Parcel in) {
		super(in, ContentItem.CREATOR);
		// Read back as an ordinal after the base fields, matching writeToParcel.
		pageType = MyStuffFragment.PageType.values()[in.readInt()];
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(pageType.ordinal());
	}

	@Override
	public synchronized void replaceItems(List<? extends ContentItem> items) {
		skipCount = pendingSkip = 0;
		super.replaceItems(items);
		markFavorites(items);
	}

	@Override
	public synchronized void appendItems(List<? extends ContentItem> rawItems) {
		if (rawItems != null) {
			//noinspection unchecked
			final CatalogItemFactory factory = (CatalogItemFactory) ContentParser.getInstance();

			// Convert raw items
			final ArrayList<ContentItem> items = new ArrayList<>(rawItems.size());
			for (ContentItem item : rawItems) {
				// Each raw item is rebuilt in SUMMARY style, keeping its order.
				items.add((ContentItem) factory.createItemFromContent(item, ContentListAdapter.ItemStyle.SUMMARY));
			}

			// Remove duplicates from history
			final List<ContentItem> filteredItems;
			if (pageType == MyStuffFragment.PageType.HISTORY) {
				final List<ContentItem> currentItems = getItems();
				if (currentItems != null) {
					filteredItems = new ArrayList<>(items.size());
					for (ContentItem item : items) {
						// Duplicate detection depends on ContentItem.equals.
						if (!currentItems.contains(item)) {
							filteredItems.add(item);
						}
					}
				} else {
					filteredItems = items;
				}
			} else {
				filteredItems = items;
			}

			// Append filtered items
			super.appendItems(filteredItems);

			// Consume the pages skipped by the last getPage() call
			if (pendingSkip != 0) {
				// For example, skipCount 45, pageSize 20 and pendingSkip 3 give max(45 - 60, 0) =
				// 0.
				skipCount = Math.max(skipCount - pendingSkip * pageSize, 0);
				pendingSkip = 0;
			}

			markFavorites(filteredItems);
		}
	}

	private void markFavorites(List<? extends ContentItem> items) {
		if (pageType == MyStuffFragment.PageType.FAVORITES) {
			if (items != null){
				for (ContentItem item : items) {
					item.favorited = true;
				}
			}
		}
	}

	@Override
	public boolean hasMore() {
		if (pageType == MyStuffFragment.PageType.FAVORITES) {
			// Before the first getPage call there is no parser, so this reports more to load and
			// the first page gets requested.
			return favoritesParser == null || !favoritesParser.endReached;
		} else {
			return super.hasMore();
		}
	}

	@Nullable
	@Override
	public PageBuilder.PageData<ContentItem> getPage(int page) {
		PageBuilder.PageData<ContentItem> parser = null;

		if (skipCount > 0) {
			// Ceiling division: skipCount 45 with pageSize 20 gives (45 + 19) / 20 = 3, so a
			// request for page 5 becomes page 2.
			pendingSkip = (skipCount + pageSize - 1) / pageSize;
			page -= pendingSkip;
		}

		if (pageType == MyStuffFragment.PageType.HISTORY) {
			HistoryItem skipToItem = null;
			// Looks up the last shown item's content id in the history database so the pager
			// resumes from that entry.
			if (getLastItem() != null) {
				// Continue last history item
				final ArrayList<HistoryItem> skipItems = HistoryDatabase.getInstance().queryItems(
						"contentid = ?",
						new String[]{String.valueOf(getLastItem().id)});
				if (!skipItems.isEmpty()) {
					skipToItem = skipItems.get(0);
				}
			}
			parser = new WatchedHistoryPager(page, pageSize, Content.Type.VIDEO, skipToItem);

		} else if (pageType == MyStuffFragment.PageType.FAVORITES) {
			// Created once and reused so its pageNumber and endReached carry across pages; it
			// ignores the page argument, and a favoritesListener set after this point never
			// reaches it.
			if (favoritesParser == null) {
				favoritesParser = new FavoritesFeedParser(favoritesListener);
			}
			parser = favoritesParser;
		} else {
			// An unsupported page type logs an error and returns null.
			Logger.error(getClass(), "No feed parser available for page type " + pageType.toString());
		}

		return parser;
	}

	@Nullable
	@Override
	public String getUri() {
		return null;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}
}
