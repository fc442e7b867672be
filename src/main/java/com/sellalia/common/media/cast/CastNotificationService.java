/*
 * Keeps a foreground notification showing the current cast title and device. Tapping it reopens an
 * activity whose class name comes from the start intent. The service listens to CastManager from
 * onCreate until onDestroy. onStartCommand resolves the activity class and shows the notification
 * from CastManager's current title and device, and each later onMediaInfoChanged rebuilds or
 * removes it.
 */
package com.sellalia.common.media.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.Logger;

public class CastNotificationService extends Service implements CastManager.CastStateListener {

    private final Class<?> logTag = getClass();

    private CastManager castManager;

    private Class<?> activityClass;
    /**
     * Holds the last notification built. updateForeground reuses it, and it is not cleared when
     * the notification is hidden.
     */
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(logTag, "onCreate()");

        castManager = CastManager.getInstance();
        castManager.addListener(this);
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy()");

        castManager.removeListener(this);
        castManager = null;

        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent. Without the extras the
        // activity class cannot be known, so the service stops.
        if (intent == null) {
            stopSelf();
        }
        else {
            Bundle extras = intent.getExtras();
            String className = extras.getString("activityClassName");
            try {
                // The class name comes from the "activityClassName" extra. If it cannot be loaded,
                // activityClass stays null and the branch below stops the service.
                activityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                Logger.error(logTag, "Activity class not specified: ", e);
                activityClass = null;
            }

            if (activityClass == null || castManager == null) {
                stopSelf();
            }
            else {
                if (castManager == null) stopSelf();
                else updateNotification(castManager.currentTitle, castManager.currentDeviceName);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // arrives with a null intent and ends in stopSelf above.
        return START_STICKY;
    }

    private void updateNotification(String title, String device) {
        Logger.debug(logTag, "title: " + title + ", device: " + device);

        // An empty title or device removes the notification through stopForeground(true).
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(device)) {
            Logger.debug(logTag, "hide");
            updateForeground(false);
        } else {
            Logger.debug(logTag, "show");
            // Without an activity class no new notification is built, and updateForeground falls
            // back to any notification built earlier.
            if (activityClass != null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setContentText(getString(R.string.cast_to_device, device))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true);

                Intent i = new Intent(this, activityClass);
                // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity
                // to the front instead of stacking another copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                builder.setContentIntent(PendingIntent.getActivity(this, 0, i, 0));
                notification = builder.build();

                // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
                notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
            }
            updateForeground(true);
        }
    }

    @Override
    public final void onMediaInfoChanged(int state, String title,
            String device, String art, long duration) {
        updateNotification(title, device);
    }

    @Override
    public final void onDisconnected() {
    }

    /**
     * One fixed id is used, so each startForeground call replaces the notification already
     * showing.
     */
    private void updateForeground(boolean visible) {
        if (visible && notification != null) {
            startForeground(1338, notification);
        } else {
            stopForeground(true);
        }
    }
}
