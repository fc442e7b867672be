/*
 * Each test drives the push listener service directly through Robolectric's service controller,
 * reads what it posted from the shadow notification manager under notification id 1, and then
 * fires the notification's pending intents by hand. After each intent is sent, the main looper is
 * idled so that the broadcast it triggers is delivered before the assertions run. Stored titles
 * are checked through AppPreferences under that same id.
 */
package com.sellalia.breakapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sellalia.common.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push messages: the manifest's push listener service posts the app's notification, and its
 * action receiver opens the message's link and clears the stored titles.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records posted notifications so the tests can read them back by id and count
	 * them.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void aPushedMessageIsNotifiedAndItsClickOpensItsLink() throws Exception {
		push("Mountain bikes", "A new descent is up", "http://127.0.0.1/share/video/101");
		Notification notification = notifications.getNotification(1);
		assertNotNull(notification);
		assertEquals("Mountain bikes", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new descent is up", notification.extras.getString(Notification.EXTRA_TEXT));

		click(notification);
		// The activity started by the click is read from the application's shadow; a null here
		// would mean the click's receiver started nothing.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.1/share/video/101", opened.getDataString());
		// The click removes both the notification and the titles stored under its id, so a later
		// push starts a fresh notification.
		assertNull(notifications.getNotification(1));
		assertNull(AppPreferences.getNotificationTitles(1));
	}

	@Test
	public void severalMessagesJoinOneNotificationThatCountsThem() throws Exception {
		push("Mountain bikes", "A new descent is up", "http://127.0.0.1/share/video/101");
		push("Kittens", "A kitten meets a mirror", "http://127.0.0.1/share/video/102");
		Notification notification = notifications.getNotification(1);
		// The second push replaces the first under the same id instead of adding one: two messages
		// give the title "New videos", the text "2 new updates" and a number of 2.
		assertEquals(1, notifications.size());
		assertEquals("New videos", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("2 new updates", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, notification.number);

		// a dismissal lets the titles go, so the next message starts a new notification
		PendingIntent delete = notification.deleteIntent;
		// Sending the delete intent stands in for the user's swipe, and idling the looper delivers
		// the resulting broadcast.
		delete.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AppPreferences.getNotificationTitles(1));
		// A null URL leaves out the click_url extra; seeing the message's own title again shows
		// that the count restarted from one.
		push("Skate", "Street session", null);
		assertEquals("Skate", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void nothingIsNotifiedWhenTheUserTurnedNotificationsOff() throws Exception {
		// The preference is set before the push, so a size of zero means the listener posted
		// nothing at all.
		AppPreferences.setNotificationsEnabled(false);
		push("Mountain bikes", "A new descent is up", null);
		assertEquals(0, notifications.size());
	}

	/** Gives the push listener service a message, as the push client does. */
	private void push(String title, String message, String clickUrl) {
		// The intent names PushListener explicitly and carries the same extras a push client
		// delivers: sender, title and message.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, PushListener.class)
				.putExtra("from", "sender").putExtra("title", title).putExtra("message", message);
		if (clickUrl != null) intent.putExtra("click_url", clickUrl);
		// create() and startCommand(0, 1) run onCreate and onStartCommand synchronously, so the
		// notification exists once this returns.
		Robolectric.buildService(PushListener.class, intent).create().startCommand(0, 1);
	}

	private static void click(Notification notification) throws Exception {
		// Idling here lets the receiver named by the content intent run before the caller asserts.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
