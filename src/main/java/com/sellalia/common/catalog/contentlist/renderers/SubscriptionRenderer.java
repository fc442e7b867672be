/*
 * Builds the views of a subscription list's rows, choosing the layout by item type. Option rows
 * are filled through an OptionHolder cached in the row's tag. The price retry row wires up its
 * retry action. Header and footer rows are static layouts. A recycled view is used as passed in,
 * so it is assumed to come from a row of the same type.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.SubscriptionOptionItem;
import com.sellalia.common.catalog.models.SubscriptionPriceRetryItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * Renders the subscription screen's rows: header, one row per option with its store price and
 * purchase button, the price retry card, and footer.
 */
public final class SubscriptionRenderer extends ContentListDefaults {

    /**
     * Views of an option row, looked up once at inflation and kept in the row's tag so rebinding
     * skips findViewById.
     */
    private static final class OptionHolder {
        DownloadedImageView thumbnail;
        AnimationImageView loading;
        TextView title;
        TextView duration;
        TextView description;
        TextView price;
        TextView purchase;
    }

    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem item, int index, int x, int y) {
        // Every row sizes itself to its content.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    @NonNull
    public final View createItemView(Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int index, int column, View convertView, ViewGroup container) {
        // Any type other than the three named cases, not only the footer type, gets the footer
        // layout.
        switch (item.getType()) {
            case SUBSCRIPTION_OPTION:
                return renderOption(activity, (SubscriptionOptionItem) item, convertView, container);
            case SUBSCRIPTION_PRICE_RETRY:
                SubscriptionPriceRetryItem retryItem = (SubscriptionPriceRetryItem) item;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.subscription_price_retry, container, false);
                }
                // Retrying is offered only while retries remain.
                View retry = convertView.findViewById(R.id.error_loading);
                retry.setEnabled(retryItem.retryEnabled);
                // When retries are disabled the listener is also cleared, so a recycled row cannot
                // keep firing an earlier item's listener.
                retry.setOnClickListener(retryItem.retryEnabled ? retryItem.retryListener : null);
                return convertView;
            case SUBSCRIPTION_HEADER:
                // Header and footer carry no item data, so a recycled view is returned unchanged.
                return convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.subscription_header, container, false);
            default:
                return convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.subscription_footer, container, false);
        }
    }

    @NonNull
    private static View renderOption(Activity activity, @NonNull SubscriptionOptionItem option, View convertView, ViewGroup container) {
        OptionHolder holder;
        // A recycled view must come from this method, since its tag is cast to OptionHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.subscription_option, container, false);
            holder = new OptionHolder();
            holder.thumbnail = (DownloadedImageView) convertView.findViewById(R.id.thumbnail);
            holder.loading = (AnimationImageView) convertView.findViewById(R.id.loading);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.purchase = (TextView) convertView.findViewById(R.id.purchase);
            convertView.setTag(holder);
        } else {
            // The tag set at inflation is read back, so a recycled row reuses its cached views.
            holder = (OptionHolder) convertView.getTag();
        }
        // A phone gets imagePhone. A tablet gets the image for its current orientation, for
        // example tabletPortraitImage when upright.
        String image = !Utils.isTabletDisplay() ? option.imagePhone
                : Utils.isLandscape() ? option.tabletLandscapeImage : option.tabletPortraitImage;
        holder.thumbnail.download(image, 0, holder.loading);
        holder.title.setText(option.title);
        holder.duration.setText(option.duration);
        holder.description.setText(option.description);
        // The store's price for the option.
        holder.price.setText(option.name);
        holder.purchase.setText(option.button);
        // The click listener reads the option from the button's tag.
        holder.purchase.setTag(option);
        // Tag and listener are set on every bind, replacing those left by the option a recycled
        // row showed before.
        holder.purchase.setOnClickListener(option.clickListener);
        return convertView;
    }
}
