/*
 * Fetches the HTML text of a legal page from the API by its slug and passes either the text or an
 * error message to a listener.
 */
package com.sellalia.common.catalog.network.api;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LegalPageApi extends ApiClient {

    public interface LegalTextListener {
        void onText(String text);
        void onError(@NonNull String message);
    }

    public LegalTextListener listener;

    public LegalPageApi(@NonNull LegalTextListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.listener = listener;
    }

    public final void fetchLegalText(@NonNull SettingsWorker.LegalPage page) {
        // Appends the page slug as a slug query parameter to the configured legal-text endpoint;
        // the page is also passed as the tag, but the callbacks here do not read it.
        String link = Uri.parse(ContentHelper.getApiUrl(R.string.api_legal_html_get)).buildUpon()
                .appendQueryParameter("slug", page.slug).build().toString();
        requestAsync(link, null, page);
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object tag) {
        if (response.optInt("success") == 1) {
            // optString returns an empty string, not null, when data is missing, so onText may
            // receive an empty page.
            String html = response.optString("data");
            listener.onText(html);
        } else {
            // check the error response message
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject message = messages.optJSONObject(0);
                // The server's first message text is preferred; the fixed default covers a message
                // without text, and the same text covers a reply with no messages.
                String messageText = message.optString("text", "Unable to retrieve legal text");
                message.optInt("code");
                reportError(messageText);
            } else {
                reportError("Unable to retrieve legal text");
            }
        }
    }

    private void reportError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onError(String message, Object tag) {
        reportError(message);
    }
}
