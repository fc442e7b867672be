/*
 * Renders rows of the My Stuff history and favorites lists, and lets the user share or delete
 * them. Each bind wires the item once to its activity, adapter and page type, taken from the list
 * view tag. It then shows the TV selection mark or the label and borders, switches the share
 * button between sharing and deleting by edit mode, and either loads the thumbnail or fetches
 * missing details. A long press enters edit mode. In edit mode off TV, a share tap calls
 * deleteItem instead, which marks the row as requested. Deletion then goes to the history pager or
 * to FavoriteHandler, and each result is passed to the item on the main thread.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.contentlist.a.MyStuffItem;
import com.sellalia.common.catalog.fragments.MyStuffFragment;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.WatchedHistoryPager;
import com.sellalia.common.catalog.network.api.FavoriteHandler;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.network.feed.ContentDetailHandler;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.lang.ref.WeakReference;

public final class MyStuffRenderer extends ContentListDefaults implements View.OnClickListener, View.OnLongClickListener, FavoriteHandler.FavoriteListener {

    private static final class MyStuffHolder {
        DownloadedImageView thumbnail;
        AnimationImageView loading;
        MyStuffItem item;
        TextView title;
        View selectedMark;
        TextView label;
        AnimationImageView deleteProgress;
        ImageView shareButton;
        View borderTop;
        View borderLeft;
    }

    /**
     * These static settings are shared by every instance and filled once, on the first
     * createItemView, from application resources. showFlags therefore reflects the display type at
     * that first render.
     */
    private static int imageBackgroundColor;
    private static int descriptionHeight;
    private static boolean showFlags;
    private static boolean hasUrlPlaceholder;
    private static boolean initialized;

    /**
     * Runtime class of the instance, used as the Logger tag when a favorite delete fails.
     */
    protected final Class<?> tagClass;

    public MyStuffRenderer() {
        tagClass = getClass();
    }

    @NonNull
    @Override
    public View createItemView(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem ci,
                        int span, int selectedPosition, View convertView, ViewGroup listView) {
        MyStuffItem item = (MyStuffItem)ci;
        View view;
        MyStuffHolder holder;

        if (!initialized) {
            showFlags = (ContentHelper.currentDisplayType() == ContentHelper.DisplayType.TV);
            Context context = BaseApplication.getInstance();
            Resources res = context.getResources();
            imageBackgroundColor = ContextCompat.getColor(context, R.color.contentGallery_imageBackground);
            descriptionHeight = res.getDimensionPixelSize(R.dimen.contentItem_description_height);
            // true when the content URL has no format placeholder
            hasUrlPlaceholder = !res.getString(R.string.content_url).contains("%");
            initialized = true;
        }

        // Both listeners are this renderer: the long press on the row, and the share button click,
        // which also performs deletion.
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.my_stuff_list_item, listView, false);
            holder = new MyStuffHolder();
            view.setOnLongClickListener(this);
            holder.thumbnail = (DownloadedImageView)view.findViewById(R.id.content_thumbnail);
            holder.loading = (AnimationImageView)view.findViewById(R.id.loading);
            holder.title = (TextView)view.findViewById(R.id.title);
            holder.borderTop = view.findViewById(R.id.border_top);
            holder.borderLeft = view.findViewById(R.id.border_left);
            holder.deleteProgress = (AnimationImageView)view.findViewById(R.id.delete_progress);
            holder.shareButton = (ImageView)view.findViewById(R.id.share_btn);
            holder.shareButton.setOnClickListener(this);
            holder.label = (TextView)view.findViewById(R.id.label);
            holder.selectedMark = view.findViewById(R.id.selected);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MyStuffHolder)view.getTag();
        }

        MainActivity mainActivity = (MainActivity)activity;
        // Requires the list view to be tagged with a MyStuffFragment.PageType before rows are
        // bound.
        MyStuffFragment.PageType pageType = (MyStuffFragment.PageType)adapter.listView.getTag();
        // autoPlay acts as a once-per-item flag here. The first bind stores the activity, adapter
        // and page type that deleteItem reads later, and then sets it so later binds skip this.
        if (!item.autoPlay) {
            item.activityRef = new WeakReference<>(mainActivity);
            item.adapter = adapter;
            item.pageType = pageType;
            item.autoPlay = true;
        }

        holder.item = item;

        MyStuffFragment fragment = item.currentFragment();
        // Without a fragment the row is returned with only holder.item updated; its other views
        // keep whatever the last bind set.
        if (fragment == null)
            return view;

        holder.shareButton.setTag(item);
        if (!showFlags) {
            // Only HISTORY and FAVORITES change the label; any other page type leaves it as the
            // recycled view had it.
            switch (pageType) {
                case HISTORY:
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setText(R.string.my_stuff_history_label);
                    break;
                case FAVORITES:
                    holder.label.setVisibility(View.GONE);
                    break;
            }

            // The delete spinner runs while a delete request for this item is outstanding.
            holder.deleteProgress.showAnimation(item.requested);

            // Edit mode switches both borders to the inactive drawable.
            int borderRes = fragment.editMode ? R.drawable.item_border_top_inactive : R.drawable.item_border_top;
            holder.borderTop.setBackgroundResource(borderRes);
            holder.borderLeft.setBackgroundResource(borderRes);
        } else if (holder.selectedMark != null) {
            if (fragment.editMode) {
                holder.selectedMark.setVisibility(View.VISIBLE);
                holder.selectedMark.setBackgroundResource(item.featured ? R.drawable.my_stuff_item_selected : R.drawable.my_stuff_item_unselected);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }
        }

        ImageView shareButton = holder.shareButton;
        // When hasUrlPlaceholder is set and the item lacks a thumbnail, the button is hidden.
        // Otherwise in edit mode it becomes a delete icon, hidden on TV or once a delete is
        // requested; outside edit mode it is a visible share icon.
        if (hasUrlPlaceholder && item.hasNoThumbnail()) {
            shareButton.setVisibility(View.GONE);
        } else {
            if (fragment.editMode) {
                shareButton.setVisibility(showFlags || item.requested ? View.GONE : View.VISIBLE);
                shareButton.setImageResource(R.drawable.ic_delete);
            } else {
                shareButton.setImageResource(R.drawable.ic_action_share_with_shadow);
                shareButton.setVisibility(View.VISIBLE);
            }
        }

        if (holder.title != null)
            holder.title.setText(item.title);

        // Cleared before the state check so a recycled row never keeps the previous item's image,
        // including in the two branches that download nothing.
        holder.thumbnail.clear();
        if (item.pending) {
            holder.loading.showAnimation(false);
        } else if (item.hasNoThumbnail()) {
            // busy ensures the detail fetch starts at most once per item, however often the row is
            // rebound.
            if (!item.busy) {
                ContentDetailHandler handler = new ContentDetailHandler();
                handler.fetchVideoDetail(item.id, item);
                item.busy = true;
            }
        } else {
            String url = item.getScaledThumbnail(activity, false);
            holder.thumbnail.download(url, imageBackgroundColor, holder.loading);
        }

        return view;
    }

    @Override
    public boolean onLongClick(@NonNull View v) {
        // The first long press outside edit mode turns edit mode on and marks the pressed item
        // featured, which on TV shows it as selected. It returns false, leaving the event
        // unconsumed, when there is no fragment or edit mode is already on.
        MyStuffHolder holder = (MyStuffHolder)v.getTag();
        MyStuffItem item = holder.item;

        MyStuffFragment fragment = item.currentFragment();
        if (fragment == null || fragment.editMode)
            return false;

        fragment.setEditMode(true);

        item.featured = true;

        return true;
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.share_btn) {
            final MyStuffItem item = (MyStuffItem)v.getTag();

            final MyStuffFragment fragment = item.currentFragment();
            if (fragment == null)
                return;

            // On TV, or outside edit mode, the button shares; otherwise it deletes the item.
            if (showFlags || !fragment.editMode) {
                // Scrolls the item into view first and shares only from the callback. The activity
                // is checked there because it may have finished by the time the row becomes
                // visible.
                ContentHelper.scrollToPositionThen(fragment.currentPageState().listView, fragment.indexOfItem(item), new Utils.ViewVisibleCallback() {
                    @Override
                    public void onVisible() {
                        FragmentActivity ac = fragment.getActivity();
                        if (ContentHelper.isActivityAlive(ac)) {
                            ContentHelper.shareText(item.title, ContentHelper.resolveContentUrl(item.shareUrl, item.id), ac);
                        }
                    }
                }, item);
            } else {
                deleteItem(item);
            }
        }
    }

    @UiThread
    public void deleteItem(@NonNull final MyStuffItem item) {
        // Sets requested and redraws before sending any request, so the row shows the spinner and
        // hides its delete button right away.
        item.requested = true;
        item.adapter.notifyDataSetChanged();

        // pageType is null if the item was never bound; then the item stays marked requested and
        // no request is sent.
        if (item.pageType == null)
            return;

        switch (item.pageType) {
            case HISTORY:
                String errorMessage = BaseApplication.getAppResources().getString(R.string.history_content_delete_fail);
                // The history listener deletes the row from the local database, then posts
                // handleVoteResult(true, false) to the main thread.
                WatchedHistoryPager.DeleteListener deleteListener = new WatchedHistoryPager.DeleteListener(errorMessage) {
                    @Override
                    public void performDelete() {
                        HistoryDatabase.getInstance().deleteById(Integer.toString(item.id));
                        ContentHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                item.handleVoteResult(true, false);
                            }
                        });
                    }
                };
                new WatchedHistoryPager().deleteHistory(new int[]{item.id}, deleteListener);
                break;
            case FAVORITES:
                // Uses this renderer as listener, so the result arrives through onSuccess or
                // onError with the item as the request tag.
                new FavoriteHandler(this).deleteFavorite(item.id, item);
                break;
        }
    }

    @Override
    public int getItemSpan(@NonNull ContentListAdapter adapter, ContentListAdapter.ContentItem item,
                           int position, int selectedPosition, int offset) {
        // On TV the span is 9/16 of the viewport height in integer arithmetic: 1080 × 9 = 9720,
        // and 9720 / 16 = 607. Elsewhere it is the fixed description height.
        return (ContentHelper.currentDisplayType() == ContentHelper.DisplayType.TV) ? adapter.viewportHeight * 9 / 16 : descriptionHeight;
    }

    @Override
    public int getFooterCount(@NonNull ContentListAdapter adapter) {
        return adapter.viewportHeight;
    }

    @Override
    public void onSuccess(@NonNull FavoriteHandler.FavoriteRequest request) {
        // The request tag is the item given to deleteFavorite. The result is posted to the main
        // thread with true for success; the second argument is true here, where the history path
        // passes false.
        final MyStuffItem item = (MyStuffItem)request.tag;
        ContentHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                item.handleVoteResult(true, true);
            }
        });
    }

    @Override
    public void onError(@NonNull FavoriteHandler.FavoriteRequest request, int errId) {
        // Logs the error code, then reports failure to the item on the main thread.
        Logger.debug(tagClass, "Error " + errId + " when deleting favorite");
        final MyStuffItem item = (MyStuffItem)request.tag;
        ContentHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                item.handleVoteResult(false, true);
            }
        });
    }

}
