package com.sellalia.common.catalog.network.feed;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.sellalia.common.catalog.network.api.RetryHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches status data for feed items and notifies the linked adapter.
 */
public final class ContentFeedController implements RetryHelper.RefreshListener,
		RetryHelper.MemberContentListener,
		AccountSession.LoginListener {

	/**
	 * Notified inside the posted Runnable after every dispatched result.
	 */
	public BaseAdapter adapter;
	private ContentListAdapter.ReadyCallback callback;

	/**
	 * An item whose status is fetched by the controller.
	 */
	public interface FeedItem {

		/**
		 * Returns the key of this item in status requests and their results.
		 */
		int getIndex();

		void release();

		/**
		 * Returns true if the item should be skipped when items are refreshed.
		 */
		boolean isPending();

		/**
		 * Called when the item is added, or when a status fetch for it starts.
		 * @param result A status code
		 */
		void onAssigned(int result);

		/**
		 * Called when a status fetch has finished.
		 * @param result The fetched value, or an error code if the fetch failed
		 */
		@UiThread
		void onResult(int result);

		/**
		 * Called when the user has logged out.
		 */
		@UiThread
		void onRefresh();
	}

	/**
	 * Null until first read; then cached from AccountSession.hasAuthToken() and changed only by
	 * onLoginChanged.
	 */
	private Boolean loggedIn;
	/**
	 * All FeedItems ever added; created with pendingBatches on the first FeedItem, when the
	 * controller also registers with RetryHelper.
	 */
	ArrayList<FeedItem> items;
	/**
	 * Indexed by slot; each entry holds a batch awaiting its fetch result, or null once that
	 * result is dispatched and the slot can be reused.
	 */
	ArrayList<List<FeedItem>> pendingBatches;

	/**
	 * Request argument passed through RetryHelper: item for single-item fetches, slot for batch
	 * fetches, batch only for the start notice.
	 */
	private static final class Refresh {
		public FeedItem item;
		public int slot;
		public List<FeedItem> batch;
	}

	private RetryHelper apiClient;

	/**
	 * AccountSession holds this listener weakly, so the controller must be referenced elsewhere to
	 * keep receiving login changes.
	 */
	public ContentFeedController() {
		AccountSession.addListener(this);
	}

	private boolean isLoggedIn() {
		if (loggedIn == null) {
			loggedIn = AccountSession.hasAuthToken();
		}
		return loggedIn;
	}

	/**
	 * Entries that are not FeedItems are ignored. When logged out, new items get onAssigned(0) and
	 * no fetch.
	 */
	public void addItems(List<?> items) {
		if (items == null) {
			return;
		}

		List<FeedItem> updatedItems = null;

		for (Object item : items) {
			if (item instanceof FeedItem) {

				if (this.items == null) {
					this.items = new ArrayList<>();
					pendingBatches = new ArrayList<>();
					RetryHelper.addRefreshListener(ContentFeedController.this);
				}
				if (updatedItems == null) {
					updatedItems = new ArrayList<>();
				}

				updatedItems.add((FeedItem) item);
			}
		}

		if (updatedItems != null) {
			this.items.addAll(updatedItems);
			if (isLoggedIn()) {
				loadItems(updatedItems);
			} else {
				for (FeedItem item : updatedItems) {
					item.onAssigned(0);
				}
			}
		}
	}

	private void loadItems(List<FeedItem> items) {
		if (items == null || items.isEmpty()) {
			return;
		}

		final Refresh args = new Refresh();
		args.batch = items;
		// Code -1 tells each item in the batch, through onAssigned, that its fetch has started.
		dispatch(-1, null, args);

		final StringBuilder ids = new StringBuilder();
		for (FeedItem item : items) {
			ids.append(item.getIndex()).append(",");
		}
		// items is non-empty here, so a trailing comma exists. Example: indexes 3 and 7 give
		// "3,7".
		ids.setLength(ids.length() - 1); // Gets rid of last comma

		final Refresh refresh = new Refresh();
		// Only the slot travels with the request; the batch is looked up by slot when the result
		// arrives.
		refresh.slot = allocateSlot(items);

		if (apiClient == null) {
			apiClient = new RetryHelper(this);
		}
		apiClient.fetchDetails(ids.toString(), refresh);
	}

	/**
	 * Reuses the first null slot, else appends. Example: slots [A, null, B] put the new batch at
	 * 1.
	 */
	private synchronized int allocateSlot(List<FeedItem> items) {
		int index = -1;
		for (int i = 0; i < pendingBatches.size(); i++) {
			if (pendingBatches.get(i) == null) {
				pendingBatches.set(i, items);
				index = i;
				break;
			}
		}
		if (index < 0) {
			index = pendingBatches.size();
			pendingBatches.add(items);
		}
		return index;
	}

	/**
	 * Only releases items; nothing is refetched or removed here.
	 */
	public void refreshItems() {
		if (items != null && !items.isEmpty()) {
			for (FeedItem item : items) {
				item.release();
			}
		}
	}

	@Override
	public void onDetails(final SparseIntArray results, Object args) {
		if (isLoggedIn()) {
			dispatch(0, results, (Refresh) args);
		}
	}

	@Override
	public void onError(Object args) {
		if (isLoggedIn()) {
			// Code -2 reaches each item's onResult as the failure code.
			dispatch(-2, null, (Refresh) args);
		}
	}

	/**
	 * All item callbacks and adapter updates run inside the posted Runnable; pendingBatches slots
	 * are cleared only there.
	 */
	private void dispatch(final int code, final SparseIntArray results, @NonNull final Refresh args) {
		Utils.post(new Runnable() {
			@Override
			public void run() {
				if (results != null) {    // Fetch ok
					if (args.item != null) {    // Fetch for one item
						// Indexes missing from results yield 0, the SparseIntArray default.
						args.item.onResult(results.get(args.item.getIndex()));
					} else {    // Fetch for batch
						for (FeedItem item : pendingBatches.get(args.slot)) {
							item.onResult(results.get(item.getIndex()));
						}
						pendingBatches.set(args.slot, null);
					}
				} else {    // Fetch created or failed
					if (args.batch != null) {    // Fetch created
						for (FeedItem item : args.batch) {
							item.onAssigned(code);
						}
					} else {
						if (args.item != null) {    // Fetch failed for one item
							args.item.onResult(code);
						} else {    // Fetch failed for batch
							for (FeedItem item : pendingBatches.get(args.slot)) {
								item.onResult(code);
							}
							pendingBatches.set(args.slot, null);
						}
					}
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (callback != null) {
					callback.onReady();
				}
			}
		});
	}

	@Override
	public void onLoginChanged(boolean loggedIn) {
		this.loggedIn = loggedIn;

		if (items != null && !items.isEmpty()) {
			if (loggedIn) {
				// Logging in reloads every item, including pending ones.
				loadItems(new ArrayList<>(items));
			} else {
				// Logging out fetches nothing; each item is reset through onRefresh.
				Utils.post(new Runnable() {
					@Override
					public void run() {
						for (FeedItem f : items) {
							f.onRefresh();
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						if (callback != null) {
							callback.onReady();
						}
					}
				});
			}
		}
	}

	@Override
	public void onRefresh() {
		if (!isLoggedIn() || items == null) {
			return;
		}

		final ArrayList<FeedItem> items = new ArrayList<>();
		for (FeedItem item : this.items) {
			// Pending items are left out of the reload.
			if (!item.isPending()) {
				items.add(item);
			}
		}
		loadItems(items);
	}
}
