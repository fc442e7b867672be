// Stand-in for the Fabric SDK (not served): remembers that it was set up.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
	private static Fabric instance;

	private Fabric() {
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (instance == null)
			instance = new Fabric();
		return instance;
	}
}
