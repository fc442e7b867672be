/*
 * Represents a my-stuff list entry that also receives content-detail results and reflects them in
 * its adapter. Owners must set activityRef and adapter before any callback runs, because each
 * method dereferences one of them. The activity is held weakly, and every use first checks that it
 * is still alive. Detail results post their UI changes with runOnUiThread and then clear busy.
 */
package com.sellalia.common.catalog.contentlist.a;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.MyStuffFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.feed.ContentDetailHandler;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;

import java.lang.ref.WeakReference;

public final class MyStuffItem extends ContentItem implements ContentDetailHandler.DetailListener {
    public WeakReference<MainActivity> activityRef;
    public ContentListAdapter adapter;
    public MyStuffFragment.PageType pageType;
    public boolean requested;
    /**
     * Set to true on the UI thread after a detail request fails.
     */
    public boolean pending;
    /**
     * Cleared on every exit from onSuccess and onError.
     */
    public boolean busy;
    public boolean autoPlay;

    public MyStuffItem(Content content) {
        super(content, ContentListAdapter.ListItemType.MY_STUFF);
    }

    //region Vote result

    @UiThread public final void handleVoteResult(boolean success, boolean unbookmark) {
        // On success the adapter first tries to drop this item, and when unbookmarking with a live
        // activity the favourite flag is cleared too.
        requested = false;
        if (success) {
            boolean changed = adapter.handleRemovedItem(this);
            MainActivity activity = activityRef.get();
            if (unbookmark && ContentHelper.isActivityAlive(activity)) {
                activity.setFavoriteState(id, false);
                changed = true;
            }
            // Refresh only when neither the removal nor the favourite update reported a change.
            if (!changed) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            // On failure the list is redrawn with the item's state unchanged.
            adapter.notifyDataSetChanged();
        }
    }

    //endregion

    //region Host activity

    @Nullable public MyStuffFragment currentFragment() {
        // Returns null when the activity is gone or the visible fragment is not a MyStuffFragment.
        MainActivity activity = activityRef.get();
        if (!ContentHelper.isActivityAlive(activity)) {
            return null;
        }

        // With the main drawer open, the activity's currentFragment is used instead of
        // getTopFragment().
        Fragment topFragment = activity.isMainDrawerOpen() ? activity.currentFragment : activity.getTopFragment();
        return (topFragment instanceof MyStuffFragment ? (MyStuffFragment)topFragment : null);
    }

    //endregion

    //region Content loading

    @Override @UiThread public final void fireCallback() {
        // Redraws the whole list, not only this row.
        adapter.notifyDataSetChanged();
    }

    @Override public final void onSuccess(final Content content) {
        final MainActivity activity = activityRef.get();
        // A dead activity or a null result ends the request without changing the item, though busy
        // is still released.
        if (!ContentHelper.isActivityAlive(activity) || content == null) {
            busy = false;
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                MyStuffItem.this.shareUrl = content.shareUrl;
                // The orientation flag is 1 on tablet displays and 0 otherwise, and it is passed
                // to getThumbnail with index 0.
                int isLandscapeItem = ContentHelper.isTabletDisplay() ? 1 : 0;
                MyStuffItem.this.setThumbnailUrl(content.getThumbnail(activity, 0, isLandscapeItem));

                MyStuffItem.this.adapter.notifyDataSetChanged();
                MyStuffItem.this.busy = false;
            }
        });
    }

    @Override public final void onError(@NonNull final ContentDetailHandler.Type errorType, final int errorCode) {
        // Released before the liveness check, so a dead activity still frees the item.
        busy = false;

        MainActivity activity = activityRef.get();
        if (!ContentHelper.isActivityAlive(activity)) {
            busy = false;
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                MyStuffItem.this.pending = true;
                MyStuffItem.this.adapter.notifyDataSetChanged();
                MyStuffItem.this.busy = false;
            }
        });

        // Logged straight away while the UI update is only queued, so this warning can appear
        // before pending is set.
        Logger.warn(contentClass, "Content request error (" + errorType.name() + "): " + errorCode);
    }

    //endregion
}
