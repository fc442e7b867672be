// Stand-in for the paging controller com.paging.adapter.controller.AdapterViewController (no
// registry serves it): the adapter an AdapterView is given. It wraps the content adapter, adds a
// loading row after its items while more pages may follow, and when that row is shown (the view
// has scrolled to the end) loads the next page off the main thread through loadInBackground().
// Only the members the app calls.
package com.paging.adapter.controller;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AdapterViewController extends BaseAdapter {

	private static final ExecutorService LOADER = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "AdapterViewControllerLoad");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final Activity host;
	private final ListAdapter adapter;
	private final int loadingLayoutRes;
	protected boolean staggeredAnimation;
	private boolean autoLoad;
	private boolean hasMore = true;
	private boolean loading;
	private View loadingView;
	private final Runnable autoLoadRunnable = new Runnable() {
		@Override
		public void run() {
			loadData();
		}
	};

	public AdapterViewController(Activity activity, ListAdapter adapter, int loadingLayoutRes) {
		this.host = activity;
		this.adapter = adapter;
		this.loadingLayoutRes = loadingLayoutRes;
		if (adapter != null) adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * The content adapter given to the constructor.
	 */
	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The adapter whose rows are shown before the loading row.
	 */
	public ListAdapter getListAdapter() {
		return adapter;
	}

	public void setStaggeredAnimation(boolean enabled) {
		staggeredAnimation = enabled;
	}

	/**
	 * With auto load on, showing the loading row loads the next page.
	 */
	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	/**
	 * Loads the next page; runs off the main thread. Returns whether more pages may follow.
	 */
	protected abstract boolean loadInBackground() throws Exception;

	/**
	 * Hands the page loadInBackground() loaded to the adapter; runs on the loading thread right
	 * after it.
	 */
	protected void updateAdapterViewWithData() {
	}

	/**
	 * Runs on the main thread after each page.
	 */
	public void onDataLoadingFinished() {
	}

	/**
	 * Runs on the main thread as each page starts loading.
	 */
	protected void resetPlaceholders() {
		notifyDataSetChanged();
	}

	protected View createLoadingView(ViewGroup parent) {
		return LayoutInflater.from(host).inflate(loadingLayoutRes, parent, false);
	}

	/**
	 * Starts loading the next page, unless one is loading or the last one said no more follow.
	 */
	public void loadData() {
		if (loading || !hasMore) return;
		loading = true;
		resetPlaceholders();
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				boolean more;
				try {
					more = loadInBackground();
				} catch (Exception e) {
					Log.w("AdapterViewController", "Loading the next page failed", e);
					more = false;
				}
				updateAdapterViewWithData();
				final boolean keep = more;
				host.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						hasMore = keep;
						notifyDataSetChanged();
						onDataLoadingFinished();
					}
				});
			}
		});
	}

	private boolean isLoadingRow(int position) {
		return hasMore && position == getListAdapter().getCount();
	}

	@Override
	public int getCount() {
		return getListAdapter().getCount() + (hasMore ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isLoadingRow(position) ? null : getListAdapter().getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isLoadingRow(position) ? -1 : getListAdapter().getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return isLoadingRow(position) ? IGNORE_ITEM_VIEW_TYPE : getListAdapter().getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return getListAdapter().getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return getListAdapter().hasStableIds();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isLoadingRow(position) && getListAdapter().isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isLoadingRow(position)) return getListAdapter().getView(position, convertView, parent);
		if (loadingView == null) loadingView = createLoadingView(parent);
		// The view has reached its end: the next page is asked for once this layout is done.
		if (autoLoad && !loading) {
			MAIN.removeCallbacks(autoLoadRunnable);
			MAIN.post(autoLoadRunnable);
		}
		return loadingView;
	}
}
