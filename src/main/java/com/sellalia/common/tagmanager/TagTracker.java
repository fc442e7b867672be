/*
 * Builds data-layer events for tracking, screen views and two download requests, and routes them
 * all through enqueueOrSend. Until TagManagerWorker's first successful container load calls
 * flushPendingEvents, events wait in pendingEvents. The flush pushes them in order and sets the
 * queue to null; after that each event goes straight to TagManagerWorker.pushEvent. lock guards
 * every change to the queue.
 */
package com.sellalia.common.tagmanager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.util.Logger;
import com.google.android.gms.tagmanager.DataLayer;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TagTracker {
	/**
	 * One queued event: its type, its data map and an optional callback, replayed by drainQueue.
	 */
	public static final class TagEvent {
		public final Type type;
		public final Map<String, Object> data;
		public final TagManagerWorker.TagCallback callback;

		public TagEvent(final Type type, final Map<String, Object> data, final TagManagerWorker.TagCallback callback) {
			this.type = type;
			this.data = data;
			this.callback = callback;
		}

		/**
		 * The data layer receives each type's eventName. Only types with a handlerName get a
		 * function-call tag, and its firing runs their callback.
		 */
		public enum Type {
			TRACK("eventTrack"),
			VIEW("eventView"),
			DOWNLOAD_AD("eventDownloadAD", "AdRuleDownloadedHandler"),
			DOWNLOAD_NOTIFICATION_SETTING("eventDownloadNotificationSetting", "NotificationSettingDownloadHandler"),;

			public final String eventName;
			public final String handlerName;

			Type(final String eventName) {
				this(eventName, null);
			}

			Type(final String eventName, final String handlerName) {
				this.eventName = eventName;
				this.handlerName = handlerName;
			}

			/**
			 * Matches ignoring case. TRACK and VIEW are never returned, because equalsIgnoreCase
			 * against their null handlerName is false.
			 */
			@Nullable
			public static Type fromHandlerName(@NonNull final String handlerName) {
				for (final Type t : values()) {
					if (handlerName.equalsIgnoreCase(t.handlerName)) {
						return t;
					}
				}
				return null;
			}
		}
	}

	private static final Object lock = new Object();

	/** Events queued until the container has loaded; null afterwards. */
	private static Queue<TagEvent> pendingEvents = new LinkedList<>();

	public static void trackEvent(final String category, final String action, final String label, final Long value) {
		// Values of 0 or more pass through, while null and negative values become -1: 5 stays 5,
		// and both null and -3 give -1.
		final Long eventValue = (value != null && value > -1) ? value : -1;
		if (Logger.debug) {
			Logger.info(TagTracker.class, "constructTrackEvent: " + category + ", " + action + ", " + eventValue);
		}

		final Map<String, Object> data = DataLayer.mapOf("category", category);
		data.put("action", action);
		data.put("label", label);
		data.put("value", eventValue);
		enqueueOrSend(TagEvent.Type.TRACK, data, null);
	}

	public static void trackView(final String screenName) {
		Logger.info(TagTracker.class, "constructViewEvent: " + screenName);

		final Map<String, Object> data = DataLayer.mapOf("screenName", screenName);
		enqueueOrSend(TagEvent.Type.VIEW, data, null);
	}

	public static void trackDownloadAd(final TagManagerWorker.TagCallback callback) {
		final String downloadAdRule = "downloadAdRule";
		Logger.info(TagTracker.class, "constructDownloadADEvent: " + downloadAdRule);

		final Map<String, Object> data = DataLayer.mapOf("category", downloadAdRule);
		enqueueOrSend(TagEvent.Type.DOWNLOAD_AD, data, callback);
	}

	public static void trackNotificationDownload(final TagManagerWorker.TagCallback callback) {
		final String Action = "appLaunch";
		Logger.info(TagTracker.class, "constructNotificationDownloadEvent: " + Action);

		final Map<String, Object> data = DataLayer.mapOf("action", Action);
		enqueueOrSend(TagEvent.Type.DOWNLOAD_NOTIFICATION_SETTING, data, callback);
	}

	private static void enqueueOrSend(final TagEvent.Type type, final Map<String, Object> data,
			final TagManagerWorker.TagCallback callback) {
		// Null data is dropped. The queue is checked again inside the lock because a flush may set
		// it to null between the two checks; in that case the event is pushed directly.
		if (data != null) {
			boolean enqueued = false;
			if (pendingEvents != null) {
				synchronized (lock) {
					if (pendingEvents != null) {
						pendingEvents.add(new TagEvent(type, data, callback));
						enqueued = true;
					}
				}
			}
			if (!enqueued) {
				// The pushEvent result is ignored, so an event blocked by a pending callback of
				// its type is lost.
				TagManagerWorker.getInstance().pushEvent(type, data, callback);
			}
		}
	}

	/**
	 * Called from TagManagerWorker.onResult. After the first call pendingEvents stays null, so
	 * later calls do nothing.
	 */
	static void flushPendingEvents() {
		// Drain the queue to try and reduce contention while locking, then check that there are no pending events,
		// at which point all future events should go through immediately.
		if (pendingEvents != null) {
			drainQueue();
			synchronized(lock) {
				drainQueue();
				pendingEvents = null;
			}
		}
	}

	/**
	 * Expects pendingEvents to be non-null. Each poll holds the lock but the push does not, so
	 * other threads can still enqueue while events are replayed.
	 */
	private static void drainQueue() {
		while(!pendingEvents.isEmpty()) {
			final TagEvent event;
			synchronized (lock) {
				event = pendingEvents.poll();
			}
			TagManagerWorker.getInstance().pushEvent(event.type, event.data, event.callback);
		}
	}

}
