/*
 * Handles the single OK button of the YouTube-disabled dialog by marking the YouTube prompt as
 * shown and returning true.
 */
package com.sellalia.common.catalog.view;

import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.ThemedDialogBuilder;

final class YouTubeDisabledListener implements ThemedDialogBuilder.ButtonClickListener {
	final NotificationHandler handler;

	YouTubeDisabledListener(NotificationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final boolean onButtonClick(int index) {
		AppPreferences.markYouTubeShown();
		return true;
	}
}
