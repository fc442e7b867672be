/*
 * Gives ContentListProvider implementations neutral answers: item type 0, span 0, and -1 for the
 * offset, header count and footer count, leaving createItemView abstract. getItemSpan forwards its
 * arguments unchanged to the overridable getSpan, so subclasses change spans there.
 */
package com.sellalia.common.contentlist;

import android.support.annotation.NonNull;

public abstract class ContentListDefaults<I extends ContentListAdapter.ContentItem>
        implements ContentListProvider<I> {

    @Override
    public int getItemType(final I item) {
        return 0;
    }

    @Override
    public int getItemSpan(@NonNull final ContentListAdapter adapter,
                           final I item, final int displayColumnCount,
                           final int displayRowCount, final int measuredColumnCount) {
        return getSpan(adapter, item, displayColumnCount, displayRowCount, measuredColumnCount);
    }

    /**
     * Hook for subclasses; it receives the five arguments of getItemSpan in the same order.
     */
    public int getSpan(final ContentListAdapter adapter, final I item,
                       final int displayColumnCount, final int displayRowCount,
                       final int measuredColumnCount) {
        return 0;
    }

    @Override
    public int getItemOffset(@NonNull ContentListAdapter adapter,
                             I item, final int itemIndex, final int sampleSpan, final int entityType) {
        return -1;
    }

    @Override
    public int getFooterCount(@NonNull ContentListAdapter adapter) {
        return -1;
    }

    @Override
    public int getHeaderCount(@NonNull ContentListAdapter adapter) {
        return -1;
    }

}
