// Stand-in for the Google Analytics install campaign receiver of Play services 11.x (not served):
// InstallReceiver forwards the install referrer broadcast to it. Campaign data would go out with
// hits to the analytics server, which is absent here, so the broadcast is only logged.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CampaignTrackingReceiver", "Install referrer: " + intent.getStringExtra("referrer"));
	}
}
