/*
 * Wraps a page-builder PageItem as a list item and exposes that item and its tagged asset strings.
 */
package com.sellalia.common.catalog.contentlist.a;

import android.support.annotation.Nullable;

import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.feed.SingleFeed;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;

public final class ContentAssetItem extends ContentItem {
    public final PageItem content;

    public ContentAssetItem(ContentListAdapter.ListItemType type, PageItem content) {
        // When the page item is a SingleFeed, its inner content becomes the base item's content;
        // for any other page item the base gets null.
        super((content instanceof SingleFeed ? ((SingleFeed) content).content : null), type);
        this.content = content;
    }

    @Nullable public String getAsset(PageBuilderItemBase.AssetTag assetTag) {
        // Returns null when there is no page item or it has no asset map, so callers need check
        // only the result.
        return (content != null && content.assets != null) ? content.assets.get(assetTag) : null;
    }
}
