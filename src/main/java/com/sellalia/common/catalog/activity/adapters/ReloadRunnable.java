/*
 * Posted by PagedContentLoader.clearContent() so that loader.b(true) runs later, not during the
 * clear.
 */
package com.sellalia.common.catalog.activity.adapters;

public final class ReloadRunnable implements Runnable
{
	final PagedContentLoader loader;
	
	public ReloadRunnable(PagedContentLoader loader)
	{
		this.loader = loader;
	}
	
	public final void run()
	{
		loader.b(true);
	}
}
