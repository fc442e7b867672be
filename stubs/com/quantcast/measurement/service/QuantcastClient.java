// Stand-in for the Quantcast measurement SDK (not served): takes the session it is given, and
// keeps and sends nothing.
package com.quantcast.measurement.service;

import android.app.Activity;

public final class QuantcastClient {
	private QuantcastClient() {
	}

	public static synchronized void activityStart(Activity activity, String key, String user, String[] sessionLabels) {
	}

	public static synchronized void activityStop() {
	}
}
