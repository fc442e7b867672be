/*
 * Shows subscription options as a content list. onCreate builds a SubscriptionWorker from the
 * source in the arguments and registers it for session changes, and onDestroy unregisters it. Each
 * call to getHeaderItems asks the worker to load options before returning the base header rows.
 * setItems takes rows and, on the UI thread, either creates the adapter or refills the existing
 * one, then stops the loading spinner.
 */
package com.sellalia.common.catalog.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.catalog.activity.SubscriptionWorker;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.contentlist.ContentListAdapter;

import java.util.List;

public class SubscriptionFragment extends ContentListFragment {

	/**
	 * Loads the options into this screen; created in onCreate and registered for session
	 * changes.
	 */
	private SubscriptionWorker subscriptionWorker;

	/**
	 * A null source leaves the key out, so onCreate gives the worker a null source.
	 */
	@NonNull
	public static Bundle createArguments(SubscriptionWorker.SubscriptionSource subscriptionSource) {
		final Bundle args = new Bundle();
		if (subscriptionSource != null) {
			args.putSerializable("subscription_source", subscriptionSource);
		}
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker.trackPageView(activity, "ProductOffering");

		// Requires arguments such as those from createArguments. Reading from null arguments
		// throws here.
		subscriptionWorker = new SubscriptionWorker(activity, this,
				(SubscriptionWorker.SubscriptionSource) getArguments().getSerializable("subscription_source"));
		if (subscriptionWorker != null) {
			AccountSession.addListener(subscriptionWorker);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (subscriptionWorker != null) {
			AccountSession.removeListener(subscriptionWorker);
		}
	}

	@Override
	@Nullable
	protected final List<ContentListAdapter.ContentItem> getHeaderItems() {
		if (subscriptionWorker != null) {
			subscriptionWorker.loadSubscriptionOptions();
		}

		return super.getHeaderItems();
	}

	public final void setItems(final List<ContentListAdapter.ContentItem> items) {
		// An empty list or an inactive activity leaves the current rows and the spinner as they
		// are.
		if (!items.isEmpty() && isActivityActive()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// The first call creates and attaches the adapter; later calls clear it and
					// refill it in the same order.
					if (adapter == null) {
						adapter = activity.createListController(lv, null, null, items, getStyle());
						lv.setAdapter(adapter);
					} else {
						clearAdapter();
						for (ContentListAdapter.ContentItem item : items) {
							addItem(item);
						}
						adapter.notifyDataSetChanged();
					}
					// The rows are in, so the list's spinner goes, as when a content list loads.
					loadingView.showAnimation(false);
				}
			});
		}
	}
}
