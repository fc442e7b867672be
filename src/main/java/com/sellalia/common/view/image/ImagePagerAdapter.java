/*
 * Abstract pager adapter for a series of image pages, with ad pages spliced in at chosen positions
 * and an optional next-series page after them. Positions run over count images plus one slot per
 * entry in adPositions, and getImageData and getImageIndex shift a position down past earlier ad
 * slots to index images. instantiateItem asks subclasses for each kind of page, starts image
 * downloads with itself as listener, and tags each root with its position. getItemPosition and
 * getViewAt read that tag back. Download failures reach onErrorLoadingImage, and taps and clicks
 * go to an optional OnPageTouchEventListener.
 */
package com.sellalia.common.view.image;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.R;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Utils;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;

public abstract class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnTouchListener, DownloadedImageView.ImageDownloadListener
{
	public ImagePagerAdapter(@NonNull ImageViewPager pager, int imageCount)
	{
		this.pager = pager;
		this.count = imageCount;
	}

	private ArrayList<Integer> adPositions;
	/**
	 * lastPositionLoaded is the highest position ever instantiated; insertAdView places new ad
	 * slots after it, past pages already built.
	 */
	private int count, lastPositionLoaded;
	private List<? extends Content> images;
	private final ImageViewPager pager;
	private Object nextSeriesData;
	private Content nextSeriesFirstImage;
	private PublisherAdView adView;
	private OnPageTouchEventListener listener;

	public abstract ViewGroup getNextSeriesView(Object nextSeriesData, ViewGroup parent);
	public abstract ViewGroup getAdView(PublisherAdView adView, ViewGroup parent);
	public abstract ViewGroup getView(int position, Content data, ViewGroup parent);
	public abstract void onErrorLoadingImage(ViewGroup root, String url, int position);

	public void setOnPageTouchEventListener(OnPageTouchEventListener listener)
	{
		this.listener = listener;
	}

	@UiThread
	public void setImages(List<? extends Content> images, int imageCount)
	{
		this.images = images;
		this.count = imageCount;

		// Clearing every position tag makes getItemPosition return POSITION_NONE, so the pager
		// rebuilds all current pages on notifyDataSetChanged.
		int c = pager.getChildCount();
		for (int i = 0; i < c; ++i) pager.getChildAt(i).setTag(null);

		notifyDataSetChanged();
	}

	public void insertAdView(PublisherAdView adView, int atPosition)
	{
		this.adView = adView;

		// Ad positions stay ascending: a request before the last existing slot is dropped, though
		// adView has already been replaced.
		if (adPositions != null && atPosition < adPositions.get(adPositions.size() - 1))
		{
			return;
		}

		// Example: with lastPositionLoaded 7, a request for position 5 becomes 8.
		if (atPosition <= lastPositionLoaded) atPosition = lastPositionLoaded + 1;

		// The slot must fall inside the current content range; with 10 images and one ad,
		// atPosition must be below 11.
		if (atPosition < count + getAdCount())
		{
			if (adPositions == null)
			{
				adPositions = new ArrayList<>();
			}

			adPositions.add(atPosition);
			notifyDataSetChanged();
		}
	}

	protected void setNextSeries(final Object data, final Content firstImage)
	{
		// The fields change and the dataset refreshes inside the posted runnable, not at call
		// time.
		Utils.post(new Runnable()
		{
			@Override
			public void run()
			{
				nextSeriesData = data;
				nextSeriesFirstImage = firstImage;
				notifyDataSetChanged();
			}
		});
	}

	@Nullable
	public Content getImageData(int position)
	{
		int contentCount = getContentCount();
		// Example: with adPositions [3], position 2 maps to images[2], position 3 is the ad and
		// yields null, and position 5 maps to images[4].
		if (images != null && position >= 0 && position < contentCount)
		{
			if (adPositions != null)
			{
				boolean isAd = false;
				int index = position;

				for (int at : adPositions)
				{
					if (at < position)
					{
						--index;
					}
					else if (at == position)
					{
						isAd = true;
						break;
					}
				}

				if (!isAd && index < images.size())
				{
					return images.get(index);
				}
			}
			else if (position < images.size())
			{
				return images.get(position);
			}
		}
		else if ((nextSeriesData == null && position == contentCount) || position > contentCount)
		{
			return nextSeriesFirstImage;
		}

		return null;
	}

	/**
	 * Instantiate the pager view
	 */
	@Override
	public View instantiateItem(@NonNull ViewGroup container, int position)
	{
		lastPositionLoaded = Math.max(position, lastPositionLoaded);
		ViewGroup root;

		// The next-series page takes the slot right after the content, and only when there is at
		// least one image.
		if (nextSeriesData != null && position == getContentCount() && count > 0)
		{
			root = getNextSeriesView(nextSeriesData, container);
		}
		else if (isAdAt(position))
		{
			root = getAdView(adView, container);
			AnimationImageView loading = (AnimationImageView) root.findViewById(R.id.loading);
			if (loading != null) loading.showAnimation(false);
		}
		else
		{
			Content data = getImageData(position);
			root = getView(position, data, container);
			AnimationImageView loading = (AnimationImageView) root.findViewById(R.id.loading);

			if (data != null)
			{
				DownloadedImageView image = (DownloadedImageView) root.findViewById(R.id.image);
				image.setOnTouchListener(this);

				if (image instanceof ScalingImageView)
				{
					((ScalingImageView)image).setScalingImageListener(pager);
				}

				String url = data.getStreamUrl();
				// The tag carries what onImageDownloadComplete needs to report a failure for this
				// page.
				image.setCustomTag(new Object[] { root, url, position });
				// Passes colour 0 and this adapter as listener; the spinner shows until Glide
				// reports back.
				image.download(url, 0, this, loading);
			}

			root.setOnClickListener(this);
		}

		container.addView(root, 0);
		// This tag is what getItemPosition returns, so a page keeps its slot until setImages
		// clears the tags.
		root.setTag(position);
		return root;
	}

	@Override
	public int getItemPosition(@NonNull Object object)
	{
		Object tag = ((View) object).getTag();
		return tag == null? POSITION_NONE : (Integer) tag;
	}

	public void onPositionUpdated(int position)
	{
		ViewGroup view = getViewAt(position);

		if (view != null)
		{
			View image = view.findViewById(R.id.image);
			boolean isVisible = image != null && image.getVisibility() == View.VISIBLE;

			// Pages with no visible image pass true, and image pages pass false.
			pager.immediatelyPassTouchEventsToChild(!isVisible);

			if (isVisible && image instanceof ScalingImageView)
			{
				((ScalingImageView)image).notifyScalingImageValuesChanged();
			}
		}
	}

	@Nullable
	public ViewGroup getViewAt(int position)
	{
		// Scans the pager's children by position tag; the result is null when the page is not
		// attached or its tag was cleared.
		int c = pager.getChildCount();
		for (int i = 0; i < c; ++i)
		{
			ViewGroup child = (ViewGroup) pager.getChildAt(i);
			Object tag = child.getTag();

			if (tag != null && position == (Integer) tag)
			{
				return child;
			}
		}

		return null;
	}

	public boolean isAdAt(int position)
	{
		return adPositions != null && adPositions.contains(position);
	}

	public int getImageIndex(int position)
	{
		// Example: with adPositions [2, 6], position 7 gives 5, position 6 gives -1 for an ad, and
		// position 1 stays 1.
		int index = position;

		if (adPositions != null)
		{
			for (int at : adPositions)
			{
				if (at < position)
				{
					--index;
				}
				else if (at == position)
				{
					index = -1;
					break;
				}
			}
		}

		return index;
	}

	/**
	 * Destroy the pager view
	 */
	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	public int getImageCount()
	{
		return count;
	}

	public int getAdCount()
	{
		return adPositions == null? 0 : adPositions.size();
	}

	public int getContentCount()
	{
		return count + (adPositions == null? 0 : adPositions.size());
	}

	@Override
	public int getCount()
	{
		// Adds one page for next-series data and one more for the next series' first image, each
		// only when it is set.
		return getContentCount() + (nextSeriesData == null? 0 : 1) + (nextSeriesFirstImage == null? 0 : 1);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public void onImageDownloadComplete(@NonNull DownloadedImageView image, final boolean success)
	{
		// Images whose custom tag was never set are ignored.
		Object[] data = (Object[]) image.getCustomTag();

		if (data != null)
		{
			final ViewGroup root = (ViewGroup) data[0];
			final String url = (String) data[1];
			final int position = (Integer) data[2];

			if (success)
			{
				// postInvalidate schedules a redraw without needing the UI thread.
				image.postInvalidate();
			}

			Utils.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!success)
					{
						// Only the page currently shown changes the pager's touch passing; the
						// subclass still gets the error for any page.
						if (pager.getCurrentItem() == position)
						{
							pager.immediatelyPassTouchEventsToChild(true);
						}

						onErrorLoadingImage(root, url, position);
					}
				}
			});
		}
	}

	/**
	 * Restores image visibility, root clickability and, for the current page, touch passing, then
	 * downloads again with this adapter as listener.
	 */
	protected void retryImageDownload(@NonNull ViewGroup root, @NonNull DownloadedImageView image, String url, int position)
	{
		AnimationImageView loading = (AnimationImageView) root.findViewById(R.id.loading);
		image.setVisibility(View.VISIBLE);
		root.setClickable(true);

		if (pager.getCurrentItem() == position)
		{
			pager.immediatelyPassTouchEventsToChild(false);
		}

		image.download(url, 0, this, loading);
	}

	@Override
	public void onClick(@NonNull View view)
	{
		boolean clickHandled;

		// While child dragging is on, a click resets the zoom of the current page's scaling image
		// instead of reporting a page click.
		if (pager.isChildDragEnabled())
		{
			View currentPage = pager.getCurrentPage();
			DownloadedImageView image = currentPage == null? null : (DownloadedImageView) currentPage.findViewById(R.id.image);

			if (image instanceof ScalingImageView)
			{
				((ScalingImageView)image).resetImageSize();
				clickHandled = true;
			}
			else
			{
				clickHandled = false;
			}
		}
		else
		{
			clickHandled = false;
		}

		// The clicked root's position tag gives the page; an untagged view yields POSITION_NONE.
		if (!clickHandled && listener != null) listener.onPageClick(getItemPosition(view));
	}

	@Override
	public boolean onTouch(@NonNull View view, MotionEvent event)
	{
		// getItemPosition reads the tag of the image's parent, so the image must sit directly in
		// the tagged root; returning false lets the touch go on to the image.
		if (listener != null) listener.onPageTouched(getItemPosition(view.getParent()));

		return false;
	}

	public interface OnPageTouchEventListener
	{
		void onPageTouched(int position);
		void onPageClick(int position);
	}
}
