package com.sellalia.common.catalog.verticalgallery;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;

/**
 * ViewHolder for related content section in vertical gallery. This ViewHolder holds a horizontal
 * list with links to additional (related) content.
 */
final class RelatedHolder extends VerticalGalleryAdapter.ItemViewHolder {

    /**
     * Adapter of the related items list.
     */
    private final RelatedAdapter relatedAdapter;

    /**
     * Creates a new RelatedHolder instance.
     *
     * @param container  General container where this view's instance will be added.
     * @return A new RelatedHolder instance.
     */
    @NonNull
    static VerticalGalleryAdapter.ItemViewHolder create(@NonNull ViewGroup container) {
        final View itemView = LayoutInflater.from(container.getContext()).inflate(
                R.layout.gallery_vertical_related, container, false);
        return new RelatedHolder(itemView);
    }

    private RelatedHolder(@NonNull View itemView) {
        super(itemView);

        RecyclerView listView = (RecyclerView) itemView.findViewById(R.id.gallery_related_recycler);

        // do not take part in the container's nested scrolling
        listView.setNestedScrollingEnabled(false);

        // Content changes do not alter the list's own size, so its layout is not redone on every
        // update.
        listView.setHasFixedSize(true);

        // The list scrolls horizontally and is not reversed.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(),
                                                                          LinearLayoutManager.HORIZONTAL,
                                                                          false);
        listView.setLayoutManager(layoutManager);

        relatedAdapter = new RelatedAdapter();
        listView.setAdapter(relatedAdapter);
    }

    @Override
    public final void bind(@NonNull VerticalGalleryAdapter.GalleryItem item,
                           @NonNull VerticalGalleryAdapter adapter,
                           int position) {
        super.bind(item, adapter, position);

        // The list reference is replaced, not copied, so a full data-set change notification is
        // required.
        relatedAdapter.items = item.relatedItems;
        relatedAdapter.notifyDataSetChanged();
    }
}
