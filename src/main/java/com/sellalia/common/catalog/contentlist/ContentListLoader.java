/*
 * Base controller that loads pages from a PageBuilder.Pageable source in a background call and
 * queues the resulting rows for the list. The constructor puts a CatalogListAdapter into the
 * config before the base class sees it, which is why each adapter getter here can cast to it.
 * setSource points both this loader and the adapter at the source. setItemProvider can replace the
 * default PageBuilder loading and, for a FeedFragment, also makes it the adapter's fullscreen
 * listener. loadInBackground filters each load down to rows with a renderer and hands them over
 * through pendingAppendItems.
 */
package com.sellalia.common.catalog.contentlist;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.ListAdapter;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.fragments.FeedFragment;
import com.sellalia.common.catalog.network.feed.ContentFeedController;
import com.sellalia.common.catalog.network.feed.ContentListItem;
import com.sellalia.common.contentlist.HideFooterTask;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentListLoader extends ContentListController {

    protected PageBuilder.Pageable<?> source;

    protected ItemProvider itemProvider;

    @Override
    public final ListAdapter getListAdapter() {
        return (CatalogListAdapter) super.getContentAdapter();
    }

    protected <A extends Activity & LifecycleActivity> ContentListLoader(@NonNull Config<A> config) {
        super(withCatalogAdapter(config));
    }

    // The catalog adapter is set on the config before the base constructor runs
    private static <A extends Activity & LifecycleActivity> Config<A> withCatalogAdapter(@NonNull Config<A> config) {
        config.adapter = new CatalogListAdapter(config);
        return config;
    }

    public final void setSource(PageBuilder.Pageable<? extends Content> source) {
        this.source = source;

        CatalogListAdapter adapter = (CatalogListAdapter) super.getContentAdapter();
        adapter.contentSource = source;
        if (source instanceof ContentListItem) {
            ContentListItem contentCollection = (ContentListItem) source;
            // A content list collection gets a feed controller on first use and is always pointed
            // at this adapter, replacing any earlier one.
            if (contentCollection.contentList == null) {
                contentCollection.contentList = new ContentFeedController();
            }
            contentCollection.contentList.adapter = adapter;
        }

        ContentListAdapter contentAdapter = getContentAdapter();
        // A visible footer is hidden by a task posted to the main thread rather than changed
        // directly.
        if (contentAdapter.footerVisible) {
            contentAdapter.postToMainThread(new HideFooterTask(contentAdapter));
        }
    }

    /**
     * Returns false without loading when no source is set; otherwise returns the source's hasMore
     * after the load.
     */
    @Override
    protected final boolean loadInBackground() throws Exception {
        boolean hasMore = false;

        if (source != null) {

            List<?> items;
            if (itemProvider == null) {
                // Without a provider, PageBuilder loads the next items from the source itself.
                items = PageBuilder.loadItems(source);
            } else {
                items = itemProvider.loadItems(source);
            }

            ArrayList<ContentListAdapter.ContentItem> addingItems = new ArrayList<>(items.size());

            for (Object o : items) {
                ContentListAdapter.ListItemType listItemType = null;

                if (o instanceof ContentListAdapter.ContentItem) {
                    listItemType = ((ContentListAdapter.ContentItem) o).getType();
                }

                // Objects that are not adapter content items, or whose type has no renderer, are
                // dropped and logged; null entries are dropped without a log.
                if (listItemType == null || !listItemType.hasRenderer()) {
                    if (o != null) {
                        Logger.error(logClass, "Incorrect item type added to content list: " + o.getClass());
                    }
                } else {
                    addingItems.add((ContentListAdapter.ContentItem) o);
                }
            }

            // Store items to be appended
            if (!addingItems.isEmpty()) {
                // Replaces the pending items under the loader's lock; an empty result leaves any
                // earlier pending items untouched.
                synchronized (this) {
                    pendingAppendItems = addingItems;
                }
            }

            hasMore = source.hasMore();
            if(!hasMore) {
                enableLoadMore();
            }
        }

        return hasMore;
    }

    public final void setItemProvider(ItemProvider itemProvider) {
        this.itemProvider = itemProvider;

        CatalogListAdapter adapter = (CatalogListAdapter) super.getContentAdapter();
        // Only a FeedFragment provider becomes the fullscreen listener; other providers leave an
        // earlier listener in place.
        if (this.itemProvider instanceof FeedFragment) {
            adapter.fullscreenListener = (FeedFragment) itemProvider;
        }
    }

    public interface ItemProvider {
        /**
         * Must return a non-null list, because loadInBackground reads its size directly.
         */
        @NonNull
        List<ContentListAdapter.ContentItem> loadItems(PageBuilder.Pageable<?> collection);
    }

    public final CatalogListAdapter getAdapter() {
        return (CatalogListAdapter) super.getContentAdapter();
    }
}
