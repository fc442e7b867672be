/*
 * Passes a LoginDialog's outcome to a LeanAdCallback. A login counts only once AccountSession
 * holds an auth token, which leads to onFinished. A failed check or a dismissal goes to onResult.
 */
package com.sellalia.common.catalog.activity;

import android.widget.Toast;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.Logger;

public final class LoginResultListener implements LoginDialog.LoginListener {
    final MainActivity activity;
    final LeanAdCallback callback;

    public LoginResultListener(MainActivity activity, LeanAdCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onLoggedIn(String token) {
        // The token argument is never read; success is judged by the session's stored token alone.
        if (AccountSession.hasAuthToken()) {
            Logger.info(activity.getClass(), "UserAuthToken grabbed");
            callback.onFinished();
        } else {
            ContentHelper.showToast("Unable to login", Toast.LENGTH_LONG);
            callback.onResult(false);
        }
    }

    @Override
    public final void onDismissed(boolean error) {
        callback.onResult(error);
    }
}
