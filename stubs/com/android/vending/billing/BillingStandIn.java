// Stand-in for the Google Play billing service behind IInAppBillingService (not reachable here):
// it answers unpaid. Subscriptions are supported (API 3-5), the store lists a small catalogue of
// subscriptions, nothing is owned, and a buy intent comes back cancelled (response code 1). Only a
// test's own call to the static set/add methods changes that; reset() restores it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BillingStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static final BillingStandIn instance = new BillingStandIn();

	/** sku to price of the subscriptions the store lists. */
	private static final Map<String, String> products = new LinkedHashMap<>();
	/** INAPP_PURCHASE_DATA JSON of the owned subscriptions. */
	private static final ArrayList<String> ownedPurchases = new ArrayList<>();
	private static int buyResponseCode;
	private static PendingIntent buyIntent;

	static {
		reset();
	}

	private BillingStandIn() {
	}

	static BillingStandIn getInstance() {
		return instance;
	}

	/** Back to the unpaid state and the default catalogue. */
	public static synchronized void reset() {
		products.clear();
		products.put("subscription_monthly", "$4.99");
		products.put("subscription_yearly", "$39.99");
		ownedPurchases.clear();
		buyResponseCode = RESULT_USER_CANCELED;
		buyIntent = null;
	}

	/** For a test: the store lists this subscription at this price. */
	public static synchronized void setProduct(String sku, String price) {
		products.put(sku, price);
	}

	/** For a test: the user owns a subscription, given as its INAPP_PURCHASE_DATA JSON. */
	public static synchronized void addOwnedPurchase(String purchaseData) {
		ownedPurchases.add(purchaseData);
	}

	/** For a test: the answer to the next buy intent requests (the intent is sent when code is 0). */
	public static synchronized void setBuyResponse(int responseCode, PendingIntent intent) {
		buyResponseCode = responseCode;
		buyIntent = intent;
	}

	private static boolean supported(int apiVersion, String type) {
		return apiVersion >= 3 && apiVersion <= 5 && "subs".equals(type);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
		if (!supported(apiVersion, type) || skus == null) {
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<>();
		synchronized (BillingStandIn.class) {
			for (String sku : skus) {
				String price = products.get(sku);
				if (price != null) {
					try {
						details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price).toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		synchronized (BillingStandIn.class) {
			if (!supported(apiVersion, type)) {
				result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			} else {
				result.putInt("RESPONSE_CODE", buyResponseCode);
				if (buyResponseCode == RESULT_OK && buyIntent != null) {
					result.putParcelable("BUY_INTENT", buyIntent);
				}
			}
		}
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		if (!supported(apiVersion, type)) {
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		synchronized (BillingStandIn.class) {
			for (String purchase : ownedPurchases) {
				data.add(purchase);
				String sku;
				try {
					sku = new JSONObject(purchase).optString("productId");
				} catch (JSONException e) {
					sku = "";
				}
				items.add(sku);
				signatures.add("");
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}
}
