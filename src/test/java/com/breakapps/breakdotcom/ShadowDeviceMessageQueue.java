package com.breakapps.breakdotcom;

import java.util.Map;
import java.util.WeakHashMap;

import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * A device's clock runs on while the app's tasks run, so a task that posts itself again at once (a
 * countdown that reads the clock each time) next runs a little later. Robolectric runs every task
 * that is due before it moves its clock, so such a task would run forever at one instant: here it
 * runs again one millisecond later. Registered in robolectric.properties.
 */
@Implements(value = MessageQueue.class, isInAndroidSdk = false)
public class ShadowDeviceMessageQueue extends ShadowPausedMessageQueue {

	private final Map<Runnable, Long> posted = new WeakHashMap<>();

	@Implementation
	@Override
	protected boolean enqueueMessage(Message message, long when) {
		Runnable task = message.getCallback();
		// any thread posts to the queue
		synchronized (posted) {
			if (task != null && when > 0 && !message.isAsynchronous()) {
				Long last = posted.get(task);
				// only a task whose last run was due by now, posted again for no later than that run
				if (last != null && when <= last && last <= SystemClock.uptimeMillis()) when = last + 1;
				posted.put(task, when);
			}
		}
		return super.enqueueMessage(message, when);
	}

	/** Each test starts the clock again; the queue's tasks start afresh with it. */
	@Override
	public void reset() {
		synchronized (posted) {
			posted.clear();
		}
		super.reset();
	}
}
