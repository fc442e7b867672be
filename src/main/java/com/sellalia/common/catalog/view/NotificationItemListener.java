/*
 * Handles a click on a notification dialog button by launching that button's URL through the
 * handler and sending its tracking event if it has one.
 */
package com.sellalia.common.catalog.view;

import android.app.Activity;

import com.sellalia.common.catalog.models.Notification;
import com.sellalia.common.util.ThemedDialogBuilder;

import java.util.List;

final 	class NotificationItemListener implements ThemedDialogBuilder.ButtonClickListener {
	final NotificationHandler handler;
	final List buttons;
	final Activity activity;

	NotificationItemListener(NotificationHandler handler, List buttons, Activity activity) {
		this.handler = handler;
		this.buttons = buttons;
		this.activity = activity;
	}

	@Override public final boolean onButtonClick(int index) {
		// The click index is used directly as a position in the notification's full buttons list.
		Notification.NotificationButton item = (Notification.NotificationButton) buttons.get(index);
		handler.launchUrl(activity, item.url);
		if (item.trackingEvent != null) {
			item.trackingEvent.send();
		}
		return true;
	}
}
