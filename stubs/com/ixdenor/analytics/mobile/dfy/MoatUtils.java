// Stand-in for the Moat viewability SDK's internals (the app uses it under this package; not
// served): the context given to MoatAnalytics.start, and the app and device details read from
// it.
package com.ixdenor.analytics.mobile.dfy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

final class MoatUtils {
	static Context context;
	/** The partner code of the latest IMAMoatPlugin. */
	static String partnerCode;

	static final class AppInfo {
		private final String partnerCode;
		private final String appVersion;
		private final String appName;

		AppInfo(String partnerCode, String appVersion, String appName) {
			this.partnerCode = partnerCode;
			this.appVersion = appVersion;
			this.appName = appName;
		}

		String getPartnerCode() {
			return partnerCode;
		}

		String getAppVersion() {
			return appVersion;
		}

		String getAppName() {
			return appName;
		}
	}

	static final class DeviceInfo {
		boolean isGooglePlay;
		boolean isDebugBuild;
		/** Carrier name. */
		String label;
		/** Carrier code (MCC and MNC). */
		String code;
		/** Android API level. */
		int level;
	}

	private MoatUtils() {
	}

	static Context getContext() {
		return context;
	}

	static AppInfo getAppInfo() throws PackageManager.NameNotFoundException {
		final PackageManager pm = context.getPackageManager();
		final PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
		return new AppInfo(partnerCode, info.versionName, String.valueOf(pm.getApplicationLabel(context.getApplicationInfo())));
	}

	static DeviceInfo getDeviceInfo() {
		final DeviceInfo dev = new DeviceInfo();
		dev.isGooglePlay = "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		dev.isDebugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			dev.label = tm.getNetworkOperatorName();
			dev.code = tm.getNetworkOperator();
		}
		dev.level = Build.VERSION.SDK_INT;
		return dev;
	}

	/** No advertising id service exists here. */
	static String getAdvertisingId() {
		return null;
	}
}
