/*
 * A minimal list item that carries only a list item type and no content, and that reports itself
 * clickable.
 */
package com.sellalia.common.catalog.contentlist.a;

import android.view.View;

import com.sellalia.common.contentlist.ContentListAdapter;

public final class PlaceholderListItem implements ContentListAdapter.ContentItem {
    private final ContentListAdapter.ListItemType type;

    @Override public ContentListAdapter.ListItemType getType() {
        return this.type;
    }

    /**
     * Returns true, so taps reach the item click listener, which decides by type what to do.
     */
    @Override public boolean canClick(View view) {
        return true;
    }

    public PlaceholderListItem(ContentListAdapter.ListItemType type) {
        this.type = type;
    }
}
