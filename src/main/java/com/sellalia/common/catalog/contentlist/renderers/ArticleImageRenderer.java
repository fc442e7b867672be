/*
 * Renders a content item as one image row whose span is a fixed thumbnail height read from a
 * dimension resource. createItemView inflates the image layout only when no recycled view is given
 * and keeps its two child views in a holder stored as the view's tag. On every bind it requests a
 * thumbnail URL resized to that same height.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.contentlist.ContentListDefaults;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

public final class ArticleImageRenderer extends ContentListDefaults {
   /**
    * Cached pixel height. -1 means it has not been read yet, so the first call to
    * getThumbnailHeight loads it from resources and later calls reuse it.
    */
   private int thumbnailHeight = -1;

   @Override
   public int getSpan(ContentListAdapter adapter, ContentListAdapter.ContentItem item, int position, int selectedPosition, int offset) {
      return this.getThumbnailHeight();
   }

   @Override
   @NonNull
   public View createItemView(Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem itemData, int span, int selectedPosition, View convertView, ViewGroup listView) {
      ContentItem item = (ContentItem)itemData;
      View view;
      ArticleImageRenderer.ArticleImageHolder holder;
      // A null convertView means there is no recycled row, so the layout is inflated and a holder
      // attached. Otherwise the holder set on an earlier bind is read back from the tag.
      if(convertView == null) {
         view = LayoutInflater.from(activity).inflate(R.layout.image_item_view, listView, false);
         holder = new ArticleImageRenderer.ArticleImageHolder();
         holder.thumbnail = (DownloadedImageView)view.findViewById(R.id.image);
         holder.loading = (AnimationImageView)view.findViewById(R.id.loading);
         view.setTag(holder);
      } else {
         view = convertView;
         holder = (ArticleImageRenderer.ArticleImageHolder)convertView.getTag();
      }

      // Passes width 0 and the cached height to the resize helper, so the requested image is sized
      // to the same value getSpan reports for the row.
      String imageUrl = ContentHelper.getResizedImageUrl(item.getScaledThumbnail(null, false), 0, this.getThumbnailHeight());
      holder.thumbnail.download(imageUrl, 0, holder.loading);
      return view;
   }

   private int getThumbnailHeight() {
      if(this.thumbnailHeight < 0) {
         this.thumbnailHeight = ContentHelper.getDimensionPixels(R.dimen.article_thumbnail_height);
      }

      return this.thumbnailHeight;
   }

   private static final class ArticleImageHolder {
      protected DownloadedImageView thumbnail;
      protected AnimationImageView loading;
   }
}
