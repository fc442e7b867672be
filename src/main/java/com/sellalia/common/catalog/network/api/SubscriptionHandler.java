/*
 * Sends subscription purchase syncs and token updates to the API and forwards either the raw data
 * object or an error code to one listener, together with the request's Source tag. It answers
 * false to the base client's requiresLogin check.
 */
package com.sellalia.common.catalog.network.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.sellalia.common.catalog.R;
import com.sellalia.common.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubscriptionHandler extends ApiClient {

    public interface SubscriptionListener {
        void onSuccess(@Nullable JSONObject data, Object tag);
        void onError(int code, Object tag);
    }

    public enum Source {
        SYNC_SUBSCRIPTION,
        RESTORE_SUBSCRIPTION,
        UPDATE_TOKEN,
        SUBSCRIPTION_DETAIL,
    }

    private SubscriptionListener listener;

    public SubscriptionHandler(SubscriptionListener listener) {
        this.listener = listener;
    }

    public final void syncPurchase(String subscriptionId, String token, String productRatePlanId, int serviceDuration, Source source) {
        // Only SYNC_SUBSCRIPTION and RESTORE_SUBSCRIPTION may sync; any other source, or an empty
        // purchase token, returns without sending anything and without a listener call.
        if (TextUtils.isEmpty(token) || !(source == Source.SYNC_SUBSCRIPTION || source == Source.RESTORE_SUBSCRIPTION)) {
            return;
        }

        List<Pair<String, String>> params = new ArrayList<>(5);
        params.add(new Pair<>("appStoreSubscriptionId", subscriptionId));
        params.add(new Pair<>("appStorePurchaseToken", token));
        params.add(new Pair<>("productRatePlanId", productRatePlanId));
        // The store name is fixed, while the subscription id and rate plan id are sent as given.
        params.add(new Pair<>("subscriptionSource", "GooglePlay"));
        // number of days from today that app store service should be started
        params.add(new Pair<>("serviceActivationDaysFromToday", String.valueOf(serviceDuration)));
        requestWithParams(R.string.api_sync_purchase, params, source);
    }

    public final void updateToken() {
        // Sends no JSON body; the reply arrives tagged UPDATE_TOKEN.
        requestWithJson(R.string.api_update_token, (JSONObject) null, Source.UPDATE_TOKEN);
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object tag) {
        if (response.optInt("success") == 1) {
            // The data object may be null when the reply has none. Listeners receive it as is,
            // with the tag, so they can tell sync, restore and token-update replies apart.
            listener.onSuccess(response.optJSONObject("data"), tag);
        } else {
            // success false, check the error response message
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject message = messages.optJSONObject(0);
                String text = message.optString("text");
                // Only the first message's code reaches the listener, or 0 when it is absent;
                // transport failures in onError also report 0.
                reportError(message.optInt("code"), tag);
            } else {
                reportError(0, tag);
            }
        }
    }

    private void reportError(int code, Object tag) {
        listener.onError(code, tag);
    }

    @Override
    public final void onError(String message, Object tag) {
        reportError(0, tag);
    }

    @Override
    public final boolean requiresLogin() {
        return false;
    }
}
