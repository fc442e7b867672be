package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.ContentListModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds pages from contentSource into a ThumbnailAdapter. A batch is loaded into pendingItems
 * by b(), then appended and cleared by c(), both under the same lock.
 */
public final class PagedContentLoader extends com.a.a.b.a_2
{
	private final Object lock = new Object();
	private ArrayList<? extends Content> pendingItems;
	public ContentListModule contentSource;

	public PagedContentLoader(@NonNull Context context, @LayoutRes int layoutResource,
			ThumbnailAdapter.ThumbStyle listener, ContentListModule contentSource)
	{
		super(context, new ThumbnailAdapter(context, layoutResource, listener, true),
				R.layout.simple_loading_data_item);
		this.contentSource = contentSource;
	}

	/**
	 * Checks if more content is available. Loads and stores content in buffer if so.
	 *
	 * @return true if content loaded
	 */
	@Override
	protected final boolean b() throws Exception
	{
		// This lock pairs with the one in c(), so the buffer is never replaced while it is being
		// appended.
		synchronized (lock)
		{
			if ((contentSource != null) && contentSource.hasMore())
			{
				ContentListModule.ContentPageLoader loader = contentSource.getLoader();
				pendingItems = loader.load();
				// As PageBuilder does, so that hasMore() turns false once the server has no more
				contentSource.remainingCount = loader.remaining;
			}
			else
			{
				// With no source, or no more content, b(false) is posted to the main thread
				// instead of being called here.
				ContentHelper.runOnMainThread(new Runnable() {
					public final void run()
					{
						b(false);
					}
				});
			}
		}
		
		// True only while a buffered batch waits for c(); a null from load() counts as nothing
		// loaded.
		return pendingItems != null;
	}
	
	@Override
	protected final void c()
	{
		synchronized (lock)
		{
			// applies any pending items to end of adapter and clears buffer
			if (pendingItems != null)
			{
				// The batch goes to both the source and the adapter. Clearing afterwards stops the
				// same batch being appended twice.
				contentSource.appendItems(pendingItems);
				addContent(pendingItems);
				pendingItems = null;
			}
		}
	}
	
	@Override
	protected final void d()
	{
	
	}
	
	@UiThread
	public final void addContent(@NonNull List<? extends Content> items)
	{
		ThumbnailAdapter adapter = (ThumbnailAdapter) super.a();
		adapter.addAll(items);
	}
	
	@UiThread
	public final void setSelectedPosition(int selectedPosition)
	{
		ThumbnailAdapter adapter = (ThumbnailAdapter) super.a();
		adapter.selectedPosition = selectedPosition;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Empties the list for a new source. Paging is turned back on once the caller has refilled it,
	 * since the old source may have ended it.
	 */
	@UiThread
	public final void clearContent()
	{
		ThumbnailAdapter adapter = (ThumbnailAdapter) super.a();
		adapter.clear();
		ContentHelper.post(new ReloadRunnable(this));
	}
}
