/*
 * Marks the YouTube prompt as shown when the YouTube-disabled dialog is cancelled, so the prompt
 * is not offered again.
 */
package com.sellalia.common.catalog.view;

import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.ThemedDialogBuilder;

final class YouTubeDisabledDismissListener implements ThemedDialogBuilder.CancelListener {
	final NotificationHandler handler;

	YouTubeDisabledDismissListener(NotificationHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onCancel() {
		AppPreferences.markYouTubeShown();
	}
}
