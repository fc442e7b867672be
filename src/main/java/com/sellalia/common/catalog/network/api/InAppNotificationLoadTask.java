/*
 * Runnable that fetches one notification URL synchronously through a NotificationHandler, parses a
 * JSON array reply into Notification objects and hands the list to the handler's listener. A reply
 * that is not a JSON array is logged, and any exception during the load or parsing is logged, so
 * the listener is called only when parsing completes.
 */
package com.sellalia.common.catalog.network.api;

import com.sellalia.common.catalog.models.Notification;
import com.sellalia.common.catalog.models.NotificationFactory;
import com.sellalia.common.util.JsonUtils;
import com.sellalia.common.util.Logger;

import java.util.List;

import org.json.JSONArray;

public final class InAppNotificationLoadTask implements Runnable {

    final NotificationHandler handler;
    final String url;

    public InAppNotificationLoadTask(NotificationHandler h, String s) {
        handler = h;
        url = s;
    }

    @Override
    public final void run() {
        try {
            Object response = handler.loadSync(url);
            if (response != null && response instanceof JSONArray) {
                JSONArray json = (JSONArray) response;
                // Lazily creates the parsing factory on first use; it is a static field shared by
                // all tasks.
                if (Notification.factory == null) {
                    Notification.factory = new NotificationFactory();
                }
                List<Notification> notifications = JsonUtils.parseArray(json, Notification.factory);
                // deliver to listener
                handler.listener.onNotifications(notifications);
            } else {
                Logger.error(handler.logTag, "Request response error: " + url + "\n" + response);
            }
        } catch (Exception ex) {
            Logger.error(handler.logTag, "Error parsing JSON", ex);
        }
    }
}
