// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): one tracked ad view, with its id, whether it outlives its view, whether it is being
// tracked, and its geometry as JSON metadata.
package com.ixdenor.analytics.mobile.dfy;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

class AdSession {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	final String id;
	boolean persistent;
	private final WeakReference<View> viewRef;
	private boolean tracking;

	AdSession(View view) {
		id = String.valueOf(nextId.getAndIncrement());
		viewRef = new WeakReference<>(view);
	}

	boolean isTracking() {
		return tracking;
	}

	void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	View getView() {
		return viewRef.get();
	}

	String getMetadata() throws JSONException {
		final JSONObject meta = new JSONObject();
		final View view = getView();
		if (view != null) {
			final int[] location = new int[2];
			view.getLocationOnScreen(location);
			meta.put("x", location[0]);
			meta.put("y", location[1]);
			meta.put("width", view.getWidth());
			meta.put("height", view.getHeight());
			meta.put("shown", view.isShown());
		}
		return meta.toString();
	}
}
