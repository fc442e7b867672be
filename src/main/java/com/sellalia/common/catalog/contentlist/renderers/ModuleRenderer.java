/*
 * Shared base for module tiles: createItemView is final, so subclasses change only the image URL
 * via getImageUrl and supply a cell height through getCellHeight. Each bind reuses or inflates the
 * module layout, downloads the subclass's image over the gallery background color, and shows the
 * flag icon only for enabled feeds. Binding also forces the adapter's gravity to LEFT, which
 * changes shared adapter state for every row it lays out.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentlist.a.ContentAssetItem;
import com.sellalia.common.catalog.network.feed.SingleFeed;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

public abstract class ModuleRenderer extends ContentListDefaults {
    @NonNull
    @Override
    public final View createItemView(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem ci,
                        int span, int selectedPosition, View convertView, ViewGroup listView) {
        ContentAssetItem assetItem = (ContentAssetItem)ci;

        // Checked first so the field is written only when it differs; after the first module row
        // binds, it stays LEFT.
        if (adapter.gravity != Gravity.LEFT) {
            adapter.gravity = Gravity.LEFT;
        }

        View view;
        ModuleHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.content_item_module, listView, false);
            holder = new ModuleHolder();
            holder.thumbnail = (DownloadedImageView)view.findViewById(R.id.thumbnail);
            holder.loading = (AnimationImageView) view.findViewById(R.id.loading);
            holder.flag = (ImageView) view.findViewById(R.id.flag);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ModuleHolder)view.getTag();
        }

        // Records the span on every bind, with no comparison against the previous value.
        holder.boundPosition = span;
        int backdropColor = ContextCompat.getColor(activity, R.color.contentGallery_imageBackground);
        holder.thumbnail.download(getImageUrl(assetItem), backdropColor, holder.loading);

        // The content must be a SingleFeed or the cast throws. The flag is visible only when that
        // feed is enabled.
        ContentHelper.setVisibilityIfChanged(holder.flag,  ((SingleFeed)assetItem.content).enabled ? View.VISIBLE : View.GONE);

        return view;
    }

    protected abstract String getImageUrl(ContentAssetItem item);

    /**
     * Abstract height hook for subclasses; nothing in this class calls it.
     */
    public abstract int getCellHeight(@NonNull ContentListAdapter adapter, ContentAssetItem item, int position, int rowIndex, int span);

    protected static final class ModuleHolder {
        public int boundPosition = -1;
        public DownloadedImageView thumbnail;
        public AnimationImageView loading;
        public ImageView flag;

    }
}
