// Stand-in for the Play services 11.x GCM push listener service (not served; GCM itself is
// retired): a Service that hands each received message intent to onMessageReceived, so a push
// listener declared in the manifest can be given a message by starting it with such an intent.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
