package com.sellalia.common.catalog.activity;

import com.sellalia.common.activities.splash.SplashActivityWorker;
import com.sellalia.common.util.Logger;

/**
 * Runnable to time out a long lean ad request.
 */
final class LeanAdTimeoutRunnable implements Runnable
{
	/**
	 * The loader to mark as timed out.
	 */
	final LeanAdLoader loader;
	/**
	 * The activity to restore.
	 */
	final MainActivity activity;

	LeanAdTimeoutRunnable(LeanAdLoader loader, MainActivity activity)
	{
		this.loader = loader;
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Locks the loader so this cannot interleave with onResult. Setting timedOut first makes
		// any later result discard its ad.
		synchronized (loader) {
			loader.timedOut = true;
			// Restores the screen only if no result has arrived.
			if (!loader.responded) {
				// Allow the splash to load
				SplashActivityWorker.setSplashEnabled(true);
				activity.restoreOrientation();
				ChannelNavigator navigator = activity.channelsController;
				navigator.showBillboard();
				Logger.warn(loader.logClass, "Lean ad request timed out");
			}
		}
	}
}
