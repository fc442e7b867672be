// Stand-in for the Quantcast install-referrer receiver (not served): takes the broadcast and
// sends nothing.
package com.quantcast.measurement.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QCReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
