/*
 * Handles the YouTube install or update dialog: index 1 opens the YouTube store page, and every
 * click marks the prompt as shown.
 */
package com.sellalia.common.catalog.view;

import android.content.Intent;
import android.net.Uri;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;

final class YouTubeInstallListener implements ThemedDialogBuilder.ButtonClickListener {
	final NotificationHandler handler;
	final MainActivity activity;

	YouTubeInstallListener(NotificationHandler handler, MainActivity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public final boolean onButtonClick(int index) {
		switch (index) {
            case 1: {
                try {
		    		Intent intent = new Intent(Intent.ACTION_VIEW);
		    		intent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
		    		activity.startActivityForResult(intent, 0);
		    		// The break leaves the switch after a successful launch; a failed launch is
		    		// logged, and both paths go on to mark the prompt shown.
		    		break;
		    	} catch (Exception e) {
		    		Logger.error(handler.logTag, "Failed to show YouTube app download page.");
		    	}
            }
        }
		AppPreferences.markYouTubeShown();
		return true;
	}
}
