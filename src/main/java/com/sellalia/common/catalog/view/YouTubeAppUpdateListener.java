/*
 * Handles the app-update dialog: index 1 opens the market page for this app's package, and any
 * click marks the YouTube prompt as shown.
 */
package com.sellalia.common.catalog.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;

final class YouTubeAppUpdateListener implements ThemedDialogBuilder.ButtonClickListener {
	final NotificationHandler handler;
	final MainActivity activity;

	YouTubeAppUpdateListener(NotificationHandler handler, MainActivity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public final boolean onButtonClick(int index) {
		switch (index) {
	        case 1: {
	        	try {
					// If the package lookup fails, the error is logged and no page opens, but the
					// prompt is still marked shown below.
					PackageInfo pkgInfo = ContentHelper.getVersionNameFromCode(activity);
					ContentHelper.openMarketPage(activity, pkgInfo.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					Logger.error(handler.logTag, "Unable to get package name");
				}
	        }
        }
		AppPreferences.markYouTubeShown();
		return true;
	}
}
