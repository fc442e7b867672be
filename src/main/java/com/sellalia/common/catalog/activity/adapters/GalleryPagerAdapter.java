/*
 * Builds the gallery pager's pages: content image pages, ad pages and an end page offering the
 * next series and suggested videos. The end page shows the series given to setSeries, which is
 * locked once that page is built, and routes replay, share and next clicks through onClick to the
 * fragment. Its suggested-video grid is filled either from suggestions already fetched or from an
 * asynchronous fetch whose callbacks post the grid changes to the main thread. Ad pages start
 * tracking and measurement, and destroying an ad slot releases them. Failed images show a retry
 * view, retried automatically when the page becomes current.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.NetworkErrorView;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.fragments.GalleryFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.catalog.network.api.SlugFetcher;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.common.view.image.ImagePagerAdapter;
import com.sellalia.common.view.image.ImageViewPager;
import com.doubleverify.dvsdk.DVSDK;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixdenor.analytics.mobile.dfy.MoatFactory;
import com.ixdenor.analytics.mobile.dfy.WebAdTracker;

import java.util.ArrayList;
import java.util.List;

public final class GalleryPagerAdapter extends ImagePagerAdapter implements AdapterView.OnItemClickListener, SlugFetcher.SlugCallback
{
	private final Class<?> logTag = getClass();
	
	private final GalleryFragment fragment;
	private final MainActivity activity;
	
	/**
	 * Kept across rebuilds of the end page; null until a fetch succeeds and replaced by each fetch
	 * result.
	 */
	private ArrayList<ContentItem> suggestedVideos;
	/**
	 * True while a fetch is pending, so rebuilding the end page does not start a second request;
	 * both callbacks reset it.
	 */
	private boolean suggestionsRequested;
	
	private GridView suggestedGrid;
	private View suggestedTitle;
	private View upNextTextAbove;
	private View upNextTextRight;
	/**
	 * Space children of the next item layout, shown or hidden by setUpNextExpanded; the list is
	 * reused and cleared on each rebuild.
	 */
	private List<View> nextSpacers;
	private TextView nextTitle;
	/**
	 * At most one tracker is held: creating one for a new ad page stops the previous one first.
	 */
	private WebAdTracker webAdTracker;
	/**
	 * Set by getNextSeriesView and not cleared anywhere in this class, so later setSeries calls
	 * are ignored and the end page keeps its series.
	 */
	private boolean seriesLocked;
	
	/**
	 * The inflated page holding the ad, not the ad view itself.
	 */
	private View adView;
	private ViewGroup nextSeriesView;
	/**
	 * Read only while pages are built, so changing it affects pages created afterwards.
	 */
	public boolean hideDetails;
	
	private ContentItem currentSeries;
	/**
	 * Last applied layout state; reset to false on each rebuild so setUpNextExpanded applies the
	 * current orientation.
	 */
	private boolean nextSeriesExpanded;
	
	public GalleryPagerAdapter(@NonNull MainActivity activity, @NonNull GalleryFragment parentFragment,
			@NonNull ImageViewPager pager, int aspectRatio)
	{
		super(pager, aspectRatio);
		this.activity = activity;
		this.fragment = parentFragment;
	}

	public final void setSeries(ContentItem series)
	{
		if (!seriesLocked)
		{
			currentSeries = series;
			setNextSeries(series,  null);
		}
	}
	
	@NonNull
	public final ViewGroup getView(int slotNum, Content content, ViewGroup container)
	{
		ViewGroup parent = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.gallery_page, container, false);
		
		if (content != null)
		{
			TextView itemTitle;
			TextView itemViewCount;
			
			itemTitle = (TextView) parent.findViewById(R.id.image_title);
			if (itemTitle != null)
				itemTitle.setText(content.title);
			
			itemViewCount = (TextView) parent.findViewById(R.id.image_view_count);
			if (itemViewCount != null)
			{
				// Zero or negative counts hide the view instead of showing a count.
				if (content.viewCount > 0)
				{
					itemViewCount.setText(ContentHelper.fromHtmlText(BaseApplication.getAppResources()
							.getString(R.string.cdp_view_count,
									ContentHelper.formatNumber(content.viewCount))));
					itemViewCount.setVisibility(View.VISIBLE);
				}
				else
				{
					itemViewCount.setVisibility(View.GONE);
				}
			}
		}
		
		if (hideDetails)
		{
			View detailView = parent.findViewById(R.id.image_detail);
			if (detailView != null)
				detailView.setVisibility(View.GONE);
		}
		
		return parent;
	}
	
	@NonNull
	public final ViewGroup getAdView(PublisherAdView ad, ViewGroup container)
	{
		ViewGroup parent = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.gallery_page, container, false);
		
		// "image_layout" holds the page image when present
		ViewGroup imageLayout = (ViewGroup) parent.findViewById(R.id.image_layout);
		
		if (imageLayout == null)
		{
			// no image layout, so simply remove the image view
			View imageView = parent.findViewById(R.id.image);
			if (imageView != null)
				parent.removeView(imageView);
		}
		else
		{
			// image layout found, so simply remove all views
			imageLayout.removeAllViews();
		}
		
		// With no ad the page is returned with its image removed and nothing in its place.
		if (ad != null)
		{
			// detach view from any previous parent
			ViewGroup adParent = (ViewGroup) ad.getParent();
			if (adParent != null)
			{
				adParent.removeView(ad);
			}
			
			(imageLayout == null ? parent : imageLayout).addView(ad, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			if (AppFeatures.instance.moatEnabled)
			{
				if (webAdTracker != null)
					webAdTracker.stopTracking();
				webAdTracker = MoatFactory.create().createWebAdTracker(ad);
				webAdTracker.startTracking();
			}
			
			// Measurement is gated on the downloadsEnabled flag, and releaseAd checks the same
			// flag before stopping it.
			if (AppFeatures.instance.downloadsEnabled)
				DVSDK.startMeasuringAd(activity, ad);
		}
		
		if (hideDetails)
		{
			View detailView = parent.findViewById(R.id.image_detail);
			if (detailView != null)
				detailView.setVisibility(View.GONE);
		}
		
		// Only the most recent ad page is remembered, and releaseAd acts on that one.
		adView = parent;
		
		return parent;
	}
	
	@Nullable
	public final ViewGroup getNextSeriesView(Object data, ViewGroup container)
	{
		// Needs either a series from setSeries or the data argument; with neither it logs and
		// returns null, and with both currentSeries is used.
		if ((currentSeries == null) && (data == null))
		{
			Logger.error(logTag, "series content data not set before getting next series view");
			return null;
		}
		
		seriesLocked = true;
		
		// set if setSeries() wasn't called in time
		if (currentSeries == null)
		{
			// The data must be a ContentItem, or this cast throws ClassCastException.
			currentSeries = (ContentItem) data;
			Logger.error(logTag, "series content data not set before getting next series view. Recovering with super class data.");
		}
		
		// inflate gallery view for next series
		nextSeriesView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.gallery_page_next, container, false);
		suggestedTitle = nextSeriesView.findViewById(R.id.suggested_videos_title);
		suggestedGrid = (GridView) nextSeriesView.findViewById(R.id.suggested_videos_grid);
		suggestedGrid.setOnItemClickListener(this);
		// If the inflated grid carries no tag, refreshColumns sets its column count and records
		// the orientation in the tag.
		refreshColumns();
		// get suggested video list
		if (!ContentHelper.isEmptyCollection(suggestedVideos))
		{
			// Suggestions fetched for an earlier end page are reused without a new request.
			ContentGridAdapter suggestedAdapter = new ContentGridAdapter<>(activity,
					suggestedVideos, suggestedGrid);
			suggestedGrid.setAdapter(suggestedAdapter);
			if (suggestedTitle != null)
				suggestedTitle.setVisibility(View.VISIBLE);
			suggestedGrid.setVisibility(View.VISIBLE);
		}
		else if (!suggestionsRequested)
		{
			// if a request isn't already pending, make it now
			suggestionsRequested = true;
			// request suggested videos
			SlugFetcher.fetch("galleryendcard", this);
		}
		
		nextSeriesView.findViewById(R.id.next_replay_item).setOnClickListener(this);
		nextSeriesView.findViewById(R.id.next_share).setOnClickListener(this);
		upNextTextAbove = nextSeriesView.findViewById(R.id.up_next_text_above);
		upNextTextRight = nextSeriesView.findViewById(R.id.up_next_text_right);
		// adjust tablet layout
		if (fragment.isTablet)
		{
			// Tablets always use the right-side "Up Next" text; setUpNextExpanded leaves tablets
			// alone.
			upNextTextAbove.setVisibility(View.GONE);
			upNextTextRight.setVisibility(View.VISIBLE);
		}
		
		// next page
		DownloadedImageView nextThumbnail = (DownloadedImageView)
				nextSeriesView.findViewById(R.id.next_thumbnail);
		AnimationImageView nextThumbnailLoading = (AnimationImageView)
				nextSeriesView.findViewById(R.id.next_thumbnail_loading);
		// make thumbnail clickable
		nextThumbnail.setOnClickListener(this);
		nextThumbnail.download(currentSeries.getThumbnail(activity, 0, 1),
				Color.BLACK, nextThumbnailLoading);
		nextTitle = (TextView) nextSeriesView.findViewById(R.id.next_title);
		// make the title clickable
		nextTitle.setOnClickListener(this);
		nextTitle.setText(currentSeries.title);
		// set up large player specific UI items, if there are any
		ViewGroup nextLayout = (ViewGroup) nextSeriesView.findViewById(R.id.next_item_layout);
		if (nextLayout != null)
		{
			if (nextSpacers == null)
			{
				// estimate list size
				nextSpacers = new ArrayList<>(2);
			}
			else
			{
				// clear any existing items
				nextSpacers.clear();
			}
			int childCount = nextLayout.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				View child = nextLayout.getChildAt(i);
				if (child instanceof Space)
					nextSpacers.add(child);
			}
		}
		// Resetting first makes the next call act in landscape: setUpNextExpanded(true) passes its
		// expanded != nextSeriesExpanded check, while in portrait false equals false and the
		// layout keeps its inflated visibilities.
		nextSeriesExpanded = false;
		setUpNextExpanded(ContentHelper.isLandscape());
		
		return nextSeriesView;
	}
	
	@Override
	public final void destroyItem(@NonNull ViewGroup container, int slotNum, Object pageView)
	{
		super.destroyItem(container, slotNum, pageView);
		
		// The ad's tracking and measurement are stopped once its slot leaves the pager.
		if (isAdAt(slotNum))
		{
			releaseAd();
		}
	}
	
	public final void refreshColumns()
	{
		if (suggestedGrid != null)
		{
			boolean landscape = ContentHelper.isLandscape();
			Object landscapeTag = suggestedGrid.getTag();
			
			// Reconfigures only when orientation differs from the one stored in the grid tag; for
			// example a phone in portrait gets 2 columns and 4 after rotating to landscape, while
			// a tablet gets 2 in both.
			if ((landscapeTag == null) || (((Boolean) landscapeTag != landscape)))
			{
				suggestedGrid.setNumColumns((ContentGridAdapter.isWideGrid() ? 4 : 2));
				suggestedGrid.setTag(landscape);
				ContentGridAdapter suggestedAdapter = (ContentGridAdapter)
						suggestedGrid.getAdapter();
				if (suggestedAdapter != null)
				{
					// Rebinding makes getView recompute cell heights for the new layout.
					suggestedAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public final void setUpNextExpanded(boolean expanded)
	{
		// Does nothing on tablets, before the end page exists, or when the requested state is
		// already applied.
		if (!fragment.isTablet && (nextSeriesView != null) && (expanded != nextSeriesExpanded))
		{
			nextSeriesExpanded = expanded;
			if (expanded)
			{
				// show right side "Up Next"
				upNextTextAbove.setVisibility(View.GONE);
				upNextTextRight.setVisibility(View.VISIBLE);
				// show at most two lines in title
				nextTitle.setMaxLines(2);
				// reveal large player specific UI items acting as spacers
				if (nextSpacers != null)
					for (View space : nextSpacers)
						space.setVisibility(View.VISIBLE);
			}
			else
			{
				// show "Up Next" above thumbnail
				upNextTextRight.setVisibility(View.GONE);
				upNextTextAbove.setVisibility(View.VISIBLE);
				// show at most three lines in title
				nextTitle.setMaxLines(3);
				// hide large player specific UI items acting as spacers
				if (nextSpacers != null)
					for (View space : nextSpacers)
						space.setVisibility(View.GONE);
			}
		}
	}
	
	public final void onClick(@NonNull View target)
	{
		int viewId = target.getId();
		
		if (viewId == R.id.next_title || viewId == R.id.next_thumbnail)
		{
			Tracker.trackAction("Gallery", "end_click_next");
			fragment.onPlaybackEnded();
		}
		else if (viewId == R.id.next_replay_item)
		{
			fragment.onReplayClick();
			fragment.maxViewedIndex = -1;
			// Fullscreen is applied only for landscape phones.
			if (ContentHelper.isLandscape() && !fragment.isTablet)
			{
				fragment.applyFullscreen(true);
			}
			fragment.startScrolling(0);
		}
		else if (viewId == R.id.next_share)
		{
			// The bound item must not be null; its title and resolved URL are what gets shared.
			ContentItem bindItem = fragment.bindRelatedViews();
			fragment.share(bindItem.title,
					ContentHelper.resolveContentUrl(bindItem.shareUrl, bindItem.id));
		}
		else
		{
			// Any other view id falls through to the superclass handler.
			super.onClick(target);
		}
	}
	
	public final void onPositionUpdated(int pagePos)
	{
		// reload image if error is shown
		ViewGroup page = getViewAt(pagePos);
		if (page != null)
		{
			ViewGroup error = (ViewGroup) page.findViewById(R.id.network_error);
			// Only a page currently showing the error is retried, and the error view is hidden
			// before the retry starts.
			if (error != null && error.getVisibility() == View.VISIBLE)
			{
				error.setVisibility(View.GONE);
				DownloadedImageView image = (DownloadedImageView) page.findViewById(R.id.image);
				// The image's custom tag is read as an Object array whose second element is passed
				// where onErrorLoadingImage passes the failed URL; with no tag nothing is retried.
				Object[] tag = (Object[]) image.getCustomTag();
				if (tag != null)
					retryImageDownload(page, image, (String) tag[1], pagePos);
			}
		}
	
		super.onPositionUpdated(pagePos);
	}
	
	@Override
	public final void onErrorLoadingImage(@NonNull final ViewGroup container,
			final String failedUrl, final int pagePosition)
	{
		// display network error and reload button
		ViewGroup errorView = (ViewGroup) container.findViewById(R.id.network_error);
		final DownloadedImageView imageView = (DownloadedImageView) container.findViewById(R.id.image);
		// The image is hidden while the error view is shown; the retry callback reuses the same
		// container, image, URL and position.
		imageView.setVisibility(View.GONE);
		container.setClickable(false);
		
		NetworkErrorView.bind(errorView, null,
				activity, new NetworkErrorView.Refreshable()
				{
					@Override
					public void refresh()
					{
						retryImageDownload(container, imageView, failedUrl, pagePosition);
					}
				});
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// user clicked on suggested video. open it.
		ContentItem suggestedContent = suggestedVideos.get(position);
		
		Tracker.trackLabeledAction("Gallery", "end_videos_you_might_like_click", suggestedContent.type.label + "-" + suggestedContent.title);
		activity.openContentWithLayout(suggestedContent, null, null, suggestedVideos, position);
	}
	
	/////
	// SlugFetcher.SlugCallback interface methods
	/////
	
	@Override
	public final void onSuccess(ArrayList<ContentItem> result)
	{
		// The list and the flag are set on the calling thread, while view changes are posted to
		// the main thread.
		suggestedVideos = result;
		
		// show suggested videos if any were returned
		if (!ContentHelper.isEmptyCollection(suggestedVideos))
		{
			ContentHelper.runOnMainThread(new Runnable() {
				public void run()
				{
					ContentGridAdapter suggestedAdapter = new ContentGridAdapter<>(activity,
							suggestedVideos, suggestedGrid);
					suggestedGrid.setAdapter(suggestedAdapter);
					
					if (suggestedTitle != null)
						suggestedTitle.setVisibility(View.VISIBLE);
					suggestedGrid.setVisibility(View.VISIBLE);
				}
			});
		}
		else
		{
			// An empty result is treated as a failure, hiding the grid and logging a warning.
			onFailure();
		}
		
		suggestionsRequested = false;
	}
	
	@Override
	public final void onFailure()
	{
		ContentHelper.runOnMainThread(new Runnable() {
			public void run()
			{
				if (suggestedTitle != null)
					suggestedTitle.setVisibility(View.GONE);
				// The grid is set before any fetch starts, since fetches are only started from
				// getNextSeriesView after it is found.
				suggestedGrid.setVisibility(View.GONE);
			}
		});
		
		Logger.warn(logTag, "videos you might like request failed");
		
		suggestionsRequested = false;
	}
	
	/**
	 * Called by destroyItem for ad slots; stops tracking and measurement for the remembered ad
	 * page and forgets it.
	 */
	public final void releaseAd()
	{
		if (webAdTracker != null)
		{
			webAdTracker.stopTracking();
			webAdTracker = null;
		}

		if ((adView != null) && AppFeatures.instance.downloadsEnabled)
			DVSDK.stopMeasuringAd(adView);

		adView = null;
	}
}
