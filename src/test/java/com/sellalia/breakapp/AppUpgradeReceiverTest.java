package com.sellalia.breakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.sellalia.common.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An update of the app: the manifest's upgrade receiver moves the device id out of the old
 * preferences file and drops the legacy ad-tracking and settings keys, keeping a current sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = AppPreferences.prefs();
	private final SharedPreferences legacy = app.getSharedPreferences("BreakPreferences", Context.MODE_PRIVATE);

	@Test
	public void anUpdateMigratesAndClearsTheLegacyPreferences() {
		legacy.edit().putString("UUID", "legacy-device-id").putString("Theme", "dark").commit();
		prefs.edit().putString("ChannelsMenuItem", "2").putLong("nextVideoCountdownMillis", 5000).putString("DfpPages", "3")
				.putString("AdvertisingId", "ad-id").putString("LastHptoTime", "1").commit();

		replaced(app.getPackageName());

		assertTrue(legacy.getAll().toString(), legacy.getAll().isEmpty());
		assertEquals("legacy-device-id", prefs.getString("UUID", null));
		for (String key : new String[] {"ChannelsMenuItem", "nextVideoCountdownMillis", "DfpPages", "AdvertisingId", "LastHptoTime"}) {
			assertFalse(key, prefs.contains(key));
		}
	}

	@Test
	public void anUpdateKeepsACurrentSignIn() {
		prefs.edit().putString("UserAuthToken", "token").putString("MemberId", "1001").putString("User", "demo").commit();

		replaced(app.getPackageName());

		assertEquals("token", prefs.getString("UserAuthToken", null));
		assertEquals(1001, AppPreferences.getMemberId());
	}

	/**
	 * The system's broadcast that the package was replaced, handed to the receiver the manifest
	 * names (Robolectric does not match a "package:" URI against its data filter).
	 */
	private void replaced(String packageName) {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
		app.sendBroadcast(intent.setClassName(packageName, AppUpgradeReceiver.class.getName()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
