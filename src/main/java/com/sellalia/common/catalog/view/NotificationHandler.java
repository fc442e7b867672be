/*
 * Loads in-app notifications in the background, filters them by audience, and shows the first one
 * whose trigger matches an event as a themed dialog. A single shared instance holds the loaded
 * list and the current match: handle starts the load, onNotifications stores the result, and
 * triggerNotification picks a match and posts it to the UI thread, where showNotification builds
 * the dialog. showReleaseNotes starts a chain of release notes, then an app-launch notification,
 * then a YouTube update prompt, and each step reports to a ResultCallback when it is done.
 * Per-notification view counts and the shown flags are kept in AppPreferences.
 */
package com.sellalia.common.catalog.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.models.FollowableFeed;
import com.sellalia.common.catalog.models.Notification;
import com.sellalia.common.catalog.network.api.InAppNotificationLoadTask;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.NotificationWorker;
import com.google.android.youtube.player.YouTubeApiServiceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Handles tracking and display of in-app notifications. */
public class NotificationHandler extends NotificationWorker
		implements com.sellalia.common.catalog.network.api.NotificationHandler.NotificationListener, TagManagerWorker.TagCallback {
	/**
	 * Interface for callback to be passed to {@link #triggerNotification(Activity, Notification.TriggerType, String, ResultCallback)}
	 * for continuing queued up notifications.
	 */
	public interface ResultCallback {
		/** Actions to perform. Current possibilities include:
		 * <ul>
		 * <li>Prompt to update the YouTube app</li>
		 * <li>Check for other notifications to show</li>
		 * </ul>
		 * @param resultCode 0 after release notes were handled, 1 after a notification was dismissed or none matched
		 */
		void onResult(int resultCode);
	}

    /** Class logging tag. */
    final Class<?> logTag = getClass();

    /** Notifications received from calling notifications API. */
    private List<Notification> notifications;
    /** Current notification matching the conditions set. */
    private Notification matchedNotification;

    /**
     * Created lazily in getInstance; the private constructor keeps other code from making a second
     * one.
     */
    private static NotificationHandler instance;

    private NotificationHandler() {}

    /** Retrieves or creates singleton instance.
     * @return singleton instance of NotificationWorker
     */
    public static NotificationHandler getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance is set, and the
        // test inside the lock stops two threads from both creating an instance.
        if (instance == null) {
        	if (Logger.debug && !ThemedDialogBuilder.hasCustomFactory()) {
        		Logger.warn(NotificationHandler.class, "NotificationWorker.initialize() called before custom DialogCreator set. Default theme will be used.");
        	}
            synchronized (NotificationHandler.class) {
                if (instance == null) {
                    instance = new NotificationHandler();
                }
            }
        }
        return instance;
    }

    /** Shows release notes if they haven't been shown already and marks them as shown.
     * Queues up a check for other dialogs afterwards.
     * @param activity Host activity for showing dialog.
     */
	public final void showReleaseNotes(@NonNull final MainActivity activity) {
		// Drives the chain. Code 0 (release notes done) triggers an APP_LAUNCH notification and
		// passes this same callback along, so that notification's dismissal, or the lack of a
		// match, comes back as code 1. Code 1 then prompts for a YouTube update, but only if
		// channels are loaded, YouTube is available and the prompt has not been marked shown.
		final ResultCallback callback = new ResultCallback() {
			@Override
			public final void onResult(int resultCode) {
				if (resultCode == 0) {
					NotificationHandler.getInstance().triggerNotification(activity, Notification.TriggerType.APP_LAUNCH, "", this);
				} else if (resultCode == 1) {
					if (activity.channelsController != null
							&& PlaybackSupport.isYouTubeAvailable(activity)
                            && !AppPreferences.isYouTubeShownCurrent()) {
						checkYouTubeUpdate(activity);
					}
				}
            }
        };

		if (!AppPreferences.isReleaseNotesShown()) {
			// Marked shown before the file is read, so a read error or an empty file still counts
			// as shown and the notes are not tried again.
			AppPreferences.markReleaseNotesShown();
			String releaseNotes = null;

			StringBuilder noteBuilder = new StringBuilder();
			InputStream rawStream = activity.getResources().openRawResource(R.raw.release_notes);

	    	BufferedReader reader = new BufferedReader(new InputStreamReader(rawStream));
			try {
				String releaseItem;
				// Joins lines with newlines; trim drops the final newline and any blank edges, so
				// a file of only whitespace gives an empty string and no dialog.
				while ((releaseItem = reader.readLine()) != null) {
					noteBuilder.append(releaseItem);
					noteBuilder.append('\n');
				}
				releaseNotes = noteBuilder.toString().trim();
			} catch (IOException e) {
				Logger.error(logTag, "Error reading release notes", e);
			} finally {
				// Closing the reader also closes the raw resource stream beneath it.
				ContentHelper.closeQuietly(reader);
			}
			if (!TextUtils.isEmpty(releaseNotes)) {
	        	ThemedDialogBuilder dialog = ThemedDialogBuilder.create(activity, "Alert", "release_notes");
	        	dialog.setTitle(R.string.release_notes_title);
		        dialog.description = releaseNotes;
	            dialog.closeButtonBackground = R.drawable.close_btn;
	        	dialog.addSecondaryButton("OK");
	        	// The chain continues only after the user dismisses the notes.
	        	dialog.dismissListener = new DialogInterface.OnDismissListener() {
	                @Override public final void onDismiss(DialogInterface dialog) {
	                	callback.onResult(0);}
				};
	        	dialog.show(activity);
			} else {
				// Unreadable or empty notes skip the dialog but still continue the chain.
				callback.onResult(0);
			}
		} else {
			callback.onResult(0);
		}
	}

	/**
	 * Displays a notification matching the trigger type and copy if available.
	 * @param activity Host activity for showing dialog
	 * @param triggerType Type of trigger to check for.
	 * @param copy Copy to use in trigger matching; empty matches any.
	 * @param callback Object to call when the operation is complete; may be null.
	 */
    public final void triggerNotification(@NonNull final Activity activity, @NonNull Notification.TriggerType triggerType, String copy, final ResultCallback callback) {
    	// With no loaded list nothing matches, and the callback gets 1.
    	if (notifications != null) {
    		// Clears the previous match so that a stale notification is not shown for this
    		// trigger.
    		matchedNotification = null;
    		for (Notification notification : notifications) {
    			if (notification.triggers != null) {
    				for (Notification.NotificationTrigger trigger : notification.triggers) {
    					// An empty copy matches any trigger of this type; otherwise the trigger's
    					// matching text must equal copy, ignoring case.
    					if (trigger.trigger != null &&
    							triggerType == trigger.trigger &&
                                (TextUtils.isEmpty(copy) || trigger.matching.equalsIgnoreCase(copy))) {
			            	int viewCount = AppPreferences.getNotificationViewCount(notification.id, triggerType);
			            	// A notification is shown on its first view, then by its repeat rule.
			            	// Example: EVERY_N with repeatCount 3 shows at counts 0, 3 and 6;
			            	// ONCE_N with repeatCount 2 shows at counts 0 and 2 only.
			            	if (viewCount == 0 ||
			            			(trigger.repeatType == Notification.RepeatType.EVERY_N && viewCount % trigger.repeatCount == 0) ||
			            			(trigger.repeatType == Notification.RepeatType.ONCE_N && viewCount == trigger.repeatCount)) {
			            		matchedNotification = notification;
			            	}
			            	// The count grows on every trigger hit, whether or not the
			            	// notification was shown, which is what the repeat arithmetic above
			            	// counts on.
			            	AppPreferences.incrementNotificationViewCount(notification.id, triggerType);

    						// Only the first matching trigger of a notification is counted.
    						break;
    					}
    				}
    			}
    			// Stops at the first notification to be shown, so later notifications are not
    			// checked and their view counts are not incremented for this event.
    			if (matchedNotification != null) {
    				break;
    			}
    		}
    	}
		if (matchedNotification != null && Utils.isActivityAlive(activity)) {
			// showNotification reads matchedNotification when this runnable runs on the UI thread,
			// not at the moment it is posted.
			activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                	showNotification(activity, callback);
                }
            });
		} else if (callback != null) {
			// A null callback is allowed; otherwise code 1 reports that nothing was shown.
			callback.onResult(1);
		}
    }

    /** Shows the matched notification as a dialog if the activity is still valid. */
    private void showNotification(Activity activity, ResultCallback callback) {
    	// Checked again because the activity may have finished between posting and running.
    	if (Utils.isActivityAlive(activity)) {
    		ThemedDialogBuilder dialog = ThemedDialogBuilder.create(activity, "Alert", "notification");
    		dialog.title = matchedNotification.title;
    		dialog.description = matchedNotification.body;
    		if (matchedNotification.showCloseButton) {
    			dialog.closeButtonBackground = R.drawable.close_btn;
    		}
    		if (callback != null) {
    			// Without a callback, the dialog's dismissal reports nothing.
    			dialog.dismissListener = new NotificationDismissListener(this, callback);
    		}
    		if (matchedNotification.buttons != null) {
    			List<Notification.NotificationButton> buttons = matchedNotification.buttons;
    			int titleColor;
				for (int i=0, count=buttons.size(); i < count; i++) {
					Notification.NotificationButton item = buttons.get(i);
					// Zero means no color was given, so the dialog's primary text color is used.
					if (item.color != 0) {
						titleColor = item.color;
						Logger.debug(logTag, "Notification titleColor: " + titleColor);
					} else {
						titleColor = dialog.primaryTextColor;
					}
					// Only buttons whose URL is matched by WEB_URL are added; the click listener
					// below looks up entries in the full buttons list by click index.
					if (!TextUtils.isEmpty(item.url) && Patterns.WEB_URL.matcher(item.url).matches()) {
						dialog.addButton(item.title, titleColor, dialog.primaryButtonBackground, null);
					}
				}
        		dialog.buttonClickListener = new NotificationItemListener(this, buttons, activity);
    		}
    		dialog.show();
    		// Tracking is sent once, when the dialog is shown, not on each click.
    		if (matchedNotification.trackingEvent != null) {
    			matchedNotification.trackingEvent.send();
    		}
    	}
    }

	@Override
	public final void onNotifications(List<Notification> results) {
		// Non-matching entries are removed from the given list in place rather than from a copy; a
		// null list leaves no notifications.
		notifications = results;
		if (notifications != null) {
			for (Iterator<Notification> it = notifications.iterator(); it.hasNext();) {
				if (!it.next().audienceMatch) {
					it.remove();
				}
			}
		}
	}

	@Override
	public String getFollowedChannels() {
		// With notifications disabled, the inherited value is returned unchanged.
		String followed = super.getFollowedChannels();
		if (AppPreferences.isNotificationsEnabled()) {
			StringBuilder followedBuilder = new StringBuilder(50);
			if (!TextUtils.isEmpty(followed)) {
				followedBuilder.append(followed);
			}
			final List<FollowableFeed> feeds = AppPreferences.getFollowedFeeds();
			if (feeds != null && !feeds.isEmpty()) {
				int len = followedBuilder.length();
				// Adds a separator only if the inherited text does not already end in one.
				// Example: "a,b" plus feeds x and y gives "a,b,x,y".
				if (len > 0 && followedBuilder.charAt(len - 1) != ',') {
					followedBuilder.append(",");
				}
				for (FollowableFeed feed : feeds) {
					followedBuilder.append(feed.slug);
					followedBuilder.append(",");
				}
			}
			int len = followedBuilder.length();
			// Each slug is followed by a comma, so the last one is trimmed here; an inherited "a,"
			// with no feeds also loses its trailing comma.
			if (len > 0 && followedBuilder.charAt(len - 1) == ',') {
				followedBuilder.setLength(len - 1);
			}
			followed = followedBuilder.toString();
		}
		return followed;
	}

	@Override
	public final void handle(@NonNull Map<String, Object> bnData) {
		// Only a non-empty app_launch_url in the payload starts a load.
		String url = (String) bnData.get("app_launch_url");
		if (!TextUtils.isEmpty(url)) {
			// This handler is passed in as the NotificationListener for the request.
			com.sellalia.common.catalog.network.api.NotificationHandler api = new com.sellalia.common.catalog.network.api.NotificationHandler(this);
			// The load runs on its own thread so that the caller is not blocked.
			new Thread(new InAppNotificationLoadTask(api, url), "loadInAppNotification").start();
		}
	}

	/** Prompts to install, update or enable the YouTube app, or to update this app, depending on the YouTube API service state. */
	private void checkYouTubeUpdate(MainActivity activity) {
		// The buttons and cancel of each prompt mark the YouTube prompt as shown, so the check in
		// showReleaseNotes does not offer it again; states not listed here do nothing.
		switch (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity)) {
			case SERVICE_MISSING:
			case SERVICE_VERSION_UPDATE_REQUIRED: {
				ThemedDialogBuilder dialog = ThemedDialogBuilder.create(activity, "Alert", "update_youtube")
						.setTitle(R.string.youtube_update_youtube_title)
						.setDescription(R.string.youtube_update_youtube_desc);
				dialog.cancelable = true;
				// Cancel is added before install, and YouTubeInstallListener acts only on index 1.
				dialog = dialog.addSecondaryButton(R.string.youtube_button_cancel, "cancel")
						.addPrimaryButton(R.string.youtube_button_update, "install");
				dialog.buttonClickListener = new YouTubeInstallListener(this, activity);
				dialog.cancelListener = new YouTubeUpdateDismissListener(this);
				dialog.show(activity);
				break;
			}
			case CLIENT_LIBRARY_UPDATE_REQUIRED: {
				ThemedDialogBuilder dialog = ThemedDialogBuilder.create(activity, "Alert", "update_app")
						.setTitle(R.string.youtube_update_app_title)
						.setDescription(R.string.youtube_update_app_desc);
				dialog.cancelable = true;
				dialog = dialog.addSecondaryButton(R.string.youtube_button_cancel, "cancel")
						.addPrimaryButton(R.string.youtube_button_update, "update");
				dialog.buttonClickListener = new YouTubeAppUpdateListener(this, activity);
				dialog.cancelListener = new YouTubeAppUpdateDismissListener(this);
				dialog.show(activity);
				break;
			}
			case SERVICE_DISABLED: {
				ThemedDialogBuilder dialog = ThemedDialogBuilder.create(activity, "Alert", "youtube_disabled")
						.setTitle(R.string.youtube_update_youtube_title)
						.setDescription(R.string.youtube_update_disabled_desc)
						.addPrimaryButton(android.R.string.ok, "ok");
				dialog.buttonClickListener = new YouTubeDisabledListener(this);
				dialog.cancelListener = new YouTubeDisabledDismissListener(this);
				dialog.show(activity);
				break;
			}
			default:
				break;
		}
	}

	/** Launches the URL of a notification button. "intent://ACTION:DATA" URLs start the given action, others are viewed. */
	void launchUrl(Activity activity, String url) {
		// An empty URL is ignored.
		if (url.length() != 0) {
			Intent handleIntent = null;
			if (url.startsWith("intent://")) {
				int protocolDividerIndex = url.indexOf(":", 9);
				String action;
				Uri data = null;
				if (protocolDividerIndex >= 0) {
					action = url.substring(9, protocolDividerIndex).trim();
					String dataStr = url.substring(protocolDividerIndex + 1).trim();
					if (!TextUtils.isEmpty(dataStr)) {
						data = Uri.parse(dataStr);
					}
				} else {
					// With no colon, the whole rest of the URL is the action and the intent
					// carries no data.
					action = url.substring(9).trim();
				}
				if (data != null) {
					handleIntent = new Intent(action, data);
				} else {
					handleIntent = new Intent(action);
				}
			}
			// Any other URL is opened with ACTION_VIEW.
			if (handleIntent == null) {
				handleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			try {
				activity.startActivity(handleIntent);
			} catch (Exception e) {
				Logger.error(logTag, "Error launching activity", e);
			}
		}
	}

}
