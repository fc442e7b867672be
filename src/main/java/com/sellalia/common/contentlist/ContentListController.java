/*
 * Drives a paged list whose adapter must be a ContentListAdapter, and adds placeholder rows, a
 * load-more footer and staggered item animation to the base AdapterViewController. Loaded data is
 * staged in pendingItems and pendingAppendItems. updateAdapterViewWithData then moves it onto the
 * adapter on the UI thread. loadData stamps a start time, and onDataLoadingFinished uses it to
 * pace the stagger delay. onDataLoadingFinished may also call loadData again so that placeholder
 * rows keep filling. Every accessor casts the base adapter to ContentListAdapter, so any other
 * adapter type fails at the first access.
 */
package com.sellalia.common.contentlist;

import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;
import com.paging.adapter.controller.AdapterViewController;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentListController extends AdapterViewController {

    protected final Class<?> logClass = getClass();

    protected final Activity activity;
    private final boolean hasLoadingLayout;
    /**
     * Staged lists: pendingItems replaces every row and pendingAppendItems is appended.
     * updateAdapterViewWithData takes and clears both under this controller's lock.
     */
    protected volatile ArrayList<ContentListAdapter.ContentItem> pendingItems;
    protected volatile ArrayList<ContentListAdapter.ContentItem> pendingAppendItems;
    /**
     * Elapsed-realtime stamp from the latest loadData call, read by onDataLoadingFinished to
     * measure how long the load took.
     */
    private long startTime;

    @Override
    public ListAdapter getAdapter() {
        return getContentAdapter();
    }

    public ContentListController(@NonNull Config config) {
        super(config.activity, config.adapter, config.loadingLayoutRes);
        this.activity = config.activity;
        // A layout resource id of 0 means there is no loading layout, and createLoadingView then
        // returns an empty View.
        this.hasLoadingLayout = config.loadingLayoutRes != 0;
        // Placeholders need both a row item and a positive count; otherwise the list starts with
        // no rows.
        if (config.placeholder != null && config.placeholderCount > 0) {
            final ContentListAdapter adapter = getContentAdapter();
            adapter.footerItem = config.placeholder;
            adapter.pendingCount = config.placeholderCount;
            // Restores the placeholder rows so they appear before any data arrives.
            adapter.postToMainThread(new HideFooterTask(adapter));
            // Placeholder rows turn staggering on, which sets the adapter delay to 1000 through
            // the override below.
            setStaggeredAnimation(true);
            if (hasLoadingLayout)
                Logger.warn(logClass, "Loading layout is covered by placeholder, as placeholder is on the top of loading layout");
        }
    }

    @Override
    public final void setStaggeredAnimation(boolean enabled) {
        // 1000 is also the upper bound that onDataLoadingFinished clamps the paced delay to.
        getContentAdapter().staggerDelay = enabled ? 1000 : 0;
        super.setStaggeredAnimation(enabled);
    }

    public final void setItemClickListener(ContentListAdapter.ItemClickListener clickListener) {
        getContentAdapter().itemClickListener = clickListener;
    }

    public final void setItemSpacing(int count) {
        getContentAdapter().setSpacing(count, false);
    }

    public final void enableLoadMore() {
        final ContentListAdapter adapter = getContentAdapter();
        // Only posts while the adapter reports the footer hidden; the task itself runs later on
        // the main thread.
        if (!adapter.footerVisible)
            adapter.postToMainThread(new ShowFooterTask(adapter));
    }

    public ContentListAdapter getContentAdapter() {
        // The cast throws ClassCastException if the base class holds any adapter other than a
        // ContentListAdapter.
        return (ContentListAdapter) super.getAdapter();
    }

    @Override
    protected final void updateAdapterViewWithData() {
        // With nothing staged, no runnable is posted to the UI thread.
        if (pendingItems != null || pendingAppendItems != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ContentListAdapter adapter = getContentAdapter();
                    final ArrayList<ContentListAdapter.ContentItem> items;
                    final List<ContentListAdapter.ContentItem> page;
                    // Reading and nulling both lists in one locked step means this runnable
                    // applies each staged list at most once.
                    synchronized (ContentListController.this) {
                        items = pendingItems;
                        page = pendingAppendItems;
                        ContentListController.this.pendingItems = null;
                        ContentListController.this.pendingAppendItems = null;
                    }
                    // The replacement runs before the append, so an appended page lands after the
                    // new rows; an empty page is skipped.
                    if (items != null)
                        adapter.setItems(items, false);
                    if (page != null && !page.isEmpty())
                        adapter.addItems(page);
                }
            });
        }
    }

    @Override
    public final void onDataLoadingFinished() {
        super.onDataLoadingFinished();
        final boolean showFooter;
        if (staggeredAnimation) {
            final ContentListAdapter adapter = getContentAdapter();
            // load latecomer views slower
            final int visibleViews = adapter.pendingPositions.size;
            // Spreads the time the load took over the rows still waiting to animate, clamped to
            // 100..1000: 2400 ms over 6 rows gives 400, and 300 ms over 6 rows gives 50, which is
            // raised to 100. With no waiting rows the delay is 1000.
            adapter.staggerDelay = visibleViews <= 0 ? 1000 :
                    Math.max(Math.min((int) (SystemClock.elapsedRealtime() - startTime) / visibleViews, 1000), 100);
            // keep loading while placeholders are shown and loading has not stopped
            showFooter = adapter.footerItem != null && adapter.totalItems > 0 && !adapter.footerVisible;
        } else showFooter = false;
        // Chains another load, which also restamps startTime.
        if (showFooter)
            loadData();
    }

    @Override
    public final void loadData() {
        // Stamped before the base load starts, so the measured time covers the whole load.
        startTime = SystemClock.elapsedRealtime();
        super.loadData();
    }

    @Override
    protected final void resetPlaceholders() {
        final ContentListAdapter adapter = getContentAdapter();
        // Placeholder rows are re-added only while no footer shows and a placeholder is
        // configured; the count is added on top of the existing totalItems.
        if (!adapter.footerVisible && adapter.footerItem != null && adapter.pendingCount > 0) {
            adapter.totalItems += adapter.pendingCount;
            adapter.updatePlaceholderCount();
        }
        // The adapter is refreshed whether or not placeholders were added.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final View createLoadingView(final ViewGroup parent) {
        final View view;
        if (hasLoadingLayout) {
            view = super.createLoadingView(parent);
            // Animate the loading image
            final AnimationImageView imgLoading = (AnimationImageView) view.findViewById(R.id.loading);
            if (imgLoading != null)
                imgLoading.showAnimation(true);
        } else view = new View(activity);
        return view;
    }

    /**
     * Settings holder read by the controller constructor, which uses the activity, adapter,
     * loadingLayoutRes, placeholder and placeholderCount fields.
     */
    public static final class Config<A extends Activity & LifecycleActivity> {

        public A activity;

        public ContentListAdapter adapter;

        public int loadingLayoutRes;

        public boolean loadingAnimated;

        public ContentListAdapter.Style style;

        public ContentListAdapter.ContentItem placeholder;

        public int placeholderCount;

        public AdapterView<?> listView;
    }

}
