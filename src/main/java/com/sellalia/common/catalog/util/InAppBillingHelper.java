/*
 * Wraps the Google Play in-app billing service for subscriptions, shared through one lazily
 * created instance. serviceConnection stores the bound service, picks the highest billing API
 * version from 5 down to 3 that supports "subs", and replays requests that arrived while no
 * service was bound. querySubscriptionDetails and getPurchasedSubscription call the service on a
 * new thread and post the listener callback through a Handler made on the calling thread.
 * purchaseSubscription starts the buy flow from an activity and allows one purchase listener at a
 * time. context must be set before binding or making requests, because the package name is read
 * from it.
 */
package com.sellalia.common.catalog.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.models.ItemMetadata;
import com.sellalia.common.catalog.models.SubscriptionOptionItem;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingHelper {

    /**
     * Created on the first getInstance call, then returned on every later call.
     */
    private static InAppBillingHelper instance;

    public static InAppBillingHelper getInstance() {
        if (instance == null) {
            instance = new InAppBillingHelper();
        }
        return instance;
    }

    public final Class<?> logTag = getClass();

    /**
     * Stays 0 until onServiceConnected chooses a version; 0 or -1 afterwards means subscriptions
     * could not be used.
     */
    int apiVersion;
    public boolean connected;
    public Context context;
    /**
     * A non-null value marks a purchase in progress; purchaseSubscription turns down new purchases
     * until notifyPurchaseError or other code clears it.
     */
    public PurchaseListener purchaseListener;
    /**
     * The option being bought; parsePurchase can use its zuoraId and freeTrialDays in place of the
     * developer payload.
     */
    public SubscriptionOptionItem pendingOption;
    public IInAppBillingService service;
    /**
     * Saved when a request comes in before the service is bound; onServiceConnected sends it again
     * once the service is there.
     */
    OwnedSubsListener pendingOwnedSubsListener;
    private List<String> pendingSkus;
    private SkuDetailsListener pendingSkuListener;

    /**
     * Gets price details for the given subscription SKUs and reports them as ItemMetadata
     * (productId as title, price as subtitle); without a service or listener, the call is saved
     * for a later replay.
     */
    public void querySubscriptionDetails(SkuDetailsListener listener, List<String> skus) {
        final boolean shouldSync;
        synchronized (InAppBillingHelper.class) {
            // Decided under the class lock that onServiceConnected and onServiceDisconnected use,
            // so service cannot change halfway through the check. A null listener is saved too,
            // but the replay skips it.
            shouldSync = service != null && listener != null;

            if (!shouldSync) {
                pendingSkuListener = listener;
                pendingSkus = skus;
            }
        }

        if (shouldSync) {
            pendingSkuListener = null;
            pendingSkus = null;

            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, and the listener is called back on that thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;

                    String message = null;
                    ArrayList<ItemMetadata> availableSubs = new ArrayList<>();

                    Bundle skuResponseBundle = null;
                    try {
                        // Get subscription list
                        Bundle skuBundle = new Bundle();
                        // The cast needs skus to be an ArrayList at run time.
                        skuBundle.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) skus);
                        skuResponseBundle = service.getSkuDetails(apiVersion, context.getPackageName(), "subs", skuBundle);
                        success = true;

                    } catch (RemoteException e) {
                        message = "network error";
                        Logger.error(logTag, "getUnPurchasedSubs() " + message + ": ", e);
                    }

                    if (skuResponseBundle != null) {
                        // fromCode maps any unknown number to INTERNAL_ERROR.
                        ResponseCode responseCode = ResponseCode.fromCode(
                                skuResponseBundle.getInt("RESPONSE_CODE")
                        );
                        if (responseCode == ResponseCode.OK) {
                            List<String> skuList = skuResponseBundle.getStringArrayList("DETAILS_LIST");
                            // Each entry is a JSON string; an entry that cannot be parsed is
                            // logged and skipped while the others are kept.
                            for (String sku : skuList) {
                                try {
                                    ItemMetadata productItem = new ItemMetadata();

                                    final JSONObject responseData = new JSONObject(sku);

                                    productItem.title = responseData.getString("productId");
                                    productItem.subtitle = responseData.getString("price");

                                    availableSubs.add(productItem);
                                } catch (JSONException e) {
                                    Logger.error(logTag, "Error parsing available subscription list: ", e);
                                }
                            }
                        } else {
                            // A non-OK response code turns the earlier success into a failure and
                            // uses the code's message.
                            success = false;
                            message = getErrorMessage("getUnPurchasedSubs", responseCode);
                        }
                    } else {
                        success = false;

                        message = "skuResponseBundle is null";
                    }

                    final boolean ok = success;
                    final String errorMessage = message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                // Still counts as success when the details list gives no usable
                                // entries, and the list is then empty.
                                listener.onSuccess(availableSubs);
                            } else {
                                listener.onFailure(errorMessage);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @SuppressWarnings("unused")
    public void purchaseSubscription(@NonNull MainActivity activity, SubscriptionOptionItem option, PurchaseListener listener) {
        Bundle buyIntentBundle = null;
        synchronized (InAppBillingHelper.class) {
            // Needs a bound service, a listener, an option and no purchase already running;
            // otherwise it logs and returns without calling the listener.
            if (service != null && listener != null && purchaseListener == null && option != null) {
                purchaseListener = listener;
                pendingOption = option;
            } else {
                Logger.error(logTag, "Purchase doesn't call as condition is not qualified :  subService = " +
                        service + " listener = " + listener + " purchaseListener = " + purchaseListener + " option = " + option);
                return;
            }
        }
        try {
            JSONObject payload = null;
            try {
                // The developer payload carries zuoraId and freeTrialDays so parsePurchase can
                // read them back from a purchase; an empty string is sent if it cannot be built.
                payload = new JSONObject();
                payload.put("zuoraId", option.zuoraId);
                payload.put("freeTrialDays", option.freeTrialDays);
            } catch (JSONException ignore) {
                payload = null;
            }
            buyIntentBundle = service.getBuyIntent(apiVersion,
                    context.getPackageName(), option.storeId, "subs", payload != null ? payload.toString() : "");
        } catch (RemoteException ignore) { }
        if (buyIntentBundle != null) {
            ResponseCode responseCode = ResponseCode.fromCode(buyIntentBundle.getInt("RESPONSE_CODE"));
            if (responseCode == ResponseCode.OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    try {
                        // Opens the Play purchase screen; the outcome comes to the activity's
                        // onActivityResult with request code 1337.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1337,
                                new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        Logger.error(logTag, "purchaseSub() error creating buy intent: " + e.getMessage());
                        notifyPurchaseError(ResponseCode.INTERNAL_ERROR);
                    }
                } else {
                    Logger.error(logTag, "purchaseSub() error creating buy intent");
                    notifyPurchaseError(ResponseCode.INTERNAL_ERROR);
                }
            } else {
                // Only logs the error; notifyPurchaseError then passes the code on to the
                // listener.
                getErrorMessage("purchaseSub", responseCode);
                notifyPurchaseError(responseCode);
            }
        } else {
            Logger.error(logTag, "buyIntentBundle is null");
            notifyPurchaseError(ResponseCode.INTERNAL_ERROR);
        }
    }

    /**
     * Tells the current purchase listener once and then clears it, so a new purchase can start;
     * pendingOption is left set.
     */
    public void notifyPurchaseError(ResponseCode responseCode) {
        Logger.warn(logTag, "Subscription purchase error: " + responseCode);
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFailed(responseCode);
            purchaseListener = null;
        }
    }

    /**
     * Returns null for OK; for any other code it logs "functionName: message" (no prefix if the
     * name is empty) and returns the message.
     */
    public String getErrorMessage(String functionName, @NonNull ResponseCode responseCode) {
        if (responseCode != ResponseCode.OK) {

            final String logPrefix = !TextUtils.isEmpty(functionName)
                    ? functionName + ": "
                    : "";

            Logger.error(logTag, logPrefix + responseCode.message);
            return responseCode.message;
        }

        return null;
    }

    /**
     * Parse IAP purchase string
     * @param inAppPurchaseData Json purchase data
     * @param pendingOption     Subscription option, or null to read it from the developer payload
     * @return item metadata from purchase data
     */
    public ItemMetadata parsePurchase(String inAppPurchaseData, SubscriptionOptionItem pendingOption) throws JSONException {

        // Returns null for empty data. It puts productId into title, purchaseToken into url,
        // zuoraId into imageUrl, freeTrialDays into width and purchaseState into height, and
        // throws JSONException if productId or purchaseToken is missing.
        if (TextUtils.isEmpty(inAppPurchaseData)) {
            return null;
        }

        ItemMetadata item = new ItemMetadata();

        JSONObject responseData = new JSONObject(inAppPurchaseData);
        String productId = responseData.getString("productId");
        String purchaseToken = responseData.getString("purchaseToken");

        item.title = productId;
        item.url = purchaseToken;

        if (pendingOption != null) {
            item.imageUrl = pendingOption.zuoraId;
            item.width = pendingOption.freeTrialDays;
        } else {
            // With no option given, the values come from developerPayload; if it is missing or not
            // JSON, the JSONObject constructor throws.
            JSONObject payload = new JSONObject(responseData.optString("developerPayload"));
            item.imageUrl = payload.optString("zuoraId");
            item.width = payload.optInt("freeTrialDays");
        }

        // -1 stands for a missing purchaseState.
        item.height = responseData.optInt("purchaseState", -1);

        Logger.info(logTag, "IAP purchase: " + productId);
        return item;
    }

    public interface PurchaseListener {
        void onPurchased(ItemMetadata purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(@NonNull ResponseCode responseCode);
    }

    public interface SkuDetailsListener {
        void onSuccess(@NonNull List<ItemMetadata> skuDetailsBundle);

        void onFailure(String message);
    }

    public interface OwnedSubsListener {
        void onOwnedSubsLoaded(@NonNull List<ItemMetadata> purchases);

        void onOwnedSubsFailed(String message);
    }

    /**
     * Filled once from all ResponseCode values in the static block below, keyed by code, so
     * fromCode can look codes up quickly.
     */
    private static final SparseArray<ResponseCode> responseCodes;

    static {
        ResponseCode[] codes = ResponseCode.values();
        responseCodes = new SparseArray<>(codes.length);
        for (ResponseCode responseCode : codes) {
            responseCodes.put(responseCode.code, responseCode);
        }
    }

    @SuppressWarnings("unused")
    public enum ResponseCode {
        ACTIVITY_RESULT_ERROR(-2, 0, "Activity result error"),
        INTERNAL_ERROR(-1, 0, "Internal error"),
        OK(0, 0, "Success"),
        CANCELED(1, 0, "User canceled"),
        SERVICE_UNAVAILABLE(2, R.string.subscription_toast_service_unavailable, "Network error"),
        BILLING_UNAVAILABLE(3, R.string.subscription_toast_play_update, "Unsupported purchase type"),
        ITEM_UNAVAILABLE(4, R.string.subscription_toast_item_unavailable, "Product unavailable"),
        DEVELOPER_ERROR(5, 0, "Developer error"),
        API_ERROR(6, R.string.subscription_toast_api_error, "Google Play API error"),
        ITEM_ALREADY_OWNED(7, R.string.subscription_toast_already_owned, "Item already owned"),
        ITEM_NOT_OWNED(8, 0, "Failed to consume; item not owned");

        public final int code;
        public final int messageResId;
        public final String message;

        ResponseCode(int code, int messageResId, String message) {
            this.code = code;
            this.messageResId = messageResId;
            this.message = message;
        }

        /**
         * Example: 7 gives ITEM_ALREADY_OWNED, while 99 is not in the table and gives
         * INTERNAL_ERROR.
         */
        public static ResponseCode fromCode(int code) {
            ResponseCode responseCode = responseCodes.get(code);
            return responseCode != null ? responseCode : INTERNAL_ERROR;
        }
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected = true;
            synchronized (InAppBillingHelper.class) {
                service = IInAppBillingService.Stub.asInterface(binder);
            }

            // A version is chosen only once; a later reconnect keeps the earlier choice.
            if (apiVersion == 0) {
                String packageName = context.getPackageName();
                // Use the highest billing API version that supports subscriptions
                for (int checkVer = 5; checkVer >= 3; checkVer--) {
                    try {
                        if (service.isBillingSupported(checkVer, packageName, "subs") != ResponseCode.OK.code) {
                            continue;
                        }
                        apiVersion = checkVer;
                    } catch (RemoteException e) {
                        Logger.error(logTag, "Error checking subscription support. ", e);
                        apiVersion = -1;
                    }
                    break;
                }

                // Without a usable version the service is unbound and cleared, so the saved
                // requests below are not sent.
                if (apiVersion <= 0) {
                    Logger.error(logTag, "Subscriptions not supported");

                    context.unbindService(this);
                    service = null;
                    connected = false;
                }
            }

            // Sends saved requests again now that the service is ready; each method clears its own
            // saved fields when it goes ahead.
            if (service != null) {
                if (pendingSkuListener != null && pendingSkus != null) {
                    querySubscriptionDetails(pendingSkuListener, pendingSkus);
                }

                if (pendingOwnedSubsListener != null) {
                    getPurchasedSubscription(pendingOwnedSubsListener);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected = false;
            // Clearing service under the lock means later requests are saved until the next
            // connection.
            synchronized (InAppBillingHelper.class) {
                service = null;
            }
        }
    };

    /**
     * Get a list of already owned subscriptions, along with their details
     */
    @SuppressWarnings("rawtypes")
    public void getPurchasedSubscription(OwnedSubsListener ownedSubsListener) {

        // Same flow as querySubscriptionDetails: save the listener when there is no service,
        // otherwise call getPurchases on a new thread and post the result to the calling thread's
        // Looper.
        final boolean shouldSync;
        synchronized (InAppBillingHelper.class) {
            shouldSync = service != null && ownedSubsListener != null;
            if (!shouldSync) {
                pendingOwnedSubsListener = ownedSubsListener;
            }
        }

        if (shouldSync) {
            pendingOwnedSubsListener = null;

            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;

                    String message = null;
                    ArrayList<ItemMetadata> purchases = new ArrayList<>();

                    Bundle ownedSubsBundle = null;
                    try {
                        ownedSubsBundle = service.getPurchases(apiVersion, context.getPackageName(), "subs", null);
                        success = true;
                    } catch (RemoteException e) {
                        message = "network error";
                        Logger.error(logTag, "getPurchasedSubs() " + message + ": ", e);
                    }
                    if (ownedSubsBundle != null) {
                        ResponseCode responseCode = ResponseCode.fromCode(ownedSubsBundle.getInt("RESPONSE_CODE"));
                        if (responseCode == ResponseCode.OK) {
                            // Each entry is a purchase JSON string, parsed with no option so that
                            // zuoraId and freeTrialDays come from its developer payload; entries
                            // that fail to parse are logged and left out.
                            ArrayList ownedSkus = ownedSubsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            if (ownedSkus != null) {
                                for (Object ownedSku : ownedSkus) {
                                    String inAppPurchaseData = (String) ownedSku;
                                    try {
                                        ItemMetadata purchase = parsePurchase(inAppPurchaseData, null);
                                        purchases.add(purchase);
                                    } catch (JSONException e) {
                                        Logger.error(logTag, "Error parsing purchase data: ", e);
                                    }
                                }
                            }
                        } else {
                            success = false;
                            message = getErrorMessage("getPurchasedSubs", responseCode);
                        }
                    } else {
                        // A null bundle, including one left null after a RemoteException, is
                        // reported as a failure.
                        success = false;
                        message = "ownedSubsBundle is null";
                        Logger.error(logTag, message);
                    }

                    final boolean ok = success;
                    final String errorMessage = message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                ownedSubsListener.onOwnedSubsLoaded(purchases);
                            } else {
                                ownedSubsListener.onOwnedSubsFailed(errorMessage);
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
