/*
 * Collects a free-text message and submits it as a Zendesk request. The submit button is enabled
 * only while the description has text, and a click calls sendFeedback with no e-mail address. A
 * guest without an auth token and without a valid address first gets a themed dialog whose e-mail
 * input is revealed by customize; its button 1 calls sendFeedback again with the typed address, so
 * the prompt returns until the address is valid. Otherwise a progress dialog is shown and the
 * request is sent. progressDialog is shared by showProgressDialog, the Zendesk callbacks, onCancel
 * and onDestroyView.
 */
package com.sellalia.common.catalog.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.Member;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.ZendeskFeedback;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Collections;
import java.util.List;

// Contact us form; the feedback is submitted through Zendesk.
public final class ContactUsFragment extends BaseFragment implements DialogInterface.OnCancelListener, View.OnClickListener, View.OnFocusChangeListener, ThemedDialogBuilder.DialogCustomizer {

    /**
     * Its text decides whether submitButton is enabled, and on click its contents become the
     * message sent.
     */
    private EditText descriptionField;
    private Button submitButton;

    /**
     * Null while no dialog is held. showProgressDialog builds one only when this is null, so
     * onCancel, onError and onDestroyView reset it to allow a new dialog later.
     */
    @Nullable
    private ProgressDialog progressDialog;
    /**
     * The e-mail input inside the prompt dialog, looked up in customize and read when that
     * dialog's button 1 is clicked.
     */
    private EditText inputField;

    @Override
    @LayoutRes
    protected final int getLayoutId() {
        return R.layout.contact_us;
    }

    @Override
    public final int getMenuMode(boolean tabletLayout) {
        return 1;
    }

    /**
     * The Zendesk helper is initialized here, before the user can reach any submitFeedback call in
     * sendFeedback.
     */
    @Override
    public final void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ZendeskFeedback.initialize();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Dismisses the dialog and drops the reference with the view so a later
        // showProgressDialog() builds a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected final void setupTabletContent() {
        bindViews();
    }

    @Override
    protected final void setupPhoneContent() {
        bindViews();
    }

    /**
     * Used by both the phone and tablet layouts. Either view may be missing from the layout, hence
     * the null checks. The button starts disabled and the watcher re-evaluates it after every
     * edit: typing "a" enables it, and deleting back to empty disables it again.
     */
    private void bindViews() {
        submitButton = (Button) rootView.findViewById(R.id.contactUsSubmit);
        if (submitButton != null) {
            submitButton.setEnabled(false);
            submitButton.setOnClickListener(this);
        }

        descriptionField = (EditText) rootView.findViewById(R.id.contactUsDescription);
        if (descriptionField != null) {
            descriptionField.setOnFocusChangeListener(this);
            descriptionField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(@NonNull Editable editable) {
                    if (submitButton != null) {
                        submitButton.setEnabled(editable.length() > 0);
                    }
                }
            });
        }
    }

    /**
     * The address argument is only checked for guests. With an auth token, the stored member's
     * e-mail and name are used and emailAddress is ignored.
     */
    private void sendFeedback(@NonNull final String message, @Nullable String emailAddress) {
        if (!AccountSession.hasAuthToken() && !ContentHelper.isValidEmail(emailAddress)) {
            // Not logged in and no valid e-mail yet: ask for one first.
            if (isActivityActive()) {
                final String analyticsScreen = "Feedback";
                final String analyticsDesign = "email_a_suggestion";
                ThemedDialogBuilder builder = ThemedDialogBuilder.create(activity, analyticsScreen, analyticsDesign);
                builder.description = activity.getResources().getString(R.string.contact_us_popup_desc);
                // With this fragment as customizer, customize(Dialog) makes the dialog's e-mail
                // input visible and sets it up.
                builder.customizer = this;
                builder.horizontalButtons = true;
                ThemedDialogBuilder buttonBuilder = builder
                        .addPrimaryButton(android.R.string.cancel, "cancel")
                        .addSecondaryButton("OK");
                buttonBuilder.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(int button) {
                        // The typed address goes back through the same validity check, so an
                        // invalid entry brings up the prompt again.
                        if (button == 1) {
                            sendFeedback(message, inputField.getText().toString());
                        }
                        return true;
                    }
                };
                buttonBuilder.show((LifecycleActivity) activity);
            }
        } else {
            // When searchEnabled, the user's subscription status is sent as a custom field.
            final List<CustomField> customFields;
            if (AppFeatures.instance.searchEnabled) {
                // The value is "1" only for a logged-in subscriber. A guest or a logged-in
                // non-subscriber sends "0".
                final long FIELD_ID_SUBSCRIPTION_STATUS = 27496358L;

                //  DO NOT localize subscription status value.
                final String subscriptionStatus = AccountSession.hasAuthToken() ?
                        (AccountSession.isSubscriber() ? "1" : "0")
                        : "0";

                customFields = Collections.singletonList(new CustomField(FIELD_ID_SUBSCRIPTION_STATUS, subscriptionStatus));
            } else {
                customFields = null;
            }

            String subject = activity.getString(R.string.contact_us_subject);
            final AnonymousIdentity.Builder identityBuilder = new AnonymousIdentity.Builder();
            // Logged-in users are identified by the stored member's e-mail and username. Guests
            // reach this branch only with an address that passed isValidEmail.
            if (AccountSession.hasAuthToken()) {
                Member member = AppPreferences.getUser();
                identityBuilder
                        .withEmailIdentifier(member.email)
                        .withNameIdentifier(member.username);
            } else {
                identityBuilder.withEmailIdentifier(emailAddress);
            }
            // Both dismiss the progress dialog and hide the keyboard. Success thanks the user and
            // leaves the screen; error reports the failure and stays so the user can retry.
            final ZendeskCallback callback = new ZendeskCallback() {
                @Override
                public void onSuccess(Object result) {
                    Logger.info(fragmentClass, "Feedback submitted");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ContentHelper.hideKeyboard(BaseApplication.getInstance(), getView());


                    ContentHelper.showToast((CharSequence) "Thanks for your feedback", Toast.LENGTH_LONG);
                    // The back navigation is posted with runOnUiThread, so it runs on the UI
                    // thread whatever thread delivers the callback. It is skipped when the
                    // activity is no longer active.
                    if (isActivityActive()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.onBackPressed();
                            }
                        });
                    }
                }

                @Override
                public void onError(@NonNull ErrorResponse error) {
                    Logger.error(fragmentClass, "Feedback submission failed: " + error.getReason());
                    // The reference is cleared so that a retry's showProgressDialog creates a
                    // fresh dialog instead of reusing this dismissed one.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ContentHelper.hideKeyboard(BaseApplication.getInstance(), getView());


                    ContentHelper.showToast((CharSequence) "Your feedback could not be sent. Please try again.", Toast.LENGTH_LONG);
                }
            };

            // The dialog is shown before the request starts so the callbacks have a dialog to
            // dismiss.
            showProgressDialog();
            ZendeskFeedback.submitFeedback(identityBuilder.build(), subject, message, customFields, callback);
        }
    }

    private void showProgressDialog() {
        Context context = activity;
        // Nothing is shown while a dialog is already held or the fragment has no activity. The
        // dialog is indeterminate, is not cancelable, and registers this fragment as its cancel
        // listener.
        if (progressDialog == null && context != null) {
            final Resources resources = context.getResources();
            progressDialog = ProgressDialog.show(context,
                    resources.getString(R.string.login_wait),
                    resources.getString(R.string.contact_us_progress_message),
                    true, false, this);
            // Together with the non-cancelable flag, this keeps the dialog up until a callback or
            // onDestroyView dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public final void customize(@NonNull Dialog dialog) {
        // The input is hidden by default. It is made visible and switched to an e-mail input type
        // with an e-mail hint. The description text is centered.
        inputField = (EditText) dialog.findViewById(R.id.input);
        if (inputField != null) {
            inputField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputField.setHint(R.string.forgot_password_email_input);
            inputField.setVisibility(View.VISIBLE);
        }
        ((TextView) dialog.findViewById(R.id.description)).setGravity(Gravity.CENTER);
    }

    /**
     * Only the reference is dropped here, so the next showProgressDialog call builds a new dialog.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        progressDialog = null;
    }

    /**
     * A null address is passed, so a guest always sees the e-mail prompt before anything is sent.
     */
    @Override
    public final void onClick(View view) {
        if (view == submitButton) {
            sendFeedback(descriptionField.getText().toString(), null);
        }
    }

    /**
     * When the description gains focus and the activity is alive, the window is set to resize for
     * the soft keyboard.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (ContentHelper.isActivityAlive(activity)) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }
}
