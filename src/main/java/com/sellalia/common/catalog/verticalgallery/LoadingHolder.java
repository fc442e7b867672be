package com.sellalia.common.catalog.verticalgallery;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;

/**
 * ViewHolder showing a loading indicator in the vertical gallery.
 */
final class LoadingHolder extends VerticalGalleryAdapter.ItemViewHolder {

    /**
     * Creates a new LoadingHolder.
     *
     * @param parent  The ViewGroup into which the new View will be added (usually {@code RecyclerView}).
     * @return A new LoadingHolder instance.
     */
    static LoadingHolder create(ViewGroup parent) {
        // Inflated unattached so the parent's layout params can be adjusted below.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.simple_loading_data_item, parent, false);

        final ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // Overrides the layout's height so the row takes only the indicator's height.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        itemView.setLayoutParams(layoutParams);

        // The 30 dp is converted to pixels, for example 90 px at density 3, and applied as bottom
        // padding only.
        final int verticalPadding = (int) ContentHelper.dpToPx(parent.getContext(), 30.0F);
        itemView.setPadding(0, 0, 0, verticalPadding);

        return new LoadingHolder(itemView);
    }

    private LoadingHolder(@NonNull View itemView) {
        super(itemView);
    }
}
