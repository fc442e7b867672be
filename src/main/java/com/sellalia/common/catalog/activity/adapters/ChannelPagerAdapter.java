/*
 * Supplies channel pages to an infinite pager, with the page count taken from
 * ChannelNavigator.channelCount() when the adapter is built. Each page is inflated fresh from the
 * channel page layout and filled by the navigator's bindChannelAt. Its background image view is
 * then cleared and the page is tagged with its position. Page titles come from the section at that
 * position, and a static helper lets callers retry a page's visible network error by clicking its
 * retry button.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ChannelNavigator;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.view.InfinitePagerAdapter;
import com.sellalia.common.view.InfiniteViewPager;
import com.sellalia.common.view.image.DownloadedImageView;

public final class ChannelPagerAdapter extends InfinitePagerAdapter
{
	private final Activity activity;
	private final ChannelNavigator listener;

	public ChannelPagerAdapter(Activity activity, InfiniteViewPager pager,
	                           ChannelNavigator listener)
	{
		// The count is read only here, at construction.
		super(pager, ChannelNavigator.channelCount());
		this.activity = activity;
		this.listener = listener;
	}

	public static void retryNetworkError(View pageView)
	{
		if (pageView != null)
		{
			ViewGroup networkErrorView = (ViewGroup) pageView.findViewById(R.id.network_error);
			if ((networkErrorView != null) && (networkErrorView.getVisibility() == View.VISIBLE))
			{
				View retryButton = networkErrorView.findViewById(R.id.network_error_retry_btn);
				// Triggers the button's own click handler, so a retry does what a tap would; the
				// button must exist whenever the error view is visible.
				retryButton.performClick();
			}
		}
	}

	@NonNull @Override
	public final View instantiateItem(int position, ViewGroup container)
	{
		// inflate regular page
		ViewGroup parent = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.channel_page,
			container, false);
		listener.bindChannelAt(parent, position);
		// reset background
		DownloadedImageView pageBackground = (DownloadedImageView) parent.findViewById(
			R.id.channel_page_background);
		if (pageBackground != null)
		{
			pageBackground.clear();
		}
		// keep track of which tab this page represents
		parent.setTag(position);
		
		return parent;
	}
	
	@Nullable
	@Override
	public final CharSequence infiniteGetPageTitle(int position)
	{
		FeedSection section = ChannelNavigator.channelAt(position);
		// A position with no section gives a null title.
		return section != null ? section.title : null;
	}
}
