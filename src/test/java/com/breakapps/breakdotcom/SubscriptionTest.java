package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.EditText;

import com.android.vending.billing.BillingStandIn;
import com.sellalia.common.catalog.network.feed.AccountSession;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

/**
 * The subscription screen, opened where the app opens it: a members-only poll. A signed-out voter
 * signs in first, then gets the offer; the store's prices show on its options, and a purchase is
 * made through Play's billing (unpaid unless a test sets a purchase) and synced to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	private ContentServer server;
	private Host host;
	private int syncs;

	@Before
	public void start() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		host = ColdStart.toMainScreen();
		syncs = server.purchaseSyncs().size();
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void aMemberBuysASubscriptionFromAMembersOnlyPoll() throws Exception {
		openFromPoll();
		String screen = host.text();
		assertTrue(screen, screen.contains("Monthly\n1 month\nEvery video without ads, billed each month.\n$4.99\nSubscribe"));
		assertTrue(screen, screen.contains("Yearly\n1 year\nEvery video without ads, billed once a year.\n$39.99\nSubscribe"));

		// Play shows its purchase screen for this buy
		BillingStandIn.setBuyResponse(0, PendingIntent.getActivity(host.activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		Host.tap(host.find("Subscribe"));
		host.idle();
		ShadowActivity.IntentSenderRequest buy = shadowOf(host.activity).getLastIntentSenderRequest();
		assertNotNull("Play's purchase screen was not opened", buy);
		assertEquals(1337, buy.requestCode);
		// and answers with the monthly subscription bought
		String purchase = new JSONObject().put("productId", "subscription_monthly").put("purchaseToken", "token-bought-1").put("purchaseState", 0).toString();
		shadowOf(host.activity).callOnActivityResult(1337, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
		host.idle();

		assertEquals(syncs + 1, server.purchaseSyncs().size());
		Map<String, String> sync = server.purchaseSyncs().get(syncs);
		assertEquals("token-bought-1", sync.get("appStorePurchaseToken"));
		assertEquals("subscription_monthly", sync.get("appStoreSubscriptionId"));
		assertEquals("plan-monthly", sync.get("productRatePlanId"));
		assertEquals("7", sync.get("serviceActivationDaysFromToday"));
		assertEquals("1001", sync.get("memberId"));
		assertEquals("Subscription purchased", ShadowToast.getTextOfLatestToast());
		assertFalse("the offer closes", host.text().contains("Go Premium"));
	}

	@Test
	public void theUnpaidStoreGrantsNothing() throws Exception {
		openFromPoll();
		Host.tap(host.find("Subscribe"));
		host.idle();

		assertEquals("Purchase error", ShadowToast.getTextOfLatestToast());
		assertNull("no purchase screen", shadowOf(host.activity).getLastIntentSenderRequest());
		assertFalse(AccountSession.isSubscriber());
		assertEquals(syncs, server.purchaseSyncs().size());
		assertTrue("the offer stays", host.text().contains("Go Premium"));
	}

	@Test
	public void anOwnedPurchaseIsRestoredToTheServer() throws Exception {
		JSONObject payload = new JSONObject().put("zuoraId", "plan-monthly").put("freeTrialDays", 7);
		BillingStandIn.addOwnedPurchase(new JSONObject().put("productId", "subscription_monthly").put("purchaseToken", "token-owned-1")
				.put("purchaseState", 0).put("developerPayload", payload.toString()).toString());
		openFromPoll();

		assertEquals(syncs + 1, server.purchaseSyncs().size());
		Map<String, String> sync = server.purchaseSyncs().get(syncs);
		assertEquals("token-owned-1", sync.get("appStorePurchaseToken"));
		assertEquals("subscription_monthly", sync.get("appStoreSubscriptionId"));
		assertEquals("plan-monthly", sync.get("productRatePlanId"));
	}

	@Test
	public void pricesTheStoreCannotGiveAreAskedForAgain() throws Exception {
		// the store lists neither subscription
		BillingStandIn.setProduct("subscription_monthly", null);
		BillingStandIn.setProduct("subscription_yearly", null);
		openFromPoll();
		String screen = host.text();
		assertTrue(screen, screen.contains("Prices could not be loaded. Tap to retry") && !screen.contains("Subscribe"));

		BillingStandIn.setProduct("subscription_monthly", "$4.99");
		Host.tap(host.find("Prices could not be loaded. Tap to retry"));
		host.idle();
		screen = host.text();
		assertTrue(screen, screen.contains("Monthly") && screen.contains("$4.99") && !screen.contains("Tap to retry"));
		assertFalse("an option the store does not list is left out", screen.contains("Yearly"));
	}

	/**
	 * Scrolls the home channel's list to its members-only poll (703), votes signed out and signs in
	 * as demo when asked: the poll then sends the member, who may not vote, to the subscription
	 * screen, which replaces the list the poll stood in.
	 */
	private void openFromPoll() throws Exception {
		host.scroll("Glacier hike");
		Host.tap(host.find("Glacier hike"));
		host.idle();
		((EditText) host.find("login_account_name")).setText("demo");
		((EditText) host.find("login_password")).setText("demo1234");
		Host.tap(host.find("login_button"));
		host.idle();
	}
}
