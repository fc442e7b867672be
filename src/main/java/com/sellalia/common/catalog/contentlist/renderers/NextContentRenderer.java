/*
 * Renders the next-content row: a recycled view showing a thumbnail, a type icon, an optional
 * premium icon and avatar, and the title, with a click that opens the item. createItemView reuses
 * the view holder stored in the row's tag. It requests the thumbnail only after layout, so the
 * image can be sized to the row. It also edits the title's layout params around the avatar and
 * then applies them. getItemType picks the view type from the display kind and the highlight flag,
 * and getItemSpan always asks for wrap-content.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

public final class NextContentRenderer extends ContentListDefaults {
    // Get methods //////////////////////////////////////////////////////////////////////////////
    @Override
    public final int getItemType(@NonNull ContentListAdapter.ContentItem item) {
        // Returns 2 for a non-highlighted item on a non-tablet display and 0 in every other case.
        // For example, a highlighted item on a phone gets 0.
        ContentItem contentItem = (ContentItem) item;
        return !ContentHelper.isTabletDisplay() && !contentItem.highlighted ? 2 : 0;
    }

    // Methods override base class //////////////////////////////////////////////////////////////
    @Override
    public final int getItemSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem item, int position, int rowIndex, int viewportWidth) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @NonNull
    @Override
    public final View createItemView(@NonNull final Activity activity, @NonNull final ContentListAdapter adapter,
        @NonNull ContentListAdapter.ContentItem item, int position, int width, View row, ViewGroup parent) {
        NextContentViewHolder holder;
        final ContentItem contentItem = (ContentItem) item;
        // A null row means there is nothing to recycle, so the layout is inflated unattached, its
        // child lookups are cached in a new holder, and the row is returned.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.next_content, parent, false);
            holder = new NextContentViewHolder();
            holder.thumbnail = (DownloadedImageView) row.findViewById(R.id.thumbnail);
            holder.loading = (AnimationImageView) row.findViewById(R.id.loading);
            holder.nextIcon = (ImageView) row.findViewById(R.id.consume_next);
            holder.premiumIcon = (ImageView) row.findViewById(R.id.premium_icon);
            holder.avatar = (DownloadedImageView) row.findViewById(R.id.avatar);
            holder.title = (TextView) row.findViewById(R.id.title);
            row.setTag(holder);
        }
        else {
            // A recycled row carries the holder from an earlier bind, so every view state below
            // must be reset for the new item.
            holder = (NextContentViewHolder) row.getTag();
        }
        // set thumbnail
        final String thumbnailUrl = contentItem.getScaledThumbnail(null, false);
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            // wait for the row to be laid out so the thumbnail can be requested at the row's size
            final View thumbnailView = row;
            // The listener removes itself on its first call, so each bind downloads once, using
            // the row's laid-out width and height; before layout both would be zero.
            thumbnailView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    thumbnailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final String scaledUrl = ContentHelper.getResizedImageUrl(thumbnailUrl, thumbnailView.getWidth(), thumbnailView.getHeight());
                    holder.thumbnail.download(scaledUrl, Color.BLACK, holder.loading);
                }
            });
        }
        else {
            // With no thumbnail URL there is nothing to download, so the loading animation is
            // switched off.
            holder.loading.showAnimation(false);
        }
        // Changes to these params take effect only when they are set back on the title after the
        // switch.
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // The avatar is shown only for articles that have one, so a recycled row starts hidden.
        if (holder.avatar != null) {
            holder.avatar.setVisibility(View.GONE);
        }
        // Only articles touch the avatar. The default branch gives the video icon to every type
        // other than ARTICLE and AUDIO.
        switch (contentItem.type) {
            case ARTICLE: {
                // The avatar, next icon and premium icon are null-checked because a layout may
                // omit them. The thumbnail, loading view and title are used unchecked, so they
                // must exist.
                if (holder.avatar != null) {
                    if (!TextUtils.isEmpty(contentItem.avatarUrl)) {
                        holder.avatar.download(contentItem.avatarUrl);
                        holder.avatar.setVisibility(View.VISIBLE);
                        // Places the title to the left of the avatar so the two don't overlap.
                        titleLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.avatar.getId());
                    }
                    else {
                        // hide avatar and adjust width of title if no avatar
                        holder.avatar.setVisibility(View.GONE);
                        titleLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
                if (holder.nextIcon != null) {
                    holder.nextIcon.setImageResource(R.drawable.next_article);
                }
                break;
            }
            case AUDIO: {
                if (holder.nextIcon != null) {
                    holder.nextIcon.setImageResource(R.drawable.next_audio);
                }
                break;
            }
            default: {
                if (holder.nextIcon != null) {
                    holder.nextIcon.setImageResource(R.drawable.next_video);
                }
            }
        }
        if (holder.premiumIcon != null) {
            holder.premiumIcon.setVisibility(contentItem.isPremium() ? View.VISIBLE : View.GONE);
        }
        holder.title.setLayoutParams(titleLayoutParams);
        // append a line break to the title when the line spacing is reduced
        String title = contentItem.title;
        if (holder.title.getLineSpacingMultiplier() < 1.0f) {
            title += System.getProperty("line.separator");
        }
        holder.title.setText(title);
        // A listener supplied by the item takes priority; otherwise the row opens the item itself.
        if (contentItem.clickListener != null) {
            row.setOnClickListener(contentItem.clickListener);
        }
        else {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The activity may already be finished when the click arrives, so tracking and
                    // opening run only while it is alive. The cast assumes the host is a
                    // MainActivity.
                    if (ContentHelper.isActivityAlive(activity)) {
                        Tracker.trackLabeledAction("NextContent", "next_content", contentItem.type.label);
                        ((MainActivity) activity).openContent(contentItem, 0);
                    }
                }
            });
        }
        return row;
    }

    // Inner classes ////////////////////////////////////////////////////////////////////////////
    final static class NextContentViewHolder {
        protected DownloadedImageView thumbnail;
        protected AnimationImageView loading;
        protected ImageView nextIcon;
        protected ImageView premiumIcon;
        protected DownloadedImageView avatar;
        protected TextView title;
    }
}
