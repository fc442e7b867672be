/*
 * Shows a horizontal row of related content, where each entry is a downloaded thumbnail with a
 * title. The adapter is also the click listener for every item view. onBindViewHolder stores the
 * bound position as the view's tag, and onClick reads that tag back to open the entry through
 * MainActivity together with the whole list. The items list is assigned from outside, so the owner
 * must notify the adapter after replacing it.
 */
package com.sellalia.common.catalog.verticalgallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

/**
 * Adapter for the horizontal list of related content items.
 * Configured via the {@link #items} field.
 *
 * @see RelatedHolder
 */
final class RelatedAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Related content item entries.
     */
    ArrayList<? extends Content> items;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.gallery_vertical_related_item, parent, false);
        // The adapter itself is passed as the click listener, so one instance handles taps on
        // every related entry.
        return new RelatedItemHolder(itemView, this);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final RelatedItemHolder holder = (RelatedItemHolder) viewHolder;

        final Content item = items.get(position);
        // The position tag is rewritten on every bind, so a recycled view always points to the
        // entry it currently shows.
        holder.itemView.setTag(position);

        // thumbnail
        holder.thumbnail.download(item.getThumbnail(holder.itemView.getContext(), 0, 1), 0, holder.loading);

        // title
        holder.title.setText(item.title);
    }

    @Override
    public final int getItemCount() {
        return Utils.sizeOf(items);
    }

    @Override
    public final void onClick(View view) {
        final Context context = view.getContext();
        final Object tag = view.getTag();
        // Both checks are needed: only a MainActivity can open content, and only an Integer tag
        // gives an index. Otherwise an error is logged and nothing opens.
        if (context instanceof MainActivity && tag instanceof Integer) {
            // The tapped item, the full items list and the index are passed together to
            // openContentWithLayout.
            final Content item = items.get((Integer) tag);
            ((MainActivity) context).openContentWithLayout(item, null, null, items, ((Integer) tag).intValue());
            Tracker.trackAction("Gallery", "related_click");
        } else {
            Logger.error(getClass(), "Cannot load related content: missing activity reference or item index");
        }
    }

    /**
     * ViewHolder for related item entries in RelatedAdapter.
     */
    private static final class RelatedItemHolder extends RecyclerView.ViewHolder {

        /**
         * Thumbnail.
         */
        final DownloadedImageView thumbnail;

        /**
         * Related item title.
         */
        final TextView title;

        /**
         * Loading indicator.
         */
        final AnimationImageView loading;

        /**
         * Creates a new RelatedItemHolder instance.
         * @param itemView  The view of this Holder.
         * @param clickListener The click listener set on the item view.
         */
        RelatedItemHolder(@NonNull final View itemView, @NonNull View.OnClickListener clickListener) {
            super(itemView);

            // The listener is set once at creation, while each bind changes only the tag.
            itemView.setOnClickListener(clickListener);

            thumbnail = (DownloadedImageView) itemView.findViewById(R.id.gallery_related_item_thumbnail);
            title = (TextView) itemView.findViewById(R.id.gallery_related_item_title);
            loading = (AnimationImageView) itemView.findViewById(R.id.loading);
        }
    }
}
