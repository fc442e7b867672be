/*
 * Sends Facebook login, site registration and username/password login requests, each tagged with a
 * Source, and turns the server reply into listener calls. A successful reply with member data
 * normally saves the login session through AccountSession before telling the listener, so the
 * listener sees stored credentials. The DEBUG_SETTINGS source instead checks the member's email
 * domain and, if it is accepted, grants full debug access without saving a session. Failures from
 * the server's messages or from the transport reach onError with the Source tag, a message and a
 * code.
 */
package com.sellalia.common.catalog.network.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.Member;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.DebugPreferenceFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginHandler extends ApiClient {

    private final LoginListener listener;

    public interface LoginListener {
        void onSuccessWithToken(@Nullable Source source, @Nullable String token);
        void onSuccess(@Nullable Source source);
        void onError(Source source, @NonNull String message, int code);
    }

    /**
     * Carries the caller's intent through the request as its tag so onSuccess can branch on it;
     * label is a display string and is not read in this class.
     */
    public enum Source {
        DEFY("Acme"),
        FACEBOOK("Facebook"),
        REGISTER("Register"),
        DEBUG_SETTINGS("DebugSettings"),
        ;

        public final String label;

        Source(String label) {
            this.label = label;
        }
    }

    public LoginHandler(@NonNull LoginListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.listener = listener;
    }

    public final void loginWithFacebook(@Nullable String uuid, String accessToken) {
        // An empty access token sends nothing and calls no listener; the uuid is added only when
        // present.
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        List<Pair<String, String>> params = new ArrayList<>(2);
        if (!TextUtils.isEmpty(uuid)) {
            params.add(new Pair<>("uuid", uuid));
        }
        params.add(new Pair<>("version", "2"));
        params.add(new Pair<>("accessToken", accessToken));
        requestWithParams(R.string.api_login_facebook, params, Source.FACEBOOK);
    }

    public final void register(@Nullable String uuid, String userName, String email, Calendar birthDate, String password) {
        List<Pair<String, String>> params = new ArrayList<>(5);
        // Unlike the login calls, this one always sends uuid, even when it is null or empty.
        params.add(new Pair<>("uuid", uuid));

        if (birthDate != null) {
            // Locale.US keeps the year-month-day digits ASCII whatever the device locale; dob is
            // left out entirely when no birth date is given.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            params.add(new Pair<>("dob", sdf.format(birthDate.getTime())));
        }
        params.add(new Pair<>("email", email));
        params.add(new Pair<>("username", userName));
        params.add(new Pair<>("password", password));
        requestWithParams(R.string.api_registration_site, params, Source.REGISTER);
    }

    public final void loginWithCredentials(@Nullable String uuid, String userName, String password, Source source) {
        // A missing username or password returns silently. The caller-supplied source becomes the
        // tag, so this is the only method that can tag a request DEFY or DEBUG_SETTINGS.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            return;
        }
        List<Pair<String, String>> params = new ArrayList<>(3);
        if (!TextUtils.isEmpty(uuid)) {
            params.add(new Pair<>("uuid", uuid));
        }
        params.add(new Pair<>("username", userName));
        params.add(new Pair<>("password", password));
        requestWithParams(R.string.api_login_site_credentials, params, source);
    }

    @Override
    public final void onSuccess(@NonNull JSONObject response, Object tag) {
        if (response.optInt("success") == 1) {
            JSONObject data = response.optJSONObject("data");
            Source source = (Source) tag;
            // A success without a data object reaches onSuccess and stores no session.
            if (data == null) {
                listener.onSuccess(source);
            } else {
                Member user = new Member(data);
                if (source == Source.DEBUG_SETTINGS) {
                    // check auth
                    if (user.email != null && user.email.toLowerCase().endsWith("@company.example")) {
                        AppPreferences.setDebugAccessLevel(DebugPreferenceFragment.AccessLevel.ALL);
                        listener.onSuccessWithToken(source, null);
                    } else {
                        // rejected
                        reportFailure("Login Failed", -34, tag);
                    }
                } else {
                    String token = null;
                    if (data.has("token")) {
                        token = data.optString("token");
                        if (TextUtils.isEmpty(token)) {
                            Logger.error(logTag, "Empty auth token returned by server");
                        }
                    } else {
                        // shouldn't happen...
                        Logger.error(logTag, "No auth token returned by server");
                    }
                    // optInt yields 0 when the plan type is absent; the token may be null or empty
                    // here and is still saved and passed on.
                    int subscriptionType = data.optInt("subscriptionPlanTypeId");
                    AccountSession.saveLogin(token, user, subscriptionType);
                    listener.onSuccessWithToken(source, token);
                }
            }
        } else {
            JSONArray messages = response.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                // check first message
                JSONObject message = messages.optJSONObject(0);
                // Only the first server message is used; its code defaults to 0, like transport
                // failures in onError.
                reportFailure(message.optString("text", "Login Failed"), message.optInt("code"), tag);
            } else {
                reportFailure("Login Failed", 0, tag);
            }
        }
    }

    private void reportFailure(String message, int errorCode, Object tag) {
        listener.onError((Source) tag, message, errorCode);
    }

    @Override
    public final void onError(String message, Object tag) {
        reportFailure(message, 0, tag);
    }
}
