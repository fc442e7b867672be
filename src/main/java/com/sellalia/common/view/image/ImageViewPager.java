/*
 * Gallery pager whose pages can be ScalingImageView images, and which splices a gallery
 * interstitial ad into its ImagePagerAdapter as the user moves forward. An internal page change
 * listener forwards every event to the caller's listener and calls onPageChanged for each new
 * position, with the first draw counting as position 0. onPageChanged asks AdFrequencyLimiter
 * whether to request an ad, creates or reuses a single PublisherAdView, and records a manual
 * impression when an ad page is reached. onAdLoaded hands the ad to the adapter ahead of the
 * current page, and requestingEmbeddedInterstitial blocks a second request meanwhile.
 */
package com.sellalia.common.view.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.sellalia.common.R;
import com.sellalia.common.network.ads.AdFrequencyLimiter;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.TouchEventViewPager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class ImageViewPager extends TouchEventViewPager implements ScalingImageView.ScalingImageListener
{
	/**
	 * Ads are requested only when the page this many positions ahead exists and is not already an
	 * ad.
	 */
	private static final int PREFETCH_COUNT = 5;
	private static final int MIN_PREROLL_INTERVAL_AFTER_INTERSTITIAL = 2;

	public ImageViewPager(Context context)
	{
		super(context);
		init();
	}

	public ImageViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private final Class<?> TAG = getClass();

	private ViewPager.OnPageChangeListener pageChangeListener;
	private Activity activity;
	private boolean firstDrawCounted;
	/**
	 * Highest position reached; ad requests happen only when it grows, so paging back counts
	 * nothing.
	 */
	private int lastPositionReached = -1;
	private PublisherAdView adView;
	private AdListener adListener;
	private boolean adTracked;
	private Content content;
	private boolean requestingEmbeddedInterstitial;

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		// The listener is stored rather than passed to super, so the internal listener from init
		// stays registered and forwards to it.
		pageChangeListener = listener;
	}

	private void init()
	{
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
		{
			private int currentPosition;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if (pageChangeListener != null)
				{
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				if (pageChangeListener != null)
				{
					pageChangeListener.onPageSelected(position);
				}

				// currentPosition starts at 0, matching what onDraw reports on first draw, so
				// selecting page 0 does not repeat onPageChanged.
				if (currentPosition != position)
				{
					currentPosition = position;
					onPageChanged(currentPosition);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				if (pageChangeListener != null)
				{
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}
		};

		super.setOnPageChangeListener(listener);

		adListener = new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				ImageViewPager.this.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded()
			{
				ImageViewPager.this.onAdLoaded();
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!firstDrawCounted)
		{
			firstDrawCounted = true;
			// The initial page gets no onPageSelected, so the first draw stands in for it.
			onPageChanged(0);
		}

		super.onDraw(canvas);
	}

	public void enableInterstitial(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		// A wrong adapter is only logged, and only in debug builds; it is still set.
		if (Logger.debug && !(adapter instanceof ImagePagerAdapter))
		{
			Logger.error(TAG, "Incorrect pager adapter set for ImageViewPager: " + adapter.getClass().getSimpleName() + " (must extend " + ImagePagerAdapter.class.getCanonicalName() + ")");
		}

		super.setAdapter(adapter);
	}

	/*
	 * IMAGE SCALING
	 */
	@Override
	public void onImageZoomChanged(@NonNull ScalingImageView view, float zoom)
	{
		// Any zoom above the image's minimum scale turns child dragging on; at minimum it is
		// turned off.
		if (Float.compare(zoom, view.getMinScale()) > 0)
		{
			setChildDragEnabled(true);
		}
		else
		{
			setChildDragEnabled(false);
		}
	}

	@Override
	public void onTwoTouchGesture(ScalingImageView view, boolean onOff)
	{
	}

	@Override
	public void onImageEdgesShownChanged(ScalingImageView view, boolean left, boolean top, boolean right, boolean bottom)
	{
		// Paging depends on whether the image's bottom and top edges are shown; left and right are
		// ignored.
		setPagingEnabled(bottom, top);
	}

	/*
	 * INTERSTITIAL
	 */
	private void onPageChanged(int position)
	{
		// Needs an activity from enableInterstitial that is still alive, and a forward move past
		// lastPositionReached.
		if (position > lastPositionReached && Utils.isActivityAlive(activity))
		{
			lastPositionReached = position;
			int nextPage = position + PREFETCH_COUNT;

			// Example: with 20 images and no ads, position 14 targets page 19 and qualifies, while
			// position 15 targets page 20, which is out of range.
			if (imagePagerAdapter != null && nextPage < imagePagerAdapter.getImageCount() + imagePagerAdapter.getAdCount() && !imagePagerAdapter.isAdAt(nextPage) && !requestingEmbeddedInterstitial)
			{
				// A forward page counts toward the limiter only after every check above has
				// passed.
				if (AdFrequencyLimiter.shouldShowGalleryAd(AdFrequencyLimiter.incrementGalleryPages()))
				{
					requestingEmbeddedInterstitial = true;

					// The view is created once and reused afterwards, with the listener reattached
					// because onAdLoaded detaches it.
					if (adView == null)
					{
						adView = DfpAdWorker.createAdView(activity, DfpAdWorker.AdTag.GALLERY_INTERSTITIAL, false, content, adListener, true, DfpAdWorker.rectangleAndBannerSizes, 0);

						if (adView == null)
						{
							// A null view is handled as an internal load failure, which clears
							// requestingEmbeddedInterstitial.
							onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
						}
						else
						{
							adView.setId(R.id.ad_view);
						}
					}
					else
					{
						adView.setAdListener(adListener);
						DfpAdWorker.requestAd(adView, content);
					}
				}
			}
		}

		// Reaching an ad page records at most one impression per loaded ad; onAdLoaded clears
		// adTracked again.
		if (imagePagerAdapter != null && imagePagerAdapter.isAdAt(position) && (!adTracked || requestingEmbeddedInterstitial))
		{
			if (!adTracked && adView != null)
			{
				adTracked = true;
				adView.recordManualImpression();
				Logger.info(TAG, "DFP manual impression recorded");

				AdFrequencyLimiter.resetGalleryPages();
				AdFrequencyLimiter.setPrerollSuppression(MIN_PREROLL_INTERVAL_AFTER_INTERSTITIAL);
			}

			// Reaching any ad page ends the pending request state.
			requestingEmbeddedInterstitial = false;
		}
	}

	public void onAdLoaded()
	{
		Logger.info(TAG, "Interstitial ad received");
		adTracked = false;

		if (imagePagerAdapter != null)
		{
			// The ad goes the limiter's remaining page count ahead of the current item;
			// insertAdView may move or drop it.
			imagePagerAdapter.insertAdView(adView, getCurrentItem() + AdFrequencyLimiter.getGalleryPagesUntilAd());
		}
		else
		{
			requestingEmbeddedInterstitial = false;
		}

		// Detaching stops callbacks from this ad until the next request reattaches the listener.
		adView.setAdListener(null);
	}

	public void onAdFailedToLoad(int errorCode)
	{
		// Only a no-fill with an existing ad view restarts the page count; other errors keep it.
		if (errorCode == AdRequest.ERROR_CODE_NO_FILL && adView != null)
		{
			AdFrequencyLimiter.resetGalleryPages();
		}

		requestingEmbeddedInterstitial = false;
		Logger.warn(TAG, "Failed to download interstitial ad: " + errorCode);
	}

	public void setDfpExtras(@Nullable Content content)
	{
		this.content = content;
	}
}
