/*
 * Shows a feed section whose list is the main view, loading page modules through the parent class
 * and handing the result to the activity's channels controller. It replaces the parent's view
 * setup with plain view lookups. When modules load, the results become a FeedSection; an empty
 * item list shows a no-content view, otherwise refresh is enabled and onItems builds the list and
 * picks up its adapter. A load error shows a network error view with a retry.
 */
package com.sellalia.common.catalog.fragments;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ChannelNavigator;
import com.sellalia.common.catalog.contentlist.ContentListLoader;
import com.sellalia.common.catalog.network.feed.FeedSection;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.network.pagebuilder.PageBuilderItemBase;
import com.sellalia.common.network.pagebuilder.PageItem;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents feed sections that list is the main view
 */
public final class FeedFragment2 extends ContentListFragment implements FeedSection.ItemsCallback {

	public FeedSection feedData;
	private SwipeRefreshLayout refreshLayout;

	@Override
	@LayoutRes
	protected final int getLayoutId() { return R.layout.feed_fragment; }

	@Override
	protected final void setupViews() {
		// Unlike the parent, no adapter or feed loader is created here; the adapter is only read
		// from the list in onItems, after the channels controller has filled it.
		if (isActivityActive()) {
			lv = (ListView) rootView.findViewById(R.id.list);
			loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);
			refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh_layout);
		}
	}

	@Override
	@UiThread
	public final void onModulesLoaded(PageBuilderItemBase module, @NonNull ArrayList<PageItem> result, Object param) {
		// A null or empty result, or an inactive activity, does nothing here, so the loading
		// animation is left running.
		if (isActivityActive() && !ContentHelper.isEmptyCollection(result)) {
			// The section is built from the raw modules; its items list can still be empty, which
			// is checked next.
			feedData = new FeedSection(result);
			ViewGroup view = (ViewGroup) rootView;
			List<ContentListAdapter.ContentItem> items = feedData.items;
			if (ContentHelper.isEmptyCollection(items)) activity.channelsController.showNoContent(view);
			else {
				// The state bundles the controller, feed data, root view and this fragment as
				// items callback, and is shared by enableRefresh and onItems.
				ChannelNavigator.ChannelViewState state = new ChannelNavigator.ChannelViewState(activity.channelsController, feedData, view, this);
				activity.channelsController.enableRefresh(state, refreshLayout);
				onItems(items, state);
			}
		}
	}

	@Override
	@UiThread
	public final void onModulesError(PageBuilderItemBase module, String error, Object param) {
		// The spinner is stopped before the activity check, so it happens even when no error view
		// is shown.
		loadingView.showAnimation(false);
		if (isActivityActive()) {
			//Add retry button view.
			activity.channelsController.showNetworkError((ViewGroup) rootView, new Runnable() {
				@Override
				public void run() { loadContent(); }
			});
		}
	}

	/**
	 * Channel style for the list.
	 */
	@Override
	@NonNull
	protected final ContentListAdapter.Style getStyle() { return ContentListAdapter.Style.CHANNEL; }

	/* ===== FEED ITEMS ===== */

	@Override
	public final void onItems(List<ContentListAdapter.ContentItem> items, @NonNull ChannelNavigator.ChannelViewState state) {
		//Create sticky items
		activity.channelsController.onChannelContentReady((ViewGroup) rootView, feedData, items);

		//Initialize adapter
		adapter = (ContentListLoader) lv.getAdapter();
		//Hide spinner
		loadingView.showAnimation(false);
		// Once items are in place, pull to refresh is enabled and any running refresh indicator is
		// stopped.
		refreshLayout.setEnabled(true);
		refreshLayout.setRefreshing(false);
	}

}
