// Stand-in for the DoubleVerify viewability SDK (not served): keeps the key and the views being
// measured, and sends nothing.
package com.doubleverify.dvsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class DVSDK {
	private static String apiKey;
	private static final Set<View> measuredViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	private DVSDK() {
	}

	public static synchronized void init(Context context, String key) {
		apiKey = key;
	}

	public static synchronized void startMeasuringAd(Activity activity, View adView) {
		measuredViews.add(adView);
	}

	public static synchronized void stopMeasuringAd(View adView) {
		measuredViews.remove(adView);
	}
}
