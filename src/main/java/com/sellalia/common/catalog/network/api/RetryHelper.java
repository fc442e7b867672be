/*
 * Requests per-member details for a set of content ids and reduces the reply's pollVoted entries
 * to a map from content id to an integer value, delivered with the caller's tag. Every failure,
 * whether empty input, a reply without data or a server error, ends in the listener's onError with
 * only the tag; the message text is dropped. Separately, a static list of RefreshListeners is
 * notified all at once through notifyRefresh.
 */
package com.sellalia.common.catalog.network.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RetryHelper extends ApiClient {

    public interface MemberContentListener {
        void onDetails(@NonNull SparseIntArray details, Object tag);
        void onError(Object tag);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    private final MemberContentListener listener;
    // refresh listeners
    private static ArrayList<RefreshListener> listeners;

    public RetryHelper(@NonNull MemberContentListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.listener = listener;
    }

    public final void fetchDetails(String contentIds, Object tag) {
        // Empty or null ids fail at once without a network call, but still through onError, so the
        // listener hears back synchronously.
        if (TextUtils.isEmpty(contentIds)) {
            onError("Invalid input: no content IDs", tag);
        } else {
            // contentIds is sent as a single query parameter exactly as given, so the caller
            // chooses any separator format.
            String url = Uri.parse(ContentHelper.getApiUrl(R.string.api_member_content_details)).buildUpon()
                    .appendQueryParameter("contentIds", contentIds)
                    .build().toString();
            requestAsync(url, null, tag);
        }
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object tag) {
        if (response.optInt("success") == 1) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                // A missing memberContentDetail object or pollVoted array yields an empty map, not
                // an error.
                JSONObject details = data.optJSONObject("memberContentDetail");
                // the main detail is "pollVoted"
                JSONArray items = details != null ? details.optJSONArray("pollVoted") : null;
                int numItems = items != null ? items.length() : 0;
                SparseIntArray detailMap = new SparseIntArray(numItems);
                JSONObject itemObject;
                for (int i = 0; i < numItems; i++) {
                    itemObject = items.optJSONObject(i);
                    if (itemObject != null) {
                        // tuple value
                        detailMap.append(itemObject.optInt("Item1"), itemObject.optInt("Item2"));
                    }
                }
                listener.onDetails(detailMap, tag);
            } else {
                onError("Error: response data is null", tag);
            }
        } else {
            // check the error response message
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject message = messages.optJSONObject(0);
                onError(message.optString("text", "Failed to retrieve member content details"), tag);
            } else {
                onError("Failed to retrieve member content details", tag);
            }
        }
    }

    @Override
    public final void onError(String message, Object tag) {
        listener.onError(tag);
    }

    // refresh monitoring

    public static void notifyRefresh() {
        // Does nothing until the first listener is added; listeners are called in registration
        // order.
        if (listeners != null) {
            for (RefreshListener l : listeners) {
                l.onRefresh();
            }
        }
    }

    public static void addRefreshListener(@NonNull RefreshListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            listeners.add(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
