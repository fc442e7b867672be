/*
 * Adapts a content list loader to a MainActivity and routes taps on list items to the matching
 * navigation action. The public constructor builds a controller config with the list view, style,
 * placeholder row and count. It passes that config through the private constructor to the
 * superclass. It then turns on auto-loading, sets item spacing from a dimension resource, picks
 * cell gravity by orientation and registers itself as the adapter's click listener. onItemClick
 * switches on each item's type and hands the tap to the activity, its channels controller, the
 * item provider or the deep-link helper.
 */
package com.sellalia.common.catalog.contentlist;

import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.contentlist.a.ContentAssetItem;
import com.sellalia.common.catalog.fragments.FeedFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.PlaybackSupport;

public final class ContentListItemHandler extends ContentListLoader implements ContentListAdapter.ItemClickListener {

    /**
     * Callers pass the activity whose channels controller and open methods the click handler uses
     * later; placeholderCount sets how many placeholder rows the config carries.
     */
    public ContentListItemHandler(@NonNull MainActivity activity, AdapterView<?> listView, ContentListAdapter.Style style, int placeholderCount) {
        this(createConfig(activity, listView, style, placeholderCount));

        // Auto-loading is switched on here, after the private constructor has run, so it is set
        // only for controllers built through this constructor.
        setAutoLoad(true);
        setItemSpacing(activity.getResources().getDimensionPixelSize(R.dimen.list_item_spacing));
        // Vertical lists centre each cell horizontally, while horizontal strips pin cells to the
        // top-left.
        if (getAdapter().isVertical()) {
            getAdapter().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        else {
            getAdapter().gravity = Gravity.TOP | Gravity.LEFT;
        }
        setItemClickListener(this);
    }

    private ContentListItemHandler(ContentListController.Config<MainActivity> config) {
        // The superclass must take the config first, because getAdapter() and activity below are
        // read from the state it sets up.
        super(config);

        setItemSpacing(activity.getResources().getDimensionPixelSize(R.dimen.list_item_spacing));
        if (getAdapter().isVertical()) {
            getAdapter().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        else {
            getAdapter().gravity = Gravity.TOP | Gravity.LEFT;
        }
        setItemClickListener(this);
    }

    /**
     * Static so it can run inside the this(...) call, before the instance exists.
     */
    private static ContentListController.Config<MainActivity> createConfig(MainActivity activity, AdapterView<?> listView, ContentListAdapter.Style style, int placeholderCount) {
        ContentListController.Config<MainActivity> config = new ContentListController.Config<>();
        config.activity = activity;
        config.listView = listView;
        config.style = style;
        // Only the CDP style animates its loading state; every other style gets false.
        config.loadingAnimated = (style == ContentListAdapter.Style.CDP);
        // The placeholder reports itself clickable, so taps on placeholder rows reach onItemClick,
        // where the PLACEHOLDER type falls to the default branch and does nothing.
        config.placeholder = new ContentItem(ContentListAdapter.ListItemType.PLACEHOLDER) {
            @Override
            public boolean canClick(View view) {
                return true;
            }
        };
        config.placeholderCount = placeholderCount;

        return config;
    }

    @Override public void onItemClick(ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int position) {
        // Both casts assume a CatalogListAdapter and a MainActivity host; any other adapter throws
        // ClassCastException here, before the type switch runs.
        CatalogListAdapter carryAdapter = (CatalogListAdapter)adapter;
        MainActivity activity = (MainActivity) this.activity;

        switch (item.getType()) {
            case PLAYLIST: {
                // Hands over the adapter's feed and content sources and its whole current item
                // list with the tapped position, not just the item.
                activity.openContentWithLayout((ContentItem) item, carryAdapter.feedSource, carryAdapter.contentSource, carryAdapter.getCurrentItems(), position);
                break;
            }
            case SINGLE_MODULE:
            case FEATURED_MODULE: {
                // Module items carry their PageItem in ContentAssetItem.content. It is wrapped as
                // a FeedSection, the channel switches to it, and the selected view is refreshed so
                // the new section shows.
                FeedSection feedSection = new FeedSection(((ContentAssetItem) item).content);
                activity.channelsController.switchChannel(feedSection, true);
                activity.channelsController.refreshSelectedView();
                break;
            }
            case VIDEO_VIEW: {
                ContentItem contentItem = (ContentItem) item;
                // A video item that is not playable is ignored: it is neither tracked nor
                // forwarded.
                boolean playNow = PlaybackSupport.isPlayable(contentItem);

                if (playNow) {
                    if (contentItem.highlighted) {
                        // Only highlighted items are tracked, and the item id is appended to the
                        // label; id 42, for example, ends the label in _42.
                        Tracker.trackLabeledAction("Article", "play_embed", "YouTube_" + contentItem.id);
                    }

                    // itemProvider is inherited state, and the click is forwarded only when it is
                    // a FeedFragment.
                    if (itemProvider instanceof FeedFragment) {
                        ((FeedFragment)itemProvider).onItemClicked(item);
                    }
                }
                break;
            }
            case NEXT_CONTENT: {
                ContentItem contentItem = (ContentItem) item;

                // The label is the item type's label, so each kind of next-content item is counted
                // separately.
                Tracker.trackLabeledAction("NextContent",
                        "next_content",
                        contentItem.type.label);

                // Open the next story
                activity.openContent(contentItem, position);
                break;
            }
            case LINK_PLUG: {
                // Link plugs are cast to Content rather than ContentItem, and their uri goes to
                // the deep-link helper with the activity as context.
                Content contentItem = (Content) item;
                ContentHelper.openDeepLink(activity, contentItem.uri);
                break;
            }
            case MY_STUFF:
                // My-stuff taps go back to the activity together with the adapter they came from.
                activity.onContentItemClicked(carryAdapter, (ContentItem)item, position);
                break;
            // Any other type, placeholders included, is a no-op.
            default:
                break;
        }
    }
}
