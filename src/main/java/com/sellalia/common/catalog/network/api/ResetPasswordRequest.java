/*
 * Sends a password-reset request for an email address and reduces the outcome to a success flag
 * plus a message for the listener. An email that fails the local check is rejected at once, with
 * no network call. A valid email is sent through the inherited asynchronous request, and the
 * onSuccess and onError overrides turn the response into the listener call. The failure texts are
 * read from resources once, in the constructor, and reused for every result.
 */
package com.sellalia.common.catalog.network.api;

import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResetPasswordRequest extends ApiClient {

    public interface ResetPasswordListener {
        void onResult(boolean success, String message);
    }

    private final String failedMessage;
    private final String invalidEmailMessage;
    private final ResetPasswordListener callback;

    public ResetPasswordRequest(ResetPasswordListener callback) {
        // Every result path calls the callback without a null check, so a missing listener is
        // rejected here, up front.
        if (callback == null) {
            throw new NullPointerException();
        }
        this.callback = callback;
        // The messages are resolved now so that later result handling needs no access to
        // resources.
        final Resources r = BaseApplication.getAppResources();
        failedMessage = r.getString(R.string.reset_password_failed_message);
        invalidEmailMessage = r.getString(R.string.register_invalid_email);
    }

    public final void requestPasswordReset(@NonNull String email) {
        // An invalid address is reported synchronously on the caller's thread, and no request is
        // made.
        if (ContentHelper.isValidEmail(email)) {
            // The builder encodes the email into the query string. Both payload arguments are null
            // because neither override reads its payload.
            requestAsync(Uri.parse(ContentHelper.getApiUrl(R.string.api_reset_password))
                    .buildUpon()
                    .appendQueryParameter("email", email)
                    .build()
                    .toString(), null, null);
        } else {
            callback.onResult(false, invalidEmailMessage);
        }
    }

    @Override
    public final void onSuccess(@NonNull JSONObject json, Object payload) {
        // optInt yields 0 when "success" is missing or not numeric, so a missing or malformed flag
        // counts as failure.
        final int success = json.optInt("success");
        if (success == 1) {
            callback.onResult(true, null);
        } else {
            final JSONArray messages = json.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                // Only the first server message is used. If that entry has no "text", the
                // localized fallback is shown instead.
                notifyFailure(messages.optJSONObject(0).optString("text", failedMessage));
            } else {
                notifyFailure(failedMessage);
            }
        }
    }

    private void notifyFailure(String message) {
        callback.onResult(false, message);
    }

    @Override
    public final void onError(String message, Object payload) {
        // The error text is forwarded unchanged as a failed result.
        notifyFailure(message);
    }

}
