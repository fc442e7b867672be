/*
 * Each test sends the referrer broadcast, idles the main looper so the receiver runs, and then
 * reads AppPreferences.getUtmSource(), which returns an empty string when nothing was stored.
 */
package com.sellalia.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sellalia.common.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The install referrer: the manifest's install receiver stores the campaign's utm_source.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

	@Test
	public void theReferrersUtmSourceIsStored() {
		install("utm_source=newsletter&utm_medium=email&utm_campaign=winter");
		// The stored value is one or more digits, an underscore, then the source, as in digits
		// followed by "_newsletter"; since the digits are not fixed, the test matches a pattern.
		assertTrue(AppPreferences.getUtmSource(), AppPreferences.getUtmSource().matches("\\d+_newsletter"));
	}

	@Test
	public void anEncodedReferrerIsDecodedBeforeItsFieldsAreRead() {
		// %3D and %26 decode to = and &, giving "utm_source=search&utm_medium=cpc".
		install("utm_source%3Dsearch%26utm_medium%3Dcpc");
		assertTrue(AppPreferences.getUtmSource(), AppPreferences.getUtmSource().matches("\\d+_search"));
	}

	@Test
	public void aReferrerWithoutASourceStoresNothing() {
		install("utm_medium=cpc&utm_campaign=winter");
		assertEquals("", AppPreferences.getUtmSource());
	}

	@Test
	public void aReferrerWithABarePercentSignIsSkipped() {
		// "%of" is not a valid escape, so the whole referrer is dropped, including its utm_source
		// of spring.
		install("utm_source=spring&utm_campaign=50%off");
		assertEquals("", AppPreferences.getUtmSource());
	}

	/** The store's broadcast after an install from a campaign link. */
	private static void install(String referrer) {
		// setPackage limits the broadcast to this app, so only its manifest receiver gets it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
