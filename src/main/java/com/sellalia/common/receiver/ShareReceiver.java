/*
 * Opens the system share chooser and, where the platform reports the chosen target (API 22 and
 * later), sends one analytics event naming that target. share registers a fresh receiver on the
 * application context for an action unique to the app, replacing any earlier one. It hands the
 * chooser a one-shot PendingIntent that broadcasts to that receiver. onReceive accepts only the
 * currently registered instance with a matching token, unregisters it, maps the chosen package to
 * a label and sends the event. Static labels set beforehand through setTrackingLabels shape that
 * event and are cleared once it is sent.
 */
package com.sellalia.common.receiver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;

/** An event receiver to handle a third party sharing menu. */
public class ShareReceiver extends BroadcastReceiver {
    /**
     * Built once per process from the package name, for example
     * com.app/com.sellalia.common.receiver.ShareReceiver_ACTION. setPackage below keeps the
     * broadcast inside this app.
     */
    private static String action;
    /**
     * The only instance whose broadcasts are handled. share replaces it and onReceive clears it,
     * both under the class lock.
     */
    private static ShareReceiver receiver;

    /**
     * Optional overrides for the next tracked share; null or 0 means the default is used.
     */
    private static String category;
    @StringRes
    private static int labelFormatRes;
    private static String customLabel;

    /** Call this method to perform an <tt>ACTION_SEND</tt> intent and receive the chosen component name. */
    public static void share(final Activity activity, final Intent sendIntent) {
        // The previous receiver is unregistered before the new one is registered, so at most one
        // is registered. A chooser left open from an earlier share stops reporting once a new
        // share starts.
        synchronized (ShareReceiver.class) {
            if (action == null) {
                action = activity.getPackageName() + "/" + ShareReceiver.class.getName() + "_ACTION";
            }

            final Context context = activity.getApplicationContext();
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            receiver = new ShareReceiver();
            context.registerReceiver(receiver, new IntentFilter(action));
        }

        final Intent receiverIntent = new Intent(action);
        receiverIntent.setPackage(activity.getPackageName());
        // The token is the new receiver's hash code. onReceive compares it with its own, so a
        // broadcast carrying another instance's token is dropped.
        receiverIntent.putExtra("receiver_token", receiver.hashCode());

        // FLAG_ONE_SHOT makes the intent invalid for re-use after one use
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                activity, 0, receiverIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        final Intent chooser;
        // The createChooser overload that takes an IntentSender exists only from API 22. Older
        // versions get a plain chooser, and onReceive is never triggered.
        if (Build.VERSION.SDK_INT >= 22) {
            chooser = Intent.createChooser(sendIntent, "Share", pendingIntent.getIntentSender());
        } else {
            chooser = Intent.createChooser(sendIntent, "Share");
        }
        activity.startActivity(chooser);
    }

    /**
     * Ignores broadcasts for any instance other than the current receiver. It unregisters before
     * the token check, so each share handles at most one broadcast.
     */
    @Override
    @TargetApi(22)
    public void onReceive(final Context context, final Intent intent) {
        synchronized (ShareReceiver.class) {
            if (receiver != this) {
                return;
            }
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        // Handle only if it really came from us and not another invocation of the intent
        if (!intent.hasExtra("receiver_token") || intent.getIntExtra("receiver_token", 0) != hashCode()) {
            return;
        }

        // The chooser puts the selected target in EXTRA_CHOSEN_COMPONENT. Without it nothing is
        // tracked and the tracking labels stay set.
        final ComponentName component = intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT");
        if (component != null) {
            final String packageName;
            // Known package names map to short readable labels; any other package falls back to
            // its raw package name.
            switch (component.getPackageName()) {
                case "com.facebook.katana":                 packageName = "Facebook";           break;
                case "com.twitter.android":                 packageName = "Twitter";            break;
                case "com.google.android.apps.plus":        packageName = "Google+";            break;
                case "com.android.email":                   packageName = "Email";              break;
                case "com.google.android.gm":               packageName = "Gmail";              break;
                case "com.android.mms":                     packageName = "SMS";                break;
                case "com.google.android.apps.docs":        packageName = "Clipboard";          break;
                case "com.skype.raider":                    packageName = "Skype";              break;
                case "com.google.android.apps.googlevoice": packageName = "Google Voice";       break;
                case "com.android.bluetooth":               packageName = "Bluetooth";          break;
                case "com.linkedin.android":                packageName = "LinkedIn";           break;
                case "com.google.android.googlequicksearchbox": packageName = "Google Search";  break;
                case "com.box.android":                     packageName = "Box";                break;
                default:                                    packageName = component.getPackageName();
            }

            final Resources r = BaseApplication.getAppResources();
            // With no labels set and an unlisted package com.example.app, the event is category
            // Menu, action click and label Share: com.example.app. A set labelFormatRes is
            // formatted with the label as its argument.
            AnalyticsTracker.sendEvent(
                    TextUtils.isEmpty(category) ? "Menu" : category,
                    labelFormatRes == 0 ? "click" : r.getString(labelFormatRes, packageName),
                    customLabel == null ? "Share: " + packageName : customLabel);
            setTrackingLabels(null, 0, null);  // reset tracking labels
        }
    }

    /**
     * Sets the category, the action format resource and the label used by the next tracked share.
     * Call it before share, since onReceive reads these statics.
     */
    public static void setTrackingLabels(final String category, @StringRes final int labelFormatRes, final String customLabel) {
        ShareReceiver.category = category;
        ShareReceiver.labelFormatRes = labelFormatRes;
        ShareReceiver.customLabel = customLabel;
    }
}
