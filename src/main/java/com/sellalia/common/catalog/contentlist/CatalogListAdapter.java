/*
 * Catalog list adapter that holds the pageable content source behind the list and refreshes the
 * whole list when any catalog item reports ready. It also wires views to the feed fragment set by
 * ContentListLoader. Items added through addItems get this adapter as their callback, so their
 * onReady calls end in notifyDataSetChanged.
 */
package com.sellalia.common.catalog.contentlist;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.FeedFragment;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListController;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.view.WindowToggleView;

import java.util.ArrayList;
import java.util.Collection;

public final class CatalogListAdapter extends ContentListAdapter implements ContentListAdapter.ReadyCallback {

    public PageBuilder.Pageable<? extends Content> contentSource;
    public FeedSection feedSource;

    public final MainActivity activity;
    FeedFragment fullscreenListener;

    /**
     * The config's activity must be a MainActivity; any other Activity fails the cast here.
     */
    public <A extends Activity & LifecycleActivity> CatalogListAdapter(@NonNull ContentListController.Config<A> config) {
        super(config);
        activity = (MainActivity) config.activity;
    }

    @Override
    public final void addItems(@NonNull Collection<ContentItem> items) {
        super.addItems(items);

        // ContentItem in the signature is the adapter's item type; only those that are also the
        // catalog model of the same simple name get the callback.
        for (ContentItem item : items) {
            if (item instanceof com.sellalia.common.catalog.models.ContentItem) {
                ((com.sellalia.common.catalog.models.ContentItem) item).setAdapterCallback(this);
            }
        }
    }

    @Override
    public final void onReady() {
        notifyDataSetChanged();
    }

    /**
     * Walks the view and all its descendants depth-first. It adds each lifecycle-callback view
     * once to the fragment's callbacks list, creating the list on first use, and registers the
     * fragment as fullscreen listener on each WindowToggleView. Does nothing while no fragment is
     * set.
     */
    public final void getPositionFromViewId(View view) {
        if (fullscreenListener != null) {
            if (view instanceof ActivityContent.LifecycleCallbacks) {
                ActivityContent activityContent = fullscreenListener;
                ActivityContent.LifecycleCallbacks callback = (ActivityContent.LifecycleCallbacks) view;
                if (activityContent.callbacks == null) {
                    activityContent.callbacks = new ArrayList<>();
                    activityContent.callbacks.add(callback);
                } else if (!activityContent.callbacks.contains(callback)) {
                    activityContent.callbacks.add(callback);
                }
            }

            if (view instanceof WindowToggleView) {
                ((WindowToggleView) view).addFullscreenChangedListener(fullscreenListener);
            }

            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    getPositionFromViewId(group.getChildAt(i));
                }
            }
        }
    }

    @Nullable
    public final ArrayList<? extends Content> getCurrentItems() {
        // Null until a source has been set.
        return contentSource == null ? null : contentSource.getItems();
    }
}
