/*
 * Issues status-bar notifications through NotificationManager and sends the followed feeds through
 * PageBuilderApiClient. postNotification shows a single message with an optional activity to
 * launch. postInboxNotification keeps a stored list of distinct titles per notification id and
 * switches to an inbox summary once that list holds more than one title. Its click and dismissal
 * broadcasts both go to NotificationActionReceiver with the id as an extra. sendNotificationState
 * and getFollowedChannels work from the stored notification preferences.
 */
package com.sellalia.common.view;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.gcm.NotificationActionReceiver;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationWorker {

    /**
     * The logging tag is the runtime class, so subclasses log under their own name.
     */
    private final Class<?> TAG = getClass();

    /**
     * Protected, so instances can be made only within this package or by subclasses.
     */
    protected NotificationWorker() { }

    /**
     * Any failure while building the parameters or starting the request is only logged; the call
     * is not retried.
     */
    public void sendNotificationState() {
        try {
            JSONObject params = new JSONObject();
            params.put("guid", "");
            params.put("queryFeedIdsCsv", getFollowedChannels());
            params.put("showBadge", false);

            final PageBuilderApiClient client = new PageBuilderApiClient();
            client.requestWithParams(R.string.api_notifications_set, params, null);
        } catch (Exception exception) {
            Logger.error(TAG, "Unable to register for notifications: " + exception.getLocalizedMessage());
        }
    }

    /**
     * Returns an empty string, never null, when notifications are switched off or no feeds are
     * stored.
     */
    public String getFollowedChannels() {
        String feeds = AppPreferences.isNotificationsEnabled() ? AppPreferences.getNotificationFeeds() : "";
        return feeds == null ? "" : feeds;
    }

    /**
     * Same as the full form with autoCancel set to true.
     */
    public static void postNotification(@NonNull Context context, int id, Intent intent, String title, String message, int largeIcon) {
        postNotification(context, id, intent, title, message, largeIcon, true);
    }

    /**
     * Posting with an id that is already showing replaces that notification in place.
     */
    public static void postNotification(@NonNull Context context, int id, Intent intent, String title, String message, int largeIcon, boolean autoCancel) {
        // Notification
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(BaseApplication.getNotificationIcon())
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(autoCancel);

        // An id of zero or below means no large icon; otherwise the resource must be a bitmap
        // drawable for the cast to hold.
        if (largeIcon > 0) {
            builder.setLargeIcon(((BitmapDrawable) resources.getDrawable(largeIcon)).getBitmap());
        }

        if(intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT: if a matching pending intent already
            // exists, it is reused and given this intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * Cancelling an id that is not showing has no effect.
     */
    public static void clearNotification(@NonNull Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Each call adds title to the list stored under id unless it is already there, so repeated
     * titles don't raise the count. Example: titles A then B give numLines 2, the multi-title
     * heading, a summary formatted with 2 and an inbox listing A and B; another A afterwards still
     * gives 2.
     */
    public static void postInboxNotification(@NonNull Context context, int id, String clickUrl, String title, String message, @StringRes int multiTitleResId, @StringRes int multiTextFormatResId, @DrawableRes int iconResId) {
        Resources resources = context.getResources();

        // Inbox style allows to present multiple messages in the same notification
        ArrayList<String> lines = AppPreferences.getNotificationTitles(id);
        if (lines == null) {
            lines = new ArrayList<>();
        }
        // Storage is written only when a new title is added.
        if (!lines.contains(title)) {
            lines.add(title);
            AppPreferences.setNotificationTitles(id, lines);
        }

        int numLines = lines.size();

        // Delivered when the user dismisses the notification
        Intent intentCancel = new Intent(context, NotificationActionReceiver.class);
        intentCancel.setAction(resources.getString(R.string.notification_intent_delete));
        intentCancel.putExtra("id", id);
        // Delete and click broadcasts both use the notification id as request code. Their different
        // actions keep them from replacing each other.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(BaseApplication.getInstance(), id, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(BaseApplication.getNotificationIcon())
                .setDeleteIntent(deleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // The inbox style set here replaces the big-text style set above.
        if (numLines > 1) {
            String summary = resources.getString(multiTextFormatResId, numLines);
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setSummaryText(summary);
            for (String newMail : lines) {
                inbox.addLine(newMail);
            }

            builder.setContentTitle(resources.getString(multiTitleResId))
                    .setStyle(inbox)
                    .setContentText(summary)
                    .setNumber(numLines);
        } else {
            builder.setContentTitle(title)
                    .setContentText(message);
        }

        if (iconResId > 0) {
            final BitmapDrawable largeIcon = (BitmapDrawable) context.getResources().getDrawable(iconResId);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon.getBitmap());
            }
        }

        // This intent is delivered when the user opens the notification
        Intent intentClick = new Intent(context, NotificationActionReceiver.class);
        intentClick.setAction(resources.getString(R.string.notification_intent_click));
        intentClick.putExtra("id", id);

        // With a single title, the click carries clickUrl only when it is non-empty; otherwise no
        // click_url extra is added.
        if (numLines > 1) {
            // If there are multiple messages, present overview instead of a set url
            intentClick.putExtra("click_url",resources.getString(R.string.deep_link_protocol) + "://shows");
        } else if (!TextUtils.isEmpty(clickUrl)) {
            intentClick.putExtra("click_url", clickUrl);
        }

        builder.setContentIntent(PendingIntent.getBroadcast(BaseApplication.getInstance(), id, intentClick, PendingIntent.FLAG_UPDATE_CURRENT));

        // Issue notification
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
