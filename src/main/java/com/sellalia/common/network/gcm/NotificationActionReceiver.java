/*
 * Handles intents from the app's notifications. Every intent clears the stored titles for its
 * notification id, and a click intent also removes the notification and opens its "click_url" in
 * whatever activity can view it.
 */
package com.sellalia.common.network.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.view.NotificationWorker;

public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull final Context context, @NonNull Intent intent) {
        // -1 stands for an intent without an id; the titles stored for it are cleared anyway.
        final int id = intent.getIntExtra("id", -1);
        AppPreferences.setNotificationTitles(id, null);

        String action = context.getString(R.string.notification_intent_click);
        if (action.equals(intent.getAction())) {
            // dismiss the notification from the bar
            NotificationWorker.clearNotification(context, id);

            // open the click url if some activity can handle it
            String url = intent.getStringExtra("click_url");
            if (!TextUtils.isEmpty(url)) {
                final Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // starting an activity from a receiver needs its own task
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Without a matching activity startActivity would throw ActivityNotFoundException,
                // so in that case the link is dropped without opening anything.
                if (openIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(openIntent);
                }
            }
        }
    }
}
