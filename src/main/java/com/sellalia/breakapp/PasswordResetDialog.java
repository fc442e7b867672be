/*
 * Requests a password reset for an email address. resetPassword URL-encodes the email as UTF-8,
 * formats it into the reset URL, and issues a GET on a background thread named "ResetPassword". It
 * parses the JSON reply and reads its success field. Each caught failure is logged and leaves the
 * result false, and the result then goes to showResetResult together with the progress dialog.
 */
package com.sellalia.breakapp;

import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.breakapps.breakdotcom.R;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordResetDialog extends LoginDialog implements View.OnKeyListener, Animation.AnimationListener, TextView.OnEditorActionListener {

    public PasswordResetDialog(@NonNull MainActivity activity) {
        super(activity);
    }

    @Override
    public final boolean shouldCopyFields() {
        return true;
    }

    @Override
    public final void resetPassword(@NonNull String email, @NonNull final ProgressDialog progressDialog) {
        try {
            final String url = Utils.getApiUrlFormat(R.string.url_reset_password, new String[]{URLEncoder.encode(email, "utf-8")});

            new Thread(new Runnable() {
                @Override
                public final void run() {
                    String json = null;
                    // Starts false, so any caught failure reports as unsuccessful.
                    boolean result = false;
                    HttpURLConnection conn = null;
                    try {
                        URL u = new URL(url);
                        conn = (HttpURLConnection) u.openConnection();
                        // For a 404 response this throws FileNotFoundException, which is handled
                        // separately so the server's error body can be logged.
                        InputStream stream = conn.getInputStream();
                        json = Utils.readStream(stream);
                        JSONObject resetRes = new JSONObject(json);
                        // Throws JSONException if success is absent or not a boolean, leaving
                        // result false.
                        result = resetRes.getBoolean("success");
                    }
                    catch (JSONException e) {
                        Logger.error(tag, "Error parsing server response: " + json, e);
                    }
                    catch (FileNotFoundException e) {
                        String msg = "Error resetting password";
                        if (conn != null) {
                            try {
                                // Append the server's error response when it can be read.
                                InputStream errorStream = conn.getErrorStream();
                                String errorResponse = Utils.readStream(errorStream);
                                msg += ": " + errorResponse;
                            }
                            catch (IOException ignored) {
                            }
                        }
                        Logger.error(tag, msg, e);
                    }
                    catch (MalformedURLException e) {
                        Logger.error(tag, "Invalid URL", e);
                    }
                    catch (IOException e) {
                        Logger.warn(tag, "Error resetting password", e);
                    }

                    // Runs on the ResetPassword thread, not on the thread that called
                    // resetPassword.
                    showResetResult(result, progressDialog);
                }
            }, "ResetPassword").start();
        }
        catch (UnsupportedEncodingException e) {
            // On this path no thread starts, and showResetResult is never called with the progress
            // dialog.
            Logger.error(tag, "Unable to convert email to URL format", e);
        }
    }
}
