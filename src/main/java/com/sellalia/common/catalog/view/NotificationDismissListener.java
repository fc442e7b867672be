/*
 * Reports result code 1 to the stored callback when a notification dialog is dismissed, so the
 * caller can move on to its next step.
 */
package com.sellalia.common.catalog.view;

import android.content.DialogInterface;

final class NotificationDismissListener implements DialogInterface.OnDismissListener {
	final NotificationHandler handler;
	final NotificationHandler.ResultCallback callback;

	NotificationDismissListener(NotificationHandler handler, NotificationHandler.ResultCallback callback) {
		this.handler = handler;
		this.callback = callback;
	}

    @Override
	public final void onDismiss(DialogInterface dialog) {
		callback.onResult(1);
    }
}
