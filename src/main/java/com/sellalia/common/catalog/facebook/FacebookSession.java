/*
 * Facebook login helper shared across the process. The single instance registers itself with
 * LoginManager through its own CallbackManager and forwards login success and errors to a weakly
 * held listener. Static helpers read the current access token and log out, and clearSession drops
 * the instance so the next getInstance builds and registers a new one.
 */
package com.sellalia.common.catalog.facebook;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class FacebookSession implements FacebookCallback<LoginResult> {

    public interface FacebookListener {
        void onLoginSuccess();
        void onLoginError(String error);
    }

    public interface FanCountListener {
        @WorkerThread
        void onFanCountLoaded(int fanCount);
    }

    /**
     * Created lazily by getInstance.
     */
    private static FacebookSession instance;

    /**
     * Weak so the session does not keep the listener alive; with no listener, or a collected one,
     * results are dropped.
     */
    public WeakReference<FacebookListener> listenerRef;
    public final CallbackManager callbackManager = CallbackManager.Factory.create();

    public final List<String> permissions;

    public static FacebookSession getInstance() {
        if (instance == null) {
            instance = new FacebookSession();
        }
        return instance;
    }

    private FacebookSession() {
        LoginManager.getInstance().registerCallback(callbackManager, this);
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove permissions.
        permissions = Arrays.asList("email", "public_profile");
    }

    @Override
    public final void onSuccess(LoginResult loginResult) {
        if (listenerRef != null) {
            FacebookListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLoginSuccess();
            }
        }
    }

    @Override
    public final void onCancel() {}

    @Override
    public final void onError(@NonNull FacebookException error) {
        if (listenerRef != null) {
            FacebookListener listener = listenerRef.get();
            if (listener != null) {
                listener.onLoginError(error.getLocalizedMessage());
            }
        }
    }

    @Nullable
    public static String getAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Null when there is no current token or it has expired; otherwise the live token string.
        return accessToken == null || accessToken.isExpired() ? null : accessToken.getToken();
    }

    public static void logOut() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Drops the session with its listener; the next getInstance() starts a new one.
     */
    public static void clearSession() {
        instance = null;
    }
}
