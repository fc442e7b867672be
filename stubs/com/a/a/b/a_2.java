// Stand-in for the endless-list adapter the app was built with under the obfuscated name
// com.a.a.b.a_2 (no registry serves it): wraps a ListAdapter, shows a pending row after its items
// while appending is on, loads the next chunk off the main thread through b() when that row is
// shown, then appends it on the main thread through c(). Only the members the app calls.
package com.a.a.b;

import android.content.Context;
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

public abstract class a_2 extends BaseAdapter {

	private static final ExecutorService LOADER = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "EndlessAdapterLoad");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/** The context the pending row is inflated with. */
	protected final Context a;
	private final ListAdapter wrapped;
	private final int pendingResource;
	private boolean keepAppending = true;
	private boolean loading;
	private View pendingView;

	public a_2(Context context, ListAdapter wrapped, int pendingResource) {
		this.a = context;
		this.wrapped = wrapped;
		this.pendingResource = pendingResource;
		wrapped.registerDataSetObserver(new DataSetObserver() {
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
	 * Loads the next chunk; runs off the main thread. Returns whether more may follow.
	 */
	protected abstract boolean b() throws Exception;

	/**
	 * Appends the chunk b() loaded; runs on the main thread.
	 */
	protected abstract void c();

	/**
	 * Runs on the main thread after each chunk is appended.
	 */
	protected void d() {
	}

	/**
	 * The wrapped adapter.
	 */
	protected ListAdapter a() {
		return wrapped;
	}

	/**
	 * Turns appending (and with it the pending row) on or off.
	 */
	public void b(boolean keepAppending) {
		final boolean changed = this.keepAppending != keepAppending;
		this.keepAppending = keepAppending;
		if (changed) notifyDataSetChanged();
	}

	/**
	 * The view for the pending row.
	 */
	protected View a(ViewGroup parent) {
		return LayoutInflater.from(a).inflate(pendingResource, parent, false);
	}

	private boolean isPending(int position) {
		return keepAppending && position == wrapped.getCount();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) return wrapped.getView(position, convertView, parent);
		if (pendingView == null) {
			pendingView = a(parent);
			if (pendingView == null) pendingView = new View(a);
		}
		if (!loading) load();
		return pendingView;
	}

	private void load() {
		loading = true;
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				boolean more;
				try {
					more = b();
				} catch (Exception e) {
					Log.w("EndlessAdapter", "Loading the next chunk failed", e);
					more = false;
				}
				final boolean keep = more;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						c();
						d();
						pendingView = null;
						if (!keep) keepAppending = false;
						notifyDataSetChanged();
					}
				});
			}
		});
	}
}
