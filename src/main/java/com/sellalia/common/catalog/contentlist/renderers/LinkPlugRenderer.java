/*
 * Renders a link-plug content item as a full-width thumbnail image. createItemView only casts the
 * item and delegates to renderContent, which inflates the layout when no recycled view is given
 * and keeps the image views in a tag holder. computeItemHeight keeps the inherited height in
 * horizontal lists and uses a 9:16 fraction of the viewport height otherwise.
 */
package com.sellalia.common.catalog.contentlist.renderers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

public final class LinkPlugRenderer extends ContentRenderer {
   @Override
   @NonNull
   public View createItemView(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentListAdapter.ContentItem item, int viewSpan, int position, View convertView, ViewGroup listView) {
      // The cast assumes the adapter hands this renderer only catalog ContentItem instances.
      return this.renderContent(activity, adapter, (ContentItem)item, viewSpan, convertView, listView);
   }

   @Override
   public int computeItemHeight(@NonNull ContentListAdapter adapter, ContentItem item, int position, int selectedPosition, int offset) {
      // In vertical lists the height is viewport height × 0.5625. For example, a viewportHeight of
      // 1280 gives (int)720.0 = 720.
      return adapter.isHorizontal()?super.computeItemHeight(adapter, item, position, selectedPosition, offset):(int)((float)adapter.viewportHeight * 0.5625F);
   }

   @Override
   @NonNull
   public View renderContent(@NonNull Activity activity, @NonNull ContentListAdapter adapter, @NonNull ContentItem item, int viewSpan, View convertView, ViewGroup listView) {
      View view;
      LinkPlugRenderer.LinkPlugHolder holder;
      if(convertView == null) {
         holder = new LinkPlugRenderer.LinkPlugHolder();
         view = LayoutInflater.from(activity).inflate(R.layout.content_item_link_plug, listView, false);
         holder.thumbnail = (DownloadedImageView)view.findViewById(R.id.thumbnail);
         holder.loading = (AnimationImageView)view.findViewById(R.id.loading);
         view.setTag(holder);
      } else {
         view = convertView;
         holder = (LinkPlugRenderer.LinkPlugHolder)view.getTag();
      }

      // Requests the thumbnail scaled against the activity with true as the flag argument. The
      // constant goes in the slot where the other renderers pass a background color.
      holder.thumbnail.download(item.getScaledThumbnail(activity, true), -16777216, holder.loading);
      return view;
   }

   private final class LinkPlugHolder {
      public AnimationImageView loading;
      public DownloadedImageView thumbnail;
   }
}
