package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.BillingStandIn;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.SubscriptionWorker;
import com.sellalia.common.catalog.fragments.SubscriptionFragment;
import com.sellalia.common.catalog.models.SubscriptionOptionItem;
import com.sellalia.common.catalog.network.feed.AccountSession;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;

/**
 * The subscription screen's purchase rules against the unpaid billing service: sign in before a
 * buy, a cancelled buy grants nothing, and a purchase the store already holds is restored to the
 * server.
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

	@Test
	public void anOwnedPurchaseIsRestoredToTheServer() throws Exception {
		JSONObject payload = new JSONObject().put("zuoraId", "plan-monthly").put("freeTrialDays", 7);
		BillingStandIn.addOwnedPurchase(new JSONObject().put("productId", "subscription_monthly").put("purchaseToken", "token-owned-1")
				.put("purchaseState", 0).put("developerPayload", payload.toString()).toString());
		openSubscription();

		assertEquals(syncs + 1, server.purchaseSyncs().size());
		Map<String, String> sync = server.purchaseSyncs().get(syncs);
		assertEquals("token-owned-1", sync.get("appStorePurchaseToken"));
		assertEquals("subscription_monthly", sync.get("appStoreSubscriptionId"));
		assertEquals("plan-monthly", sync.get("productRatePlanId"));
	}

	@Test
	public void buyingSignedOutAsksToSignUpFirst() {
		openSubscription();
		SubscriptionWorker worker = worker();
		assertEquals("nothing owned, nothing synced", syncs, server.purchaseSyncs().size());

		worker.onClick(buyButton());
		host.idle();

		assertTrue(host.text(), host.text().contains("Sign Up"));
		assertFalse("no buy was tried", "Purchase error".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aCancelledBuyGrantsNothing() {
		MainActivity activity = (MainActivity) host.activity;
		activity.openSettings();
		host.idle();
		Host.tap(host.find("Log In"));
		host.idle();
		((EditText) host.find("login_account_name")).setText("demo");
		((EditText) host.find("login_password")).setText("demo1234");
		Host.tap(host.find("login_button"));
		host.idle();
		assertTrue(AccountSession.hasAuthToken());

		openSubscription();
		SubscriptionWorker worker = worker();
		worker.onClick(buyButton());
		host.idle();

		assertEquals("Purchase error", ShadowToast.getTextOfLatestToast());
		assertFalse(AccountSession.isSubscriber());
		assertEquals(syncs, server.purchaseSyncs().size());
	}

	/** Opens the screen as the app's callers do. */
	private void openSubscription() {
		((MainActivity) host.activity).openSubscription(SubscriptionWorker.SubscriptionSource.DRAWER);
		host.idle();
	}

	/** The worker behind the screen's rows. */
	private SubscriptionWorker worker() {
		for (Fragment fragment : ((MainActivity) host.activity).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SubscriptionFragment) return ReflectionHelpers.getField(fragment, "subscriptionWorker");
		}
		throw new AssertionError("no subscription screen");
	}

	/** The buy button of the first offer's row, as an option row carries it. */
	private View buyButton() {
		View buy = new View(host.activity);
		buy.setId(R.id.purchase);
		buy.setTag(new SubscriptionOptionItem(0));
		return buy;
	}
}
