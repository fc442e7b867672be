/*
 * List item of the subscription price retry type, carrying whether retry is enabled and the
 * listener to use.
 */
package com.sellalia.common.catalog.models;

import android.view.View;

import com.sellalia.common.contentlist.ContentListAdapter;

public final class SubscriptionPriceRetryItem extends ContentItem {

    public final boolean retryEnabled;
    public final View.OnClickListener retryListener;

    public SubscriptionPriceRetryItem(final boolean retryEnabled, View.OnClickListener retryListener) {
        super(ContentListAdapter.ListItemType.SUBSCRIPTION_PRICE_RETRY);
        this.retryEnabled = retryEnabled;
        this.retryListener = retryListener;
    }

    /**
     * Always reports the click as handled, without calling clickListener.
     */
    @Override
    public final boolean canClick(View v) {
        return true;
    }
}
