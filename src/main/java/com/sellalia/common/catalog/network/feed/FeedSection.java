/*
 * A navigation section that loads its page modules, flattens them into list items and reports the
 * result to a ChannelViewState. load calls loadModules with this section as callback and the view
 * state as the data object. The data comes back in onModulesLoaded or onModulesError, and each
 * passes it to deliver. onModulesLoaded rebuilds items, keeps the first module for hero detection,
 * and keeps a trailing non-empty ContentListItem for later pages, which onContentsLoaded appends.
 * deliver gives non-empty items to the state's listener; otherwise it shows a no-content view or a
 * network error with a retry action.
 */
package com.sellalia.common.catalog.network.feed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ChannelNavigator;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.contentlist.CatalogItemFactory;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.ContentListModule;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class FeedSection extends NavigationItem
        implements PageBuilderItemBase.PageModulesCallback, ContentListModule.ContentListListener {

    public interface ItemsCallback {

        void onItems(List<ContentListAdapter.ContentItem> items, @NonNull ChannelNavigator.ChannelViewState callback);

    }

    public static void checkActivity(MainActivity activity, DownloadedImageView logo) {
        if (logo != null) {
            ContentHelper.isActivityAlive(activity);
        }
    }

    /**
     * A null view is ignored. A null color falls back to the header_text color resource.
     */
    public static void applyTextColor(TextView view, ColorStateList color) {
        if (view != null) {
            if (color != null) {
                view.setTextColor(color);
            } else {
                final int defaultColor = ContextCompat.getColor(BaseApplication.getInstance(),
                        R.color.header_text);
                view.setTextColor(defaultColor);
            }
        }
    }

    /**
     * Set once modules arrive and kept while items are delivered. reset clears it, and so do the
     * empty and error paths of deliver. While it is set, loads that are not retries are ignored.
     */
    private boolean loading;
    /**
     * True only when the last module is a ContentListItem that already holds items.
     */
    public boolean hasNestedItems;
    public int position;

    public int offset;
    public int limit;
    public List<ContentListAdapter.ContentItem> items;

    /**
     * Read by hasCollectionHero, and cleared on every module load.
     */
    public PageItem firstItem;
    public ContentListItem contentList;
    /** Shown beside the channel's title on tablets; empty when the menu gives none. */
    public String subtitle;

    public FeedSection(JSONObject json, @NonNull Activity a) {
        super(json, a);
        subtitle = json.optString("Subtitle");
    }

    public FeedSection(@NonNull PageItem item) {
        super(item);
    }

    @UiThread
    public FeedSection(@NonNull ArrayList<PageItem> modules) {
        // The list must be non-empty, or get(0) throws. The data argument is null, so nothing is
        // delivered here.
        super(modules.get(0));
        onModulesLoaded(null, modules, null);
    }

    /**
     * Clears the paging state so the next load starts fresh. firstItem and hasNestedItems are
     * kept.
     */
    public final synchronized void reset() {
        contentList = null;
        items = null;
        loading = false;
        offset = 0;
        limit = 0;
    }

    public final void load(ChannelNavigator.ChannelViewState callback, boolean retry) {
        // deliver clears loading before it offers a retry, so the retry's load(data, false) still
        // goes ahead.
        if (retry || !loading) {
            loadModules(null, this, callback);
        }
    }

    @Override
    @UiThread
    public final void onModulesLoaded(PageBuilderItemBase from, @NonNull ArrayList<PageItem> modules, Object data) {
        // Set at once, so loads requested while these modules are processed are ignored.
        loading = true;

        final CatalogItemFactory contentFactory = (CatalogItemFactory) ContentParser.getInstance();

        final int n = modules.size();
        // The same list instance is reused, so anyone holding an earlier reference sees it cleared
        // and refilled.
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        // Per-load state is cleared so that values from a previous module set do not survive a
        // reload.
        firstItem = null;
        contentList = null;
        hasNestedItems = false;

        for (int i = 0; i < n; ++i) {
            final PageItem module = modules.get(i);
            if (i == 0) {
                firstItem = module;
            }

            // Each module can add any number of summary items, and null means none.
            final List<ContentItem> contentModules = contentFactory
                    .createFeedItems(module, ContentListAdapter.ItemStyle.SUMMARY);
            if (contentModules != null) {
                items.addAll(contentModules);
            }
            // Only the last position counts. For [Featured, ContentList with 10 items] the list is
            // kept for paging. The same list at index 0 of 2 adds only its summary items.
            if (module instanceof ContentListItem && i == n - 1) {
                final ContentListItem contentList = (ContentListItem) module;
                if (!ContentHelper.isEmptyCollection(contentList.getItems())) {
                    this.contentList = contentList;
                    // Registers this section as the list's listener; onContentsLoaded then appends
                    // the later contents to items.
                    this.contentList.listener = this;
                    hasNestedItems = true;
                }
            }
        }

        // Data is null when built from a module list, and then nothing is delivered.
        if (data != null) {
            deliver((ChannelNavigator.ChannelViewState) data, true);
        }
    }


    @Override
    @UiThread
    public final void onModulesError(PageBuilderItemBase from, String message, Object data) {
        // If items still hold entries from an earlier load, deliver hands those to the listener
        // even on error.
        if (data != null) {
            deliver((ChannelNavigator.ChannelViewState) data, false);
        }
    }

    private void deliver(@NonNull final ChannelNavigator.ChannelViewState data, boolean initial) {
        final ChannelNavigator pageBuilder = data.owner;

        // Delivered whether the load succeeded or failed, and loading stays set afterwards.
        if (!ContentHelper.isEmptyCollection(items)) {
            if (data.listener != null) {
                data.listener.onItems(items, data);
            }
            return;
        }

        // initial is true only after a successful load, so an empty result shows no content
        // instead of an error.
        if (initial) {
            loading = false;
            pageBuilder.showNoContent(data.container);
            return;
        }

        loading = false;
        pageBuilder.showNetworkError(data.container, new Runnable() {
            @Override
            public final void run() {
                // Reloads with the same view state, so the retry reports to the same listener.
                load(data, false);
            }
        });
    }


    @Override
    public final boolean hasCollectionHero() {
        // Only these two module types can supply a hero. Any other first module gives false.
        return (firstItem instanceof FeaturedItem || firstItem instanceof ContentListItem)
                && firstItem.hasCollectionHero();
    }

    @Override
    public final void onContentsLoaded(@NonNull List<? extends Content> contents) {
        // Creates the list if no module load ran first. Appends non-null contents without removing
        // duplicates.
        if (items == null) {
            items = new ArrayList<>();
        }
        for (Content module :contents) {
            if (module != null) {
                items.add(module);
            }
        }
    }

}
