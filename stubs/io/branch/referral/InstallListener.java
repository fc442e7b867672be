// Stand-in for the Branch install-referrer receiver (not served): takes the broadcast and sends
// nothing.
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
