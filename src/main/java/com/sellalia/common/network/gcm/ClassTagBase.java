package com.sellalia.common.network.gcm;

import android.os.Bundle;

import com.sellalia.common.R;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.NotificationWorker;

/**
 * The push listener service. Each pushed message ("title", "message" and an optional
 * "click_url") joins the app's one inbox notification, which opens the message's link or, for
 * several messages, the shows overview.
 */
public class ClassTagBase extends com.google.android.gms.gcm.GcmListenerService {
    private static final int NOTIFICATION_ID = 1;

    /**
     * Holds the runtime subclass, since getClass() runs on the constructed instance.
     */
    protected final Class<?> declaredClass = getClass();

    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        // The user can turn push notifications off in the settings.
        if (!AppPreferences.isNotificationsEnabled())
            return;

        final String title = data.getString("title");
        final String message = data.getString("message");
        if (title == null && message == null) {
            Logger.warn(declaredClass, "Push message from " + from + " without title or text");
            return;
        }

        NotificationWorker.postInboxNotification(this, NOTIFICATION_ID, data.getString("click_url"),
                title != null ? title : message, message,
                R.string.push_notification_multi_title, R.string.push_notification_multi_text, 0);
    }
}
