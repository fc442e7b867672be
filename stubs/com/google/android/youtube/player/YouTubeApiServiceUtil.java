// Stand-in for the YouTube Android Player API (a jar not served by any registry): the check for the YouTube API service, which the YouTube app provides. It answers from the
// device's installed packages: no YouTube app gives SERVICE_MISSING, a disabled one
// SERVICE_DISABLED.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class YouTubeApiServiceUtil {
	static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	private YouTubeApiServiceUtil() {
	}

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return YouTubeInitializationResult.SERVICE_MISSING;
		}
		if (info.applicationInfo != null && !info.applicationInfo.enabled) {
			return YouTubeInitializationResult.SERVICE_DISABLED;
		}
		return YouTubeInitializationResult.SUCCESS;
	}
}
