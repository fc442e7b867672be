/*
 * Marks the YouTube prompt as shown when the YouTube install or update dialog is cancelled, so it
 * does not reappear.
 */
package com.sellalia.common.catalog.view;

import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.ThemedDialogBuilder;

final class YouTubeUpdateDismissListener implements ThemedDialogBuilder.CancelListener {
	final NotificationHandler handler;

	YouTubeUpdateDismissListener(NotificationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onCancel() {
		AppPreferences.markYouTubeShown();
    }
}
