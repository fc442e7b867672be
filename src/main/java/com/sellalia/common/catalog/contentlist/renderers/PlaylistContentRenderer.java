/*
 * Renders playlist items as rows with a thumbnail, a title and a formatted video count.
 * chooseThumbnailType picks a thumbnail type, and getLayoutResId maps that type to a layout.
 * bindThumbnail inflates or recycles that layout and fills it through a view holder cached in the
 * row's tag.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.CatalogListAdapter;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.DownloadedImageView;

public final class PlaylistContentRenderer extends ContentRenderer {
    // Overrides ContentRenderer ////////////////////////////////////////////////////////////////
    @NonNull
    @Override
    protected final ThumbnailType chooseThumbnailType(int position, ContentListAdapter.Style style) {
        // Phones use the description layout, except for the first item in styles other than
        // MY_STUFF and SEARCH; tablets always use the small layout. For example, on a phone,
        // position 0 with SEARCH gives THUMBNAIL_DESCRIPTION, while the same item on a tablet
        // gives THUMBNAIL_SMALL.
        return !ContentHelper.isTabletDisplay()
            && (position != 0 || style == ContentListAdapter.Style.MY_STUFF || style == ContentListAdapter.Style.SEARCH)
            ? ThumbnailType.THUMBNAIL_DESCRIPTION : ThumbnailType.THUMBNAIL_SMALL;
    }

    @LayoutRes
    @Override
    protected final int getLayoutResId(@NonNull ThumbnailType thumbnailType) {
        int ret = 0;
        switch (thumbnailType) {
        // Small and large share one layout, and any type without a case leaves the result at 0.
        case THUMBNAIL_SMALL:
        case THUMBNAIL_LARGE: {
            ret = R.layout.playlist_small_item;
            break;
        }
        case THUMBNAIL_DESCRIPTION: {
            ret = R.layout.playlist_description_item;
        }
        }
        return ret;
    }

    @Override
    @NonNull
    protected final View bindThumbnail(@NonNull Activity activity, @NonNull ContentItem item, View row, @NonNull ViewGroup parent, @LayoutRes int layoutResId, int viewType, ThumbnailType thumbnailType, @NonNull CatalogListAdapter adapter) {
        PlaylistViewHolder holder;
        if (row == null) {
            // The row is inflated without attaching and then added to the parent explicitly, so a
            // newly created row is already a child of parent when it is returned.
            row = LayoutInflater.from(activity).inflate(layoutResId, parent, false);
            parent.addView(row);
            holder = new PlaylistViewHolder();
            holder.thumbnail = (DownloadedImageView) row.findViewById(R.id.content_thumbnail);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.count = (TextView) row.findViewById(R.id.count);
            row.setTag(holder);
        }
        else {
            holder = (PlaylistViewHolder) row.getTag();
        }
        // The last argument is 1 on tablets and 0 otherwise.
        String thumbnailUrl = item.getThumbnail(BaseApplication.getInstance(), 0, ContentHelper.isTabletDisplay() ? 1 : 0);
        holder.thumbnail.download(thumbnailUrl);
        holder.title.setText(item.title);
        // The count text comes from the playlist_description string resource, filled with the
        // playlist's video count.
        holder.count.setText(BaseApplication.getAppResources().getString(R.string.playlist_description, item.getVideoCount()));
        return row;
    }

    // Inner classes ////////////////////////////////////////////////////////////////////////////
    public static final class PlaylistViewHolder {
        public DownloadedImageView thumbnail;
        public TextView title;
        public TextView count;
    }
}
