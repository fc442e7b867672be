// Stand-in for the Fabric SDK (not served): remembers that it was set up and with which kits.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
	private static Fabric instance;

	private final Context context;
	private final Kit[] kits;

	private Fabric(Context context, Kit[] kits) {
		this.context = context;
		this.kits = kits;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (instance == null)
			instance = new Fabric(context.getApplicationContext(), kits);
		return instance;
	}
}
