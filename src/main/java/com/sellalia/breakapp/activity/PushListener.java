package com.sellalia.breakapp.activity;

import android.os.Bundle;

import com.breakapps.breakdotcom.R;
import com.sellalia.common.network.gcm.ClassTagBase;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.NotificationWorker;

/**
 * The push listener service the manifest declares. Each pushed message ("title", "message" and an
 * optional "click_url") joins the app's one inbox notification, which opens the message's link
 * or, for several messages, the shows overview.
 */
public class PushListener extends ClassTagBase
{
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(final String from, final Bundle data)
    {
        // The user can turn push notifications off in the settings.
        if (!AppPreferences.isNotificationsEnabled())
            return;

        final String title = data.getString("title");
        final String message = data.getString("message");
        if (title == null && message == null)
        {
            Logger.warn(declaredClass, "Push message from " + from + " without title or text");
            return;
        }

        NotificationWorker.postInboxNotification(this, NOTIFICATION_ID, data.getString("click_url"),
                title != null ? title : message, message,
                R.string.push_notification_multi_title, R.string.push_notification_multi_text, 0);
    }
}
