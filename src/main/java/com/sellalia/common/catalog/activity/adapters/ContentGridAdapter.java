/*
 * Adapts a list of content items to a grid of small thumbnail cells, each showing a downloaded
 * thumbnail and a title. A cell is inflated only when no view is passed in for reuse; its child
 * views are cached in a ViewHolder kept in the view tag. On every getView call the cell is resized
 * from the grid's current height and filled from the item. For example, a 500-pixel-high grid with
 * 20-pixel vertical spacing gives 240-pixel cells in two rows, or 500-pixel cells in one row when
 * the grid is wide.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.List;

public final class ContentGridAdapter<T extends Content> extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final List<T> items;
	/**
	 * Fixed at construction, so while this is true the adapter reports zero items and never
	 * indexes the list.
	 */
	private final boolean empty;
	private final GridView grid;
	
	public ContentGridAdapter(Context appContext, List<T> data, @NonNull GridView gridView)
	{
		items = data;
		inflater = LayoutInflater.from(appContext);
		empty = ContentHelper.isEmptyCollection(data);
		grid = gridView;
	}
	
	@Override
	public final int getCount()
	{
		return empty ? 0 : items.size();
	}
	
	@Nullable
	private T getContentAt(int position)
	{
		return empty ? null : items.get(position);
	}
	
	@Override @Nullable
	public final Object getItem(int position)
	{
		return getContentAt(position);
	}
	
	@Override
	public final long getItemId(int position)
	{
		return 0;
	}
	
	@Override @Nullable
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.grid_item_small_thumbnail, parent, false);
			convertView.setClickable(false);
			
			holder = new ViewHolder();
			
			DownloadedImageView thumbnail = (DownloadedImageView) convertView.findViewById(R.id.content_thumbnail);
			holder.loadingIndicator = (AnimationImageView) convertView.findViewById(R.id.loading);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			
			// make playback button visible
			ImageView button = (ImageView) convertView.findViewById(R.id.button);
			if (button != null)
				button.setVisibility(View.VISIBLE);
			// hide movie icon
			View movieIcon = convertView.findViewById(R.id.movie_icon);
			if (movieIcon != null)
				movieIcon.setVisibility(View.GONE);
			
			holder.thumbnail = thumbnail;
			
			// remove padding from image container
			View ratioContainer = convertView.findViewById(R.id.thumbnail);
			if (ratioContainer != null)
				ratioContainer.setPadding(0, 0, 0, 0);
			
			// Recycled views read the holder back from this tag instead of searching the layout
			// again.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// wide grid: items fill the grid height in a single row
		// otherwise: two rows share the grid height
		ContentHelper.setHeight(convertView, isWideGrid()
				? grid.getHeight()
				: ((grid.getHeight() - grid.getVerticalSpacing()) / 2));
		
		T item = getContentAt(position);
		
		if (item != null)
		{
			if (holder.thumbnail != null)
			{
				String url = item.getThumbnail(BaseApplication.getInstance(), 0, 1);
				
				holder.thumbnail.download(url, 0, holder.loadingIndicator);
			}
			
			if (holder.title != null)
				holder.title.setText(item.title);
		}
		
		return convertView;
	}
	
	// Utilities
	
	static boolean isWideGrid()
	{
		// Wide means a non-tablet display in landscape; GalleryPagerAdapter.refreshColumns uses
		// the same test to pick four grid columns instead of two.
		return !ContentHelper.isTabletDisplay() && ContentHelper.isLandscape();
	}
	
	/**
	 * Thumbnail and title may be null when the layout lacks them, and getView checks both before
	 * use.
	 */
	private final class ViewHolder
	{
		private DownloadedImageView thumbnail;
		private AnimationImageView loadingIndicator;
		private TextView title;
	}
}
