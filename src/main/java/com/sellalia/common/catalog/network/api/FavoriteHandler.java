/*
 * Sends add-favorite and delete-favorite requests for a content id and reports each outcome to one
 * listener. Each request carries a FavoriteRequest as its tag, which the base client hands back to
 * onSuccess or onError, so the listener learns which action and item a result belongs to. Requests
 * are sent only while an auth token exists; otherwise the attempt is logged and the listener is
 * never called.
 */
package com.sellalia.common.catalog.network.api;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FavoriteHandler extends ApiClient {

    public static final class FavoriteRequest {
        public final String action;
        public final int contentId;
        /**
         * Caller payload passed through unchanged; addFavorite always leaves it null.
         */
        public final Object tag;

        public FavoriteRequest(String action, int contentId, Object tag) {
            this.action = action;
            this.contentId = contentId;
            this.tag = tag;
        }
    }

    public interface FavoriteListener {
        void onSuccess(FavoriteRequest favorite);
        void onError(FavoriteRequest favorite, int value);
    }

    private final FavoriteListener listener;

    public FavoriteHandler(@NonNull FavoriteListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.listener = listener;
    }

    public final void addFavorite(int contentId) {
        if (AccountSession.hasAuthToken()) {
            List<Pair<String, String>> params = new ArrayList<>(1);
            params.add(new Pair<>("contentId", String.valueOf(contentId)));
            requestWithParams(R.string.api_favorite_add, params, new FavoriteRequest("Add", contentId, null));
        } else {
            Logger.error(logTag, "Native user not logged in when adding favorite");
        }
    }

    public final void deleteFavorite(int contentId, Object payload) {
        if (AccountSession.hasAuthToken()) {
            List<Pair<String, String>> params = new ArrayList<>(1);
            params.add(new Pair<>("contentId", String.valueOf(contentId)));
            requestWithParams(R.string.api_favorite_delete, params, new FavoriteRequest("Delete", contentId, payload));
        } else {
            Logger.error(logTag, "Native user not logged in when deleting favorite");
        }
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object tag) {
        // A reply whose success is not 1 is an error. Its code comes from the first message, or is
        // 0 when there are no messages, the same 0 that onError uses for transport failures.
        if (response.optInt("success") == 1) {
            listener.onSuccess((FavoriteRequest) tag);
        } else {
            // success false, check the error response message
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject message = messages.optJSONObject(0);
                message.optString("text", "Favorite request error");
                reportError(message.optInt("code"), tag);
            } else {
                reportError(0, tag);
            }
        }
    }

    @Override
    public final void onError(String message, Object tag) {
        reportError(0, tag);
    }

    private void reportError(int error, Object tag) {
        // The cast holds because every request this class sends is tagged with a FavoriteRequest.
        listener.onError((FavoriteRequest) tag, error);
    }
}
