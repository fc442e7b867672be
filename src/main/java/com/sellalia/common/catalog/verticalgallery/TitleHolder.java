package com.sellalia.common.catalog.verticalgallery;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.R;

/**
 * ViewHolder for displaying gallery titles in the vertical gallery.
 */
final class TitleHolder extends VerticalGalleryAdapter.ItemViewHolder {

    /**
     * Gallery title text.
     */
    private final TextView title;

    /**
     * Separator shown above the title, except for the first item.
     */
    private final View separator;

    /**
     * Creates a new TitleHolder instance.
     *
     * @param container  General container where this view's instance will be added.
     * @return A new TitleHolder instance.
     */
    @NonNull
    static VerticalGalleryAdapter.ItemViewHolder create(@NonNull final ViewGroup container) {
        final View itemView = LayoutInflater.from(container.getContext()).inflate(
                R.layout.gallery_vertical_title, container, false);
        return new TitleHolder(itemView);
    }

    private TitleHolder(View itemView) {
        super(itemView);
        this.title = (TextView) itemView.findViewById(R.id.gallery_title);
        this.separator = itemView.findViewById(R.id.gallery_separator);
    }

    @Override
    public final void bind(@NonNull VerticalGalleryAdapter.GalleryItem item,
                           @NonNull VerticalGalleryAdapter adapter,
                           int position) {
        super.bind(item, adapter, position);
        title.setText(item.title);
        // Separators divide titles only, so the first row has none.
        separator.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
    }
}
