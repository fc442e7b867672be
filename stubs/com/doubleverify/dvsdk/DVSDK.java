// Stand-in for the DoubleVerify viewability SDK (not served): takes the key and the views to
// measure, and keeps and sends nothing.
package com.doubleverify.dvsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class DVSDK {
	private DVSDK() {
	}

	public static synchronized void init(Context context, String key) {
	}

	public static synchronized void startMeasuringAd(Activity activity, View adView) {
	}

	public static synchronized void stopMeasuringAd(View adView) {
	}
}
