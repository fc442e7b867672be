/*
 * API client used only for a synchronous fetch: InAppNotificationLoadTask calls loadSync and reads
 * the returned object itself, so the asynchronous onSuccess and onError callbacks are left empty.
 * The listener field is package-visible so that task can deliver parsed notifications.
 */
package com.sellalia.common.catalog.network.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.catalog.models.Notification;
import com.sellalia.common.network.ApiClient;

import java.util.List;

import org.json.JSONObject;

public final class NotificationHandler extends ApiClient {

    public interface NotificationListener {
        void onNotifications(@Nullable List<Notification> notifications);
    }

    final NotificationListener listener;

    public NotificationHandler(@NonNull NotificationListener listener) {
        if (listener == null) {
            throw new NullPointerException("NotificationListener cannot be null");
        }
        this.listener = listener;
    }

    // gives the load task in this package access to the synchronous request
    Object loadSync(String url) {
        // No parameters are sent; the raw response object is returned for the caller to
        // type-check.
        return requestSync(url, null);
    }

    @Override
    public final void onSuccess(JSONObject json, Object tag) {

    }

    @Override
    public final void onError(String m, Object x) {

    }
}
