/*
 * Per-item callbacks for a list of ContentItem subtypes: view type, span, offset, header and
 * footer counts, and view creation, each given the ContentListAdapter in use.
 */
package com.sellalia.common.contentlist;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public interface ContentListProvider<I extends ContentListAdapter.ContentItem> {

    int getItemType(I item);

    int getItemSpan(@NonNull ContentListAdapter adapter,
                    I item, int itemIndex,
                    int totalItems, int entityType);

    int getItemOffset(@NonNull ContentListAdapter adapter,
                      I item, int itemIndex,
                      int sampleSpan, int entityType);

    int getHeaderCount(@NonNull ContentListAdapter adapter);

    int getFooterCount(@NonNull ContentListAdapter adapter);

    /**
     * convertView may be an earlier view to reuse, following the usual Android adapter convention.
     */
    View createItemView(Activity activity, @NonNull ContentListAdapter adapter,
                        I item, int position, int itemType, View convertView, ViewGroup parent);

}
