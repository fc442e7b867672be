// Stand-in for Play services 11.x Cast (GoogleApiClient style; not served): a Cast device, taken from a media route's extras. The stand-in media router offers one
// device; each device has one StandInReceiver, which plays what the senders load.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class CastDevice {
	/** Route extra: the id of the route's device (the name goes under EXTRA_DEVICE_NAME). */
	static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
	static final String EXTRA_DEVICE_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

	private static final Map<String, CastDevice> devices = new HashMap<>();

	private final String friendlyName;
	final StandInReceiver receiver;

	private CastDevice(String friendlyName) {
		this.friendlyName = friendlyName;
		this.receiver = new StandInReceiver();
	}

	/** The device of a route, or null when the extras name none. */
	public static CastDevice getFromBundle(Bundle extras) {
		String id = extras == null ? null : extras.getString(EXTRA_CAST_DEVICE);
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		synchronized (devices) {
			CastDevice device = devices.get(id);
			if (device == null) {
				String name = extras.getString(EXTRA_DEVICE_NAME);
				device = new CastDevice(name == null ? id : name);
				devices.put(id, device);
			}
			return device;
		}
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
