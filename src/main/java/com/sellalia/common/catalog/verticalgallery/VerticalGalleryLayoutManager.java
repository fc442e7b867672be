/*
 * Extends LinearLayoutManager to track which gallery row counts as centred, activate its holder
 * and update the fragment header, after every scroll and every completed layout. The same pass
 * asks the adapter to load the queued gallery once the last row is more than half visible.
 * Scrolling is blocked during two-finger image gestures, focus requests never move the list, and
 * scrollToPositionWithOffset becomes an animated scroll that snaps the target to the top and then
 * shifts by the offset.
 */
package com.sellalia.common.catalog.verticalgallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sellalia.common.catalog.fragments.VerticalGalleryFragment;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.image.ScalingImageView;

public class VerticalGalleryLayoutManager extends LinearLayoutManager implements ScalingImageView.ScalingImageListener {

    private final VerticalGalleryFragment fragment;
    private final RecyclerView recyclerView;
    private final OffsetSmoothScroller smoothScroller;


    /**
     * Cleared while a two-finger gesture is in progress on an image.
     */
    private boolean scrollEnabled = true;
    /**
     * Extra pixels laid out beyond the viewport: 0 before Android M, otherwise half the larger
     * real screen side, e.g. 960 on a 1920 by 1080 screen.
     */
    private int extraLayoutSpace;
    /**
     * Last activated position, so a row that stays centred is not activated again; -1 makes the
     * first pass always activate.
     */
    private int lastCenteredPosition = -1;

    @Override
    public void onImageZoomChanged(ScalingImageView imageView, float zoomScale) {}

    @Override
    public void onTwoTouchGesture(ScalingImageView imageView, boolean inTwoFingerGesture) { // no scrolling when zooming
        scrollEnabled = !inTwoFingerGesture;
    }

    @Override
    public void onImageEdgesShownChanged(ScalingImageView imageView, boolean hEdge0, boolean vEdge0, boolean hEdge1, boolean vEdge1) {}

    public VerticalGalleryLayoutManager(Activity activity, @NonNull VerticalGalleryFragment fragment, @NonNull RecyclerView recyclerView) {
        super(activity);

        this.fragment = fragment;
        this.recyclerView = recyclerView;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setAutoMeasureEnabled(false);
        } else {
            Point size = Utils.getRealScreenSize(activity);
            this.extraLayoutSpace = Math.max(size.x, size.y) / 2; // half screen
        }

        this.smoothScroller = new OffsetSmoothScroller(activity);

        // Recomputes the centred row on every scroll step.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateCenteredItem();
            }
        });
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return this.extraLayoutSpace;
    }

    /**
     * Returning false keeps the list from scrolling to reveal a focused or requesting child.
     */
    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        return false; // not wanted
    }

    @Nullable
    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return null; // not wanted
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false; // not wanted
    }

    /**
     * Instead of jumping, scrolls smoothly; the offset is added to the distance the scroller
     * computes.
     */
    @Override
    public void scrollToPositionWithOffset(int position, int offset) {
        smoothScroller.offset = offset;
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        updateCenteredItem();
    }

    private void updateCenteredItem() {
        Rect screenRect = new Rect();
        recyclerView.getGlobalVisibleRect(screenRect);

        // The list's visible bottom edge in screen coordinates, excluding bottom padding.
        int screenBottom = screenRect.bottom - recyclerView.getPaddingBottom();
        int firstVisible = findFirstVisibleItemPosition();
        final int lastVisible = findLastVisibleItemPosition();

        // Walks upward from the last visible row and stops at the first row that qualifies.
        for (int i = lastVisible; i >= firstVisible; i--) {
            VerticalGalleryAdapter.ItemViewHolder holder = (VerticalGalleryAdapter.ItemViewHolder)
                    recyclerView.findViewHolderForLayoutPosition(i);

            if (holder == null) {
                continue;
            }

            boolean up = false;
            View view = holder.getItemView();

            view.getGlobalVisibleRect(screenRect); // relative to screen

            int top = screenRect.top;
            int bottom = screenRect.bottom;

            // Rows whose visible rect ends at or above the top of the screen are ignored.
            if (bottom <= 0) {
                continue;
            }

            // A row that ends above the bottom edge is fully shown at the bottom and becomes the
            // centred row; holder is cleared if it already was, so it is not activated twice.
            if (bottom < screenBottom) {
                up = true;

                if (lastCenteredPosition != i) {
                    lastCenteredPosition = i;
                } else {
                    holder = null;
                }
            } else if (top < screenBottom) {
                up = true;

                if (i > 0) {
                    if (lastCenteredPosition != i - 1) {
                        lastCenteredPosition = i - 1;
                        holder = (VerticalGalleryAdapter.ItemViewHolder)
                                recyclerView.findViewHolderForLayoutPosition(lastCenteredPosition);
                    } else {
                        holder = null;
                    }
                } else if (lastCenteredPosition != 0) {
                    lastCenteredPosition = 0;
                } else {
                    holder = null;
                }

                // Fraction of the last row on screen, e.g. 600 of 1000 pixels is 0.6, which loads
                // the queued gallery. Clearing currentGallery makes this happen once per gallery.
                if (i == getItemCount() - 1) { // last item, check visible portion
                    float portionShown = (float) (bottom - top) / view.getMeasuredHeight();

                    if (portionShown > 0.5f) { // more than half of the item is on screen
                        VerticalGalleryAdapter adapter = (VerticalGalleryAdapter) recyclerView.getAdapter();

                        if (adapter.currentGallery != null) {
                            adapter.loadContentPage(adapter.currentGallery);
                            adapter.currentGallery = null;
                        }
                    }
                }
            } else {
                // Rows starting at or below the bottom edge are skipped.
                continue;
            }

            // Placeholder rows have no item, so activating them leaves the header unchanged.
            if (holder != null) {
                holder.onActivated();

                VerticalGalleryAdapter.GalleryItem item = holder.item;

                if (item != null) {
                    fragment.updateHeader(item.positionText, item.parentContent, item.content);
                }
            }

            // Every row reaching here sets up, so the walk always ends at the first qualifying
            // row.
            if (up) {
                break;
            }
        }
    }

    @Override
    public boolean canScrollVertically() {
        // Returns false while two fingers are down, so zooming cannot scroll the list.
        return scrollEnabled && super.canScrollVertically();
    }

    /**
     * Puts the target's top at the list's top, then moves the scroll distance by the extra offset.
     */
    private static final class OffsetSmoothScroller extends LinearSmoothScroller {
        int offset;

        OffsetSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDyToMakeVisible(View view, int snapPreference) {
            return super.calculateDyToMakeVisible(view, snapPreference) + this.offset;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }
    }

}
