/*
 * Runs a modal account dialog that swaps four pages (login, forgot password, sign-up and a legal
 * document) inside one frame. It sends credentials, registrations, password resets and Facebook
 * logins to network handlers. The static show path builds the window and starts on the login page.
 * Each page switch inflates the target page if it is absent, sets pageState, and cross-fades; when
 * the fade-in ends, every page that does not match pageState is removed. Field references such as
 * passwordField and emailField are shared between pages and rebound whenever a page is inflated.
 * Network callbacks set loginResult and loginToken, and onDismiss reports them to the
 * LoginListener before it releases the activity and unregisters from lifecycle callbacks.
 */
package com.sellalia.common.catalog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener2;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.catalog.network.api.LoginHandler;
import com.sellalia.common.catalog.network.api.ResetPasswordRequest;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.catalog.view.DocumentHtmlViewer;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.view.DatePickerFragment;
import com.sellalia.common.view.GlobalKeyDispatchDialog;
import com.sellalia.common.view.image.AnimationImageView;
import com.facebook.login.LoginManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One instance serves as the click, key, editor, animation, date, dialog, lifecycle and network
 * listener, so every registration in this class passes this.
 */
public class LoginDialog implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener,
    DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, View.OnClickListener, View.OnKeyListener,
    Animation.AnimationListener, TextView.OnEditorActionListener, ActivityLifecycleListener2,
    FacebookSession.FacebookListener, LoginHandler.LoginListener, ResetPasswordRequest.ResetPasswordListener {

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    protected final Class<?> tag = getClass();

    /**
     * onDismiss calls one of these two methods per dismissal, chosen by loginResult.
     */
    public interface LoginListener {
        /**
         * Login dialog was completed with the user logged in.
         * 登录对话框完成，用户已登录。
         *
         * @param token Auth token. 授权令牌。
         */
        public void onLoggedIn(final String token);

        /**
         * Login dialog is being dismissed or canceled. Did not log in.
         * 登录对话框被忽略或取消。未登录。
         *
         * @param notifyDeferredActions true if no login result was reported, false if the login failed.
         */
        public void onDismissed(final boolean notifyDeferredActions);
    }

    protected LoginListener listener = null;

    /**
     * Set to null in onDismiss, so callbacks that arrive after dismissal must check it, as the
     * isActivityAlive guards do.
     */
    protected MainActivity activity;

    protected final Context appContext;

    protected String title;

    /**
     * Null before show builds it and again after onDismiss; setHeaderTitle and dismiss both check
     * for that.
     */
    protected GlobalKeyDispatchDialog keyDialog;

    /**
     * Every page view is added to this container when shown and removed from it when hidden.
     */
    protected ViewGroup pageFrame;

    protected LayoutInflater inflater;
    
    protected View loginPage;

    protected View signUpPage;

    /**
     * Holds one of the page constants below. Each show method sets it only when it inflates a
     * page, so it names the page most recently created, and onAnimationEnd removes every page that
     * differs from it.
     */
    protected int pageState;

    /**
     * True from the start of a page switch until onAnimationEnd; onClick and onEditorAction ignore
     * input while it is set.
     */
    protected boolean pageAnimating;

    /**
     * Records whether sign-up was entered from the login page or from the forgot page, so Back
     * returns to the same page; it is saved in the bundle for restore.
     */
    private boolean signUpFromLoginPage;

    private EditText loginUsernameField;

    protected EditText signUpUsernameField;

    /**
     * Bound to the forgot page's email box or the sign-up email box, whichever page was inflated
     * last.
     */
    protected EditText emailField;

    /**
     * Bound to the login password or the sign-up password, whichever page was inflated last.
     */
    protected EditText passwordField;

    private View forgotPasswordPage;

    private View legalPage;

    private DocumentHtmlViewer htmlViewer;

    /**
     * Copies of the sign-up fields taken when the legal page opens; they are written back on
     * return and saved in instance state.
     */
    private String savedUsername;
    private String savedEmail;
    private String savedPassword;
    
    /**
     * Non-null while a login or registration request is pending, which stops showProgress and
     * onLoginSuccess from starting a second one; onCancel and onError set it back to null.
     */
    protected ProgressDialog loginProgressDialog;

    private View passwordToggle;
    /**
     * Reset to false each time a page with a visibility toggle is inflated, matching the masked
     * input type that new page starts with.
     */
    private boolean passwordVisible;

    /**
     * Created on the first reset request and reused after that; it reports back through onResult.
     */
    private ResetPasswordRequest resetPasswordHandler;
    private ProgressDialog resetProgressDialog;

    /**
     * Set to 1 January 2000 when a sign-up page with a birthday field is inflated
     * (GregorianCalendar months start at 0), then updated by onDateSet.
     */
    private GregorianCalendar birthday;
    private TextView birthdayField;

    /**
     * Each constant carries the label string given in its constructor.
     */
    public enum LoginSource {
        NAV("nav"),
        POLL("Poll"),
        VIDEO_CDP("video-cdp"),
        AUDIO_CDP("audio-cdp"),
        OVERFLOW("overflow"),
        SETTING("setting");

        public final String label;

        private LoginSource(@NonNull final String label) {
            this.label = label;
        }
    }

    protected LoginSource loginSource;

    private String loginToken;
    /**
     * Three states: null means no result yet, TRUE means logged in with loginToken, and FALSE
     * means the last attempt failed.
     */
    private Boolean loginResult;
    /**
     * The host this dialog registered with in show; onDismiss unregisters from it and sets this
     * field to null.
     */
    protected LifecycleActivity lifecycleListener;


    /**
     * Only stores the activity and the application context. The window and pages are built later
     * by show.
     */
    public LoginDialog(@NonNull final MainActivity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    /**
     * onSaveInstanceState always writes the title key, so a non-null title marks a dialog that was
     * open. It is reshown without animation or tracking, and then its page and fields are rebuilt
     * from the bundle.
     */
    public static void restoreFromBundle(@NonNull final Bundle savedInstanceState, @NonNull final MainActivity activity,
            @NonNull final LifecycleActivity lifecycleListener) {

        final String title = savedInstanceState.getString("loginDlgTitle");
        if (title != null) {
            final LoginDialog dialog = show(activity, lifecycleListener, title, false);
            dialog.onRestoreInstanceState(activity, null, savedInstanceState);
        }
    }

    /**
     * Uses the activity itself as the lifecycle host, with the default title and the animated
     * entrance.
     */
    public static LoginDialog create(@NonNull final MainActivity activity) {
        return show(activity, activity, activity.getString(R.string.login_title), true);
    }

    public static LoginDialog createWithTitle(@NonNull final MainActivity activity, @NonNull final LifecycleActivity lifecycleListener, final String title) {
        return LoginDialog.show(activity, lifecycleListener, title, true);
    }

    /**
     * Gets the instance from the activity's factory and registers it for lifecycle events before
     * building the window. The content view must be set before any findViewById, and keyDialog
     * before setHeaderTitle. With anim true the window uses BottomDrawerAnimation and a show event
     * is tracked; on restore anim is false, which gives InstantAnimation and no event.
     */
    private static LoginDialog show(@NonNull final MainActivity activity,
            @NonNull final LifecycleActivity lifecycleListener, final String title, final boolean anim) {

        final LoginDialog dialog = activity.createLoginDialog(activity);
        lifecycleListener.addLifecycleListener(dialog);

        if (anim) {
            Tracker.trackLabeledAction("Account", "login_dialog", "show");
        }

        dialog.title = title;
        dialog.keyDialog = new GlobalKeyDispatchDialog(dialog.activity, R.style.Theme_Notification);
        final Window window = dialog.keyDialog.getWindow();

        // Clearing the window background leaves drawing to the dialog layout.
        window.setBackgroundDrawable(null);
        window.setWindowAnimations(anim ? R.style.BottomDrawerAnimation : R.style.InstantAnimation);

        dialog.keyDialog.setContentView(R.layout.login_dialog);
        dialog.keyDialog.setTitle(title);
        dialog.keyDialog.setOnKeyListener(dialog);

        dialog.setHeaderTitle(title);

        dialog.keyDialog.findViewById(R.id.cancel_login_button).setOnClickListener(dialog);

        dialog.pageFrame = (ViewGroup) dialog.keyDialog.findViewById(R.id.page_frame);
        dialog.inflater = LayoutInflater.from(dialog.activity);
        // Builds the login page synchronously as the first page; pageState becomes LOGIN_PAGE.
        dialog.switchPage(false, false);
        // Gives initial focus to the frame rather than to a text field.
        dialog.pageFrame.setFocusableInTouchMode(true);
        dialog.pageFrame.requestFocus();

        dialog.keyDialog.setOnDismissListener(dialog);
        dialog.keyDialog.show();

        // Enabled while the dialog is open and disabled again in onDismiss.
        dialog.activity.setDrawerFragmentEnabled(true);

        dialog.lifecycleListener = lifecycleListener;
        return dialog;
    }

    /**
     * Does nothing if the dialog is already gone. A successful dismissal triggers onDismiss, which
     * reports the result.
     */
    public final void dismiss() {
        if (keyDialog != null) {
            try {
                this.keyDialog.dismiss();
            }
            catch (final IllegalArgumentException exception) {
                // Dialog is no longer attached to a window
            }
        }
    }

    public final void setListener(final LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(Activity activity, Fragment fragment) { }

    @Override
    public void onResume(Activity activity, Fragment fragment) { }

    @Override
    public void onRestart(Activity activity, Fragment fragment) { }

    @Override
    public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) { }

    @Override
    public void onPause(Activity activity, Fragment fragment) { }

    /**
     * Clears the exit transition only when the activity is still alive.
     */
    @Override
    public void onStop(@NonNull final Activity activity, Fragment fragment) {
        if (ContentHelper.isActivityAlive(activity)) {
            // Clear exit animation
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Dismissing, rather than cancelling, still runs onDismiss, so the listener is notified and
     * lifecycle registration is removed when the activity is destroyed.
     */
    @Override
    public void onDestroy(Activity activity, Fragment fragment) {
        if (keyDialog != null) {
            keyDialog.dismiss(); // Use dismiss not cancel 使用忽略不取消
        }
    }

    @Override
    public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) { }

    /**
     * Passes the given object through unchanged; the dialog retains nothing itself.
     */
    @Override
    public Object onRetainNonConfigurationInstance(Activity activity, Object nonConfigurationInstance) {
        return nonConfigurationInstance;
    }

    /**
     * Maps loginResult to a single listener call: null gives onDismissed(true), FALSE gives
     * onDismissed(false), and TRUE gives onLoggedIn with the stored token.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.info(tag, "Closing login dialog");
        
        if (listener != null) {
            if (loginResult == null) {
                listener.onDismissed(true);
            }
            else if (!loginResult.booleanValue()) {
                listener.onDismissed(false);
            }
            else {
                listener.onLoggedIn(loginToken);
            }
        }

        // Cleanup comes after the listener call so that the listener still sees a live dialog
        // state; the drawer flag is reset before activity becomes null.
        keyDialog = null;

        activity.setDrawerFragmentEnabled(false);
        activity = null;

        if (lifecycleListener != null) {
            lifecycleListener.removeLifecycleListener(this);
            lifecycleListener = null;
        }
    }

    /**
     * 登录处理。
     */
    private void submitLogin() {
        // Runs only while the login page and its fields exist; otherwise the submit does nothing.
        if (loginPage == null || loginUsernameField == null || passwordField == null) {
            return;
        }

        final Editable username = loginUsernameField.getText();
        final Editable password = passwordField.getText();

        // The emptiness checks use the untrimmed text, so a whitespace-only entry passes and is
        // sent as an empty string after trim.
        if (TextUtils.isEmpty(username)) {
            ContentHelper.showToastResource(R.string.login_empty_username_prompt, Toast.LENGTH_LONG);
        }
        else if (TextUtils.isEmpty(password)) {
            ContentHelper.showToastResource(R.string.login_empty_password_prompt, Toast.LENGTH_LONG);
        }
        else {

            final String name = username.toString().trim();
            final String pass = password.toString().trim();
            final String deviceIdLogin = ContentHelper.getDeviceId((Context) activity);
            // The progress dialog is shown before the request so it is up when the result arrives
            // through onSuccessWithToken or onError with Source.DEFY.
            showProgress(R.string.login_in_progress);
            Tracker.trackLabeledAction("Account", "login_start", "Defy");

            new LoginHandler(this).loginWithCredentials(deviceIdLogin, name, pass, LoginHandler.Source.DEFY);
        }
    }

    /**
     * 密码恢复
     */
    private void submitForgotPassword() {
        // A valid email opens a progress dialog whose message is the resource text followed by the
        // raw email, then hands that dialog to resetPassword, which dismisses it in
        // showResetResult.
        final int badEmailResourceId = R.string.register_invalid_email;
        final int dialogMessageResourceId = R.string.forgot_password_dialog_message;

        Editable smail = null;
        if (emailField != null) {
            smail = emailField.getText();
        }

        if (!ContentHelper.isValidEmail(smail.toString())) {
            ContentHelper.showToastResource(badEmailResourceId, Toast.LENGTH_LONG);
        } else {
            final String message = activity.getString(dialogMessageResourceId) + smail;
            ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(
                    R.string.forgot_password_dialog_title), message);
            Tracker.trackLabeledAction("Account", "login_reset", "click");
            resetPassword(smail.toString(), progressDialog);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: username, email, birthday chosen,
     * minimum age, password. The birthday checks apply only when the sign-up layout has a birthday
     * field. The age limit comes from the minimum_register_age resource.
     */
    private void submitRegister() {
        final Resources resources = BaseApplication.getAppResources();
        final int minimumRegisterAge = resources.getInteger(R.integer.minimum_register_age);

        final String username = signUpUsernameField.getText().toString().trim();
        final String email    = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();

        if (TextUtils.isEmpty(username)) {
            ContentHelper.showToastResource(R.string.register_invalid_username, Toast.LENGTH_LONG);
        }
        else if (!ContentHelper.isValidEmail(email)) {
            ContentHelper.showToastResource(R.string.register_invalid_email, Toast.LENGTH_LONG);
            ContentHelper.highlightErrorText(emailField);
        }
        else if (birthdayField != null && TextUtils.isEmpty(birthdayField.getText())) {
            // This does not check if the duration between the current and selected dates is valid
            ContentHelper.showToastResource(R.string.register_invalid_birthday, Toast.LENGTH_LONG);
        }
        else if (birthdayField != null && !ContentHelper.isOlderThanYears(birthday,  minimumRegisterAge)) {
            final String siteName = resources.getString(R.string.page_builder_site_name);
            final String text = resources.getString(R.string.register_age_restriction, minimumRegisterAge,
                    siteName);
            ContentHelper.showToast(text, Toast.LENGTH_LONG);
            ContentHelper.highlightErrorText(birthdayField);
        }
        else if (TextUtils.isEmpty(password)) {
            ContentHelper.showToastResource(R.string.register_invalid_password, Toast.LENGTH_LONG);
        }
        else {
            showProgress(R.string.register_in_progress);

            // The password is checked for emptiness untrimmed but sent trimmed; username and email
            // were trimmed before validation.
            final String trimmedPassword = password.trim();
            Tracker.trackLabeledAction("Account", "login_register_start", "Defy");
            new LoginHandler(this).register(ContentHelper.getDeviceId((Context) activity), username, email, birthday, trimmedPassword);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so the display adds 1: year 1995, month 4 and day 9 become
        // the text 5/9/1995.
        birthday.set(year, monthOfYear, dayOfMonth);
        birthdayField.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);

        // Moves focus to the password box, the next field after the date.
        passwordField.requestFocus();
    }

    /**
     * The progress dialog is kept so onResult can dismiss it; the request handler is created once
     * and reused.
     */
    public void resetPassword(@NonNull final String email, ProgressDialog dialog) {
        if (resetPasswordHandler == null) {
            resetPasswordHandler = new ResetPasswordRequest(this);
        }

        resetProgressDialog = dialog;
        resetPasswordHandler.requestPasswordReset(email);
    }

    @Override
    public final void onResult(final boolean success, final String message) {
        if (!success) {
            Logger.warn(tag, "Reset password failed: " + message);
        }

        showResetResult(success, resetProgressDialog);
    }

    /**
     * The work runs on the UI thread, and exceptions are swallowed both there and around the post.
     * On success the dialog returns to the login page with animation; on failure it stays on the
     * forgot page.
     */
    protected final void showResetResult(final boolean success, @NonNull final ProgressDialog progressDialog) {
        try {
            if (ContentHelper.isActivityAlive(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (success) {
                                final ThemedDialogBuilder dialogBuilder = ThemedDialogBuilder.create(activity,
                                        "Account", "reset_password_success");
                                dialogBuilder.setTitle(R.string.success)
                                        .setDescription(R.string.reset_password_success_message)
                                        .addSecondaryButton(android.R.string.ok, "ok").show();

                                switchPage(false, true);
                            } else {
                                final ThemedDialogBuilder dialogBuilder = ThemedDialogBuilder.create(activity,
                                        "Account", "reset_password_failed");
                                dialogBuilder.setTitle(R.string.failed)
                                        .setDescription(R.string.reset_password_failed_message)
                                        .addSecondaryButton(android.R.string.ok, "ok").show();
                            }
                        }
                        catch (final Exception exception) {
                        }
                    }
                });
            }
        }
        catch (final Exception exception) { }
    }
    
    /** Set progress dialog to wait for login completion 设置进度对话框以等待登录完成 */
    private void showProgress(final @StringRes int stringId) {
        // Does nothing if a progress dialog already exists or if the activity is already null
        // after dismissal. The dialog is indeterminate and not cancelable, and its cancel listener
        // is this dialog.
        final Context context = activity;
        if (loginProgressDialog == null && context != null) {
            final Resources resources = context.getResources();
            loginProgressDialog = ProgressDialog.show(context,
                    resources.getString(R.string.login_wait),
                    resources.getString(stringId), true, false, LoginDialog.this);
            loginProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /** User closed the login progress dialog 用户关闭了登录进度对话框 */
    @Override
    public void onCancel(final DialogInterface dialog) {
        // Clearing the reference lets the next showProgress create a new dialog.
        loginProgressDialog = null;
    }

    /** Login succeeded with a session token */
    @Override
    public final void onSuccessWithToken(@NonNull final LoginHandler.Source source, final String serverSessionKey) {
        // The result is recorded before the runnable is posted. If the dialog closes before the
        // runnable runs, onDismiss still reports onLoggedIn.
        if (Logger.debug) {
            Logger.debug(tag, "onLoginSuccess(" + source + ")");
        }

        // An empty token is handled as a failure with code -33. For registration, onError then
        // shows the generic failure text instead of the caption.
        if (!TextUtils.isEmpty(serverSessionKey)) {
            loginResult = Boolean.TRUE;
            loginToken = serverSessionKey;

            // The posted runnable shows a toast, closes the progress dialog, tracks the event,
            // broadcasts the login change, sends a stats pixel, and finally dismisses the dialog,
            // which leads onDismiss to call onLoggedIn.
            ContentHelper.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        ContentHelper.showToastResource(source == LoginHandler.Source.REGISTER ?
                        		R.string.register_success : R.string.login_success, 
                        		Toast.LENGTH_LONG);

                        if (loginProgressDialog != null) {
                            try {
                                loginProgressDialog.dismiss();
                            }
                            catch (final IllegalArgumentException exception) {
                                // Dialog is no longer attached to a window
                            }
                        }

                    }

                    // The source label distinguishes login, registration and Facebook successes in
                    // tracking.
                    Tracker.trackLabeledAction("Account", "login_success", source.label);
                    AccountSession.notifyLoginChanged(true);

                    final Resources resources = BaseApplication.getAppResources();
                    new StatsPixel.Builder().setIncludeViewport().setSiteId(PageBuilder.getSiteId())
                            .setEventName(resources.getString(R.string.stats_pixel_login_event))
                            .setLoginRequired().setPixelType(StatsPixel.PixelType.LOGIN).send();

                    if (!AccountSession.hasAuthToken()) {
                        ContentHelper.isActivityAlive(activity);
                    }

                    dismiss();
                }
            });
        }
        else {
            onError(source, "Auth token missing", -33);
        }
    }

    /**
     * Empty: only onSuccessWithToken changes the login state.
     */
    @Override
    public final void onSuccess(@NonNull final LoginHandler.Source source) {
    }

    /**
     * Picks one of three outcomes. Code 1502 with a live activity shows the email-verification
     * dialog. A Facebook source shows a prompt that offers sign-up. Anything else shows a toast.
     */
    @Override
    public final void onError(final LoginHandler.Source source, final String caption, final int errorCode) {
        Logger.warn(tag, "Login failed: " + caption);

        // Makes onDismiss report onDismissed(false) unless a later success sets TRUE.
        loginResult = Boolean.FALSE;

        synchronized (LoginDialog.this) {
            // Runs for every failure, including non-Facebook sources.
            FacebookSession.logOut();
            if (loginProgressDialog != null) {
                try {
                    loginProgressDialog.dismiss();
                }
                catch (final IllegalArgumentException exception) {
                    // Dialog is no longer attached to a window
                }
            }

            loginProgressDialog = null;

            if (ContentHelper.isActivityAlive(activity) && errorCode == 1502) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (ContentHelper.isActivityAlive(activity)) {
                            final ThemedDialogBuilder dialogBuilder = ThemedDialogBuilder.create(activity,
                                    "Account", "login_email_unverified");
                            dialogBuilder.setTitle(R.string.login_verify_email_title)
                                    .setDescription(R.string.login_verify_email_message)
                                    .addSecondaryButton(android.R.string.ok, "ok").show();
                        }
                    }
                });
            }
            else if (ContentHelper.isActivityAlive(activity) && LoginHandler.Source.FACEBOOK == source) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (ContentHelper.isActivityAlive(activity)) {
                            final ThemedDialogBuilder dialogBuilder = ThemedDialogBuilder.create(activity,
                                    "Account", "login_facebook_fail")
                                    .setTitle(R.string.login_facebook_fail_prompt_title)
                                    .setDescription(R.string.login_facebook_fail_prompt);
                            dialogBuilder.horizontalButtons = true;
                            final ThemedDialogBuilder buttonsBuilder = dialogBuilder
                                    .addPrimaryButton(android.R.string.cancel, "cancel")
                                    .addSecondaryButton(R.string.login_facebook_fail_yes_button, "sign_up");

                            buttonsBuilder.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
                                @Override
                                public boolean onButtonClick(int which) {
                                    if (which == 1) {
                                        // Switches to the sign-up page with animation from
                                        // whichever page is current.
                                        reopenSignUp();
                                    }

                                    return true;
                                }
                            };

                            buttonsBuilder.show();
                        }
                    }
                });
            }
            else {
                CharSequence message;

                // Only registration errors with a server caption show that caption. A login
                // failure with any caption shows the generic login_fail text, and so does a
                // registration with code -33.
                if (source == LoginHandler.Source.REGISTER && errorCode != -33) {
                    message = caption;
                }
                else {
                    message = BaseApplication.getAppResources().getString(R.string.login_fail);
                }

                ContentHelper.showToast(message, Toast.LENGTH_LONG);
            }
        }
    }

    /** Create and show login dialog showing the sign up page. 创建并显示登录对话框，显示注册页面。*/
    public static LoginDialog createAndShow(@NonNull final MainActivity activity) {
        // The dialog opens on the login page and immediately animates to sign-up;
        // signUpFromLoginPage becomes true because pageState is LOGIN_PAGE at that point.
        final LoginDialog dialog = create(activity);
        dialog.switchToSignUp(true, true);
        return dialog;
    }

    /**
     * Used by the Facebook failure prompt's sign-up button.
     */
    protected final void reopenSignUp() {
        switchToSignUp(true, true);
    }

    /** Button onClick handler 按钮onClick处理程序*/
    @Override
    public void onClick(@NonNull final View clickedView) {

        // All clicks are ignored during a page fade, so a double tap cannot start a second
        // transition.
        if (!pageAnimating) {
            final int id = clickedView.getId();

            if (id == R.id.facebook_frame) {
                Tracker.trackLabeledAction("Account", "login_start", "Facebook");

                final FacebookSession session = FacebookSession.getInstance();
                final MainActivity currentActivity = activity;
                // A weak reference keeps the session from holding the dialog. Results come back
                // through onLoginSuccess and onLoginError.
                session.listenerRef = new WeakReference<>(this);
                LoginManager.getInstance().logInWithReadPermissions(currentActivity, session.permissions);
            }
            else if (id == R.id.login_button) {
                Logger.info(tag, "Submitting login dialog");

                submitLogin();
            }

            else if (id == R.id.cancel_login_button) {
                Tracker.trackLabeledAction("Account", "login_dialog", "cancel");
                Logger.info(tag, "Canceling login dialog");

                dismiss();
            }
            else if (id == R.id.login_forgot_button) {
                Tracker.trackAction("Account", "login_forgot_password");

                switchPage(true, true);
            }
            else if (id == R.id.forgot_password_button) {
                submitForgotPassword();
            }

            else if (id == R.id.login_sign_up_button) {
                Tracker.trackAction("Account", "login_sign_up");

                switchToSignUp(true, true);
            }
            else if (id == R.id.sign_up_register) {
                submitRegister();
            }
            else if (id == R.id.sign_up_birthday) {
                // The picker starts from the current birthday, 1 January 2000 by default, and
                // returns through onDateSet.
                final DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setDate(birthday);
                datePickerFragment.setOnDateSetListener(this);
                datePickerFragment.show(activity.getFragmentManager(), "datePicker");
            }
            else if (id == R.id.login_password_view_toggle
                    || id == R.id.register_password_view_toggle) {

                // The visible-password variation shows the text; the plain password variation
                // masks it. The toggle icon is switched to match.
                passwordVisible = !passwordVisible;

                // The caret end is captured before setInputType; for example, a caret at 5 in a
                // 7-character password is put back at 5.
                final int selection = passwordField.getSelectionEnd();

                if (passwordVisible) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordToggle.setBackgroundResource(R.drawable.ic_visibility_toggle_hide);
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggle.setBackgroundResource(R.drawable.ic_visibility_toggle_show);
                }

                // We have to reapply the selection when we toggle visibility because manually changing the input type
                // resets the selection.
                Selection.setSelection(passwordField.getText(), selection);
            }
            else if (id == R.id.privacy_policy) {
                // Hides the keyboard before the sign-up page gives way to the document view.
                ContentHelper.hideKeyboard(activity, clickedView);
                Tracker.trackLabeledAction("Settings", "legal", SettingsWorker.LegalPage.PRIVACY_POLICY.name());

                switchToLegalPage(true, true, SettingsWorker.LegalPage.PRIVACY_POLICY);
            }
            else if (id == R.id.terms_of_service) {
                ContentHelper.hideKeyboard(activity, clickedView);
                Tracker.trackLabeledAction("Settings", "legal", SettingsWorker.LegalPage.TERMS_OF_USE.name());

                switchToLegalPage(true, true, SettingsWorker.LegalPage.TERMS_OF_USE);
            }
        }
    }

    // Whether field text is copied between pages when switching; subclasses may override.
    public boolean shouldCopyFields() {
        // When false, page switches copy only the login username to and from the sign-up username;
        // when true, the login username is mapped to the email field instead.
        return false;
    }

    /**
     * Animated path: the target page is inflated and added first, which sets pageState. The
     * outgoing page fades out while the incoming page fades in after a delay. The listener is on
     * the fade-in only, so onAnimationEnd runs once and removes the old page. The instant path
     * removes the old page before adding the new one. The order matters: clearPageFields then
     * nulls the outgoing page's fields and the new page rebinds its own.
     */
    protected final void switchPage(final boolean toForgotPage, final boolean anim) {
        if (anim) {
            final Animation anim1 = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            final Animation anim2 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_delayed);
            anim2.setAnimationListener(this);
            pageAnimating = true;

            if (toForgotPage) {
                showForgotPage();

                if (shouldCopyFields()) {
                    final Editable email = loginUsernameField.getText();
                    emailField.setText(email);
                }

                loginPage.startAnimation(anim1);
                forgotPasswordPage.startAnimation(anim2);
            }
            else {
                showLoginPage();

                if (shouldCopyFields()) {
                    final Editable username = emailField.getText();
                    loginUsernameField.setText(username);
                }

                forgotPasswordPage.startAnimation(anim1);
                loginPage.startAnimation(anim2);
            }
        }
        else if (toForgotPage) {
            hideLoginPage();
            showForgotPage();
        }
        else {
            hideForgotPage();
            showLoginPage();
        }
    }

    /**
     * The animated path works out signUpFromLoginPage from pageState before showSignUpPage changes
     * it; for example, entering from the forgot page stores false, and Back returns there. The
     * instant path reuses the stored flag, which onRestoreInstanceState sets before calling.
     */
    private void switchToSignUp(final boolean toSignup, final boolean anim) {
        if (anim) {
            final Animation outAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            final Animation inAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in_delayed);
            inAnim.setAnimationListener(this);
            pageAnimating = true;

            if (toSignup) {
                signUpFromLoginPage = (pageState == LOGIN_PAGE);

                showSignUpPage();

                if (shouldCopyFields()) {
                    final Editable username = loginUsernameField.getText();
                    emailField.setText(username);
                }
                else {
                    final Editable username = loginUsernameField.getText();
                    signUpUsernameField.setText(username);
                }

                if (signUpFromLoginPage) {
                    loginPage.startAnimation(outAnim);
                }
                else {
                    forgotPasswordPage.startAnimation(outAnim);
                }
                signUpPage.startAnimation(inAnim);
            } else {
                if (signUpFromLoginPage) {
                    showLoginPage();
                }
                else {
                    showForgotPage();
                }

                if (shouldCopyFields()) {
                    final Editable email = emailField.getText();
                    loginUsernameField.setText(email);
                }
                else {
                    final Editable username = signUpUsernameField.getText();
                    loginUsernameField.setText(username);
                }

                signUpPage.startAnimation(outAnim);

                if (signUpFromLoginPage) {
                    loginPage.startAnimation(inAnim);
                }
                else {
                    forgotPasswordPage.startAnimation(inAnim);
                }
            }
        }
        else if (toSignup) {
            if (signUpFromLoginPage) {
                hideLoginPage();
            }
            else {
                hideForgotPage();
            }

            showSignUpPage();
        }
        else {
            hideSignUpPage();

            if (signUpFromLoginPage) {
                showLoginPage();
            }
            else {
                showForgotPage();
            }
        }
    }

    /** Animation listener 动画监听器*/
    @Override
    public void onAnimationStart(Animation animation) {
        // Makes the page named by pageState visible when the fade-in starts.
        if (pageState == FORGOT_PAGE) {
            forgotPasswordPage.setVisibility(View.VISIBLE);
        }
        else if (pageState == SIGN_UP_PAGE) {
            signUpPage.setVisibility(View.VISIBLE);
        }
        else if (pageState == LEGAL_PAGE) {
            legalPage.setVisibility(View.VISIBLE);
        }
        else {
            loginPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every page other than the current one, then re-enables input. Each hide runs
     * clearPageFields against the new pageState. For example, after a switch from login to forgot,
     * hiding the login page clears the sign-up username, the birthday and the password references.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (loginPage != null && pageState != LOGIN_PAGE) {
            hideLoginPage();
        }

        if (forgotPasswordPage != null && pageState != FORGOT_PAGE) {
            hideForgotPage();
        }

        if (signUpPage != null && pageState != SIGN_UP_PAGE) {
            hideSignUpPage();
        }

        if (legalPage != null && pageState != LEGAL_PAGE) {
            hideLegalPage();
        }

        pageAnimating = false;
    }

    /** Animation listener 动画监听器*/
    @Override
    public void onAnimationRepeat(Animation animation) { }

    /**
     * Stored in pageState and saved under loginDlgState, so restore depends on these values
     * staying the same.
     */
    private static final int LOGIN_PAGE = 0;
    private static final int FORGOT_PAGE = 1;
    private static final int SIGN_UP_PAGE = 2;
    private static final int LEGAL_PAGE = 3;

    /**
     * Inflates only when absent, so calling it while the page exists changes nothing, including
     * pageState. The sign-up button is optional in the layout, while the login and forgot buttons
     * are used without a null check.
     */
    private void showLoginPage() {
        if (loginPage == null) {
            loginPage = inflater.inflate(R.layout.login_page, pageFrame, false);
            loginPage.findViewById(R.id.facebook_frame).setOnClickListener(this);

            loginUsernameField = (EditText) loginPage.findViewById(R.id.login_account_name);
            passwordField = (EditText) loginPage.findViewById(R.id.login_password);
            
            final View signUpButton = loginPage.findViewById(R.id.login_sign_up_button);
            if (signUpButton != null) {
                signUpButton.setOnClickListener(this);
            }
            loginPage.findViewById(R.id.login_button).setOnClickListener(this);
            loginPage.findViewById(R.id.login_forgot_button).setOnClickListener(this);
            
            passwordToggle = loginPage.findViewById(R.id.login_password_view_toggle);
            if (passwordToggle != null) {
                passwordVisible = false;
                passwordToggle.setOnClickListener(this);
            }

			// Show the password in the same font as the email address 使用与电子邮件地址相同的字体显示密码
            passwordField.setTypeface(Typeface.DEFAULT);
            
            // Both listeners send the IME action and hardware Enter to onEditorAction.
            passwordField.setOnEditorActionListener(this);
            passwordField.setOnKeyListener(this);
            
            pageFrame.addView(loginPage);
            setHeaderTitle(activity.getString(R.string.login_title));
            
            pageState = LOGIN_PAGE;
        }
    }

    /**
     * clearPageFields acts on the current pageState, not on the page being hidden.
     */
    private void hideLoginPage() {
        pageFrame.removeView(loginPage);
        loginPage = null;
        clearPageFields();
    }

    /**
     * Rebinds emailField to this page's email box; submit is reached by the button or by Enter in
     * the email box.
     */
    private void showForgotPage() {
        if (forgotPasswordPage == null) {
            forgotPasswordPage = inflater.inflate(R.layout.forgot_password_page, pageFrame, false);
            emailField = (EditText) forgotPasswordPage.findViewById(R.id.forgot_password_email);
            forgotPasswordPage.findViewById(R.id.forgot_password_button).setOnClickListener(this);

            final View signUpButton = forgotPasswordPage.findViewById(R.id.login_sign_up_button);
            if (signUpButton != null) {
                signUpButton.setOnClickListener(this);
            }

			emailField.setOnEditorActionListener(this);
			emailField.setOnKeyListener(this);

            pageFrame.addView(forgotPasswordPage);

            setHeaderTitle(activity.getString(R.string.forgot_password_prompt_title));
            pageState = FORGOT_PAGE;
        }
    }

    /**
     * Like the other hide methods, it removes the view and then clears fields according to
     * pageState.
     */
    private void hideForgotPage() {
        pageFrame.removeView(forgotPasswordPage);
        forgotPasswordPage = null;
        clearPageFields();
    }

    /**
     * Rebinds the shared username, email and password references to the sign-up versions. The
     * birthday field is optional; when it is present it gets a fresh default date and is made
     * focusable so that it takes clicks like a field.
     */
    private void showSignUpPage() {
        if (signUpPage == null) {
            signUpPage = inflater.inflate(R.layout.sign_up_page, pageFrame, false);
            signUpPage.findViewById(R.id.facebook_frame).setOnClickListener(this);
            signUpPage.findViewById(R.id.privacy_policy).setOnClickListener(this);
            signUpPage.findViewById(R.id.terms_of_service).setOnClickListener(this);
            signUpPage.findViewById(R.id.sign_up_register).setOnClickListener(this);

            signUpUsernameField = (EditText) signUpPage.findViewById(R.id.sign_up_username);
            emailField = (EditText) signUpPage.findViewById(R.id.sign_up_email);

            birthdayField = (TextView) signUpPage.findViewById(R.id.sign_up_birthday);
            passwordField = (EditText) signUpPage.findViewById(R.id.sign_up_password);

            passwordToggle = signUpPage.findViewById(R.id.register_password_view_toggle);
            if (passwordToggle != null) {
                passwordVisible = false;
                passwordToggle.setOnClickListener(this);
            }

            if (birthdayField != null) {
				birthday = new GregorianCalendar(2000, 0, 1);
                birthdayField.setOnClickListener(this);
                birthdayField.setFocusable(true);
                birthdayField.setFocusableInTouchMode(true);
            }

            passwordField.setTypeface(Typeface.DEFAULT);

            passwordField.setOnEditorActionListener(this);
            passwordField.setOnKeyListener(this);

            pageFrame.addView(signUpPage);

            setHeaderTitle(activity.getString(R.string.sign_up_title));
            pageState = SIGN_UP_PAGE;
        }
    }

    /**
     * Removing the sign-up view while pageState is SIGN_UP_PAGE or LEGAL_PAGE clears no
     * references.
     */
    private void hideSignUpPage() {
        pageFrame.removeView(signUpPage);
        signUpPage = null;

        clearPageFields();
    }

    /**
     * With pageState LOGIN_PAGE it clears the email and birthday references. With FORGOT_PAGE it
     * clears the sign-up username, birthday and password. Sign-up and legal states clear nothing,
     * and the login username is never cleared here.
     */
    private void clearPageFields() {
        if (pageState == LOGIN_PAGE) {
            emailField = null;
            birthdayField = null;
        }
        else if (pageState == FORGOT_PAGE) {
            signUpUsernameField = null;
            birthdayField = null;
            passwordField = null;
        }
    }

    /**
     * Silently does nothing without a window or a header view; the legal page passes null, which
     * leaves the header empty.
     */
    private void setHeaderTitle(final String title) {
        if (keyDialog != null) {
            final TextView headerLabel = (TextView) keyDialog.findViewById(R.id.dialog_header);
            if (headerLabel != null) {
                headerLabel.setText(title);
            }
        }
    }
    
    /** Handle the Enter key on the text fields 处理文本字段上的输入键*/
    @Override
    public boolean onKey(final View v, final int keyCode, @NonNull final KeyEvent event) {
        // Acts only on key-up of Enter and forwards to onEditorAction, which dispatches by view id
        // and ignores the action code.
        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            return onEditorAction((TextView) v, event.getAction(), event);
        }
        return false;
    }

    /** Key listener overriding the Back button action 重写返回按钮操作的按键监听器*/
    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, @NonNull final KeyEvent event) {
        // On the login page Back is only tracked and returns false, so the dialog's default Back
        // handling goes on. The other pages consume Back and animate to the previous page.
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (pageState == LOGIN_PAGE) {
                    Tracker.trackLabeledAction("Account", "login_dialog", "cancel_back");
                }
                else if (pageState == FORGOT_PAGE) {
                    Tracker.trackLabeledAction("Account", "return_login", "forgot_password");

                    switchPage(false, true);
                    result = true;
                }
                else if (pageState == SIGN_UP_PAGE) {
                    if (signUpFromLoginPage) {
                        Tracker.trackLabeledAction("Account", "return_login", "sign_up");
                    }

                    switchToSignUp(false, true);
                    result = true;
                }
                else if (pageState == LEGAL_PAGE) {
                    switchToLegalPage(false, true, null);
                    result = true;
                }

            }
        }
        return result;
    }

    /** Editor event handler - ENTER key press 编辑器事件处理程序- ENTER 键*/
    @Override
    public boolean onEditorAction(@NonNull final TextView view, final int actionId, final KeyEvent event) {
        // Dispatches by the view's id, so the actionId and event arguments do not affect which
        // form is submitted.
        if (pageAnimating) {
            return true; // Consume the action while pages are animating
        }

        boolean result = true;

        if (view.getId() == R.id.login_password) {
            submitLogin();
        }
        else if (view.getId() == R.id.forgot_password_email) {
            submitForgotPassword();
        }
        else if (view.getId() == R.id.sign_up_password) {
            submitRegister();
        }
        else {
            result = false;
        }
        return result;
    }


    /**
     * The title is always written, because restoreFromBundle checks for it. The legal-page copies
     * are written first, and the current page's live fields then overwrite the same keys. On the
     * legal page only the copies and the open document are saved.
     */
    @Override
    public void onSaveInstanceState(Activity activity, Fragment fragment, @NonNull final Bundle outState) {
        outState.putString("loginDlgTitle", title);
        outState.putInt("loginDlgState", pageState);
        outState.putBoolean("loginDlgSignUpFromLoginPage", signUpFromLoginPage);

        // Save legal document preview fields
        if (!TextUtils.isEmpty(savedUsername)) {
            outState.putString("loginDlgUsername", savedUsername);
        }
        if (!TextUtils.isEmpty(savedEmail)) {
            outState.putString("loginDlgEmail", savedEmail);
        }
        if (!TextUtils.isEmpty(savedPassword)) {
            outState.putString("loginDlgPassword", savedPassword);
        }

        if (htmlViewer != null) {
            outState.putSerializable("loginDlgCurrentDocument", htmlViewer.legalPage);
        }

        if (pageState == FORGOT_PAGE) {
            outState.putString("loginDlgEmail", emailField.getText().toString());
        }
        else if (pageState == SIGN_UP_PAGE) {
            outState.putString("loginDlgUsername", signUpUsernameField.getText().toString());
            outState.putString("loginDlgEmail", emailField.getText().toString());
            if (birthday != null) {
                outState.putSerializable("loginDlgBirthday", birthday);
            }
            outState.putString("loginDlgPassword", passwordField.getText().toString());
        }
        else if (pageState == LOGIN_PAGE) {
            if (loginUsernameField != null) {
                outState.putString("loginDlgUsername", loginUsernameField.getText().toString());
            }
            if (passwordField != null) {
                outState.putString("loginDlgPassword", passwordField.getText().toString());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Fragment fragment, @NonNull final Bundle savedInstanceState) {
        // By now show has built the login page, so each branch switches from it without animation.
        pageState = savedInstanceState.getInt("loginDlgState");
        signUpFromLoginPage = savedInstanceState.getBoolean("loginDlgSignUpFromLoginPage");

        if (pageState == FORGOT_PAGE) {
            switchPage(true, false);
        }
        else if (pageState == SIGN_UP_PAGE) {
            // Switching from the forgot page removes an absent page, so the login page built by
            // show is removed here instead.
            switchToSignUp(true, false);

            if (!signUpFromLoginPage) {
                hideLoginPage();
            }
        }
        else if (pageState == LEGAL_PAGE) {

            savedUsername = savedInstanceState.getString("loginDlgUsername");
            savedEmail = savedInstanceState.getString("loginDlgEmail");
            savedPassword = savedInstanceState.getString("loginDlgPassword");

            // The instant path removes an absent sign-up page and shows the saved document; the
            // login page left from show is then removed.
            switchToLegalPage(true, false, (SettingsWorker.LegalPage) savedInstanceState.getSerializable("loginDlgCurrentDocument"));
            hideLoginPage();
        }

        // Only the views of the rebuilt page are non-null, so each field takes its value from the
        // bundle and the others are skipped.
        if (loginUsernameField != null) {
            loginUsernameField.setText(savedInstanceState.getString("loginDlgUsername"));
        }

        if (signUpUsernameField != null) {
            signUpUsernameField.setText(savedInstanceState.getString("loginDlgUsername"));
        }

        if (passwordField != null) {
            passwordField.setText(savedInstanceState.getString("loginDlgPassword"));
        }

        if (emailField != null) {
            emailField.setText(savedInstanceState.getString("loginDlgEmail"));
        }

        // Restored dates use the format M-d-yyyy, so 9 May 1995 shows as 5-9-1995.
        if (birthdayField != null) {
            birthday = (GregorianCalendar) savedInstanceState.getSerializable("loginDlgBirthday");
            final SimpleDateFormat format = new SimpleDateFormat("M-d-yyyy", Locale.US);
            birthdayField.setText(format.format(birthday.getTime()));
        }

        // The Facebook session holds only a weak reference, so the new instance must attach itself
        // again to receive results.
        FacebookSession.getInstance().listenerRef = new WeakReference<>(this);
    }

    /** Indicate where the user was logging in from 指示用户登录的位置*/
    public final void setLoginSource(final LoginSource source) {
        // Stores where the login was started from.
        this.loginSource = source;
    }

    /**
     * Inflates the document page once, with a transparent WebView background and dialog colors,
     * and starts loading the requested document. The parameter hides the field of the same name,
     * hence the this qualifier.
     */
    private void showLegalPage(@NonNull final SettingsWorker.LegalPage legalPage) {
        if (this.legalPage == null) {
            final ViewGroup parent = pageFrame;
            this.legalPage = inflater.inflate(R.layout.html_page, parent, false);
            final WebView webView = (WebView) this.legalPage.findViewById(R.id.web_view);
            webView.setBackgroundColor(0x00000000);

            final AnimationImageView loadingView = (AnimationImageView) this.legalPage.findViewById(R.id.loading);
            final View errorView = this.legalPage.findViewById(R.id.error_loading);

            htmlViewer = new DocumentHtmlViewer(webView, loadingView, errorView, activity, legalPage);
            htmlViewer.setColors(R.color.login_dialog_text, R.color.login_dialog_background);

            htmlViewer.loadLegalPage(legalPage);

            this.pageFrame.addView(this.legalPage);

            setHeaderTitle(null);

            pageState = LEGAL_PAGE;
        }
    }

    /**
     * The viewer is dropped with the view, so onSaveInstanceState saves no document once the page
     * is gone.
     */
    private void hideLegalPage() {
        pageFrame.removeView(legalPage);
        legalPage = null;
        htmlViewer = null;
    }

    /**
     * Going to the document saves the sign-up text first. Coming back re-inflates sign-up with a
     * default birthday, so the old date and its text are captured beforehand. That works because
     * birthdayField still points at the removed sign-up view: clearPageFields clears nothing while
     * pageState is LEGAL_PAGE. The instant path used on restore does not copy fields; restore
     * fills them from the bundle afterwards.
     */
    private void switchToLegalPage(final boolean toLegalPage, final boolean anim, @NonNull final SettingsWorker.LegalPage legalPage) {
        if (anim) {
            final Animation anim1 = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            final Animation anim2 = AnimationUtils.loadAnimation(activity, R.anim.fade_in_delayed);
            anim2.setAnimationListener(this);
            pageAnimating = true;

            if (toLegalPage) {
                showLegalPage(legalPage);

                savedUsername = signUpUsernameField.getText().toString();
                savedEmail = emailField.getText().toString();
                savedPassword = passwordField.getText().toString();

                signUpPage.startAnimation(anim1);
                this.legalPage.startAnimation(anim2);
            }
            else {
                final GregorianCalendar previousBirthday = birthday;
                final String previousBirthdayText = birthdayField != null ? birthdayField.getText().toString() : null;
                showSignUpPage();
                signUpUsernameField.setText(savedUsername);
                emailField.setText(savedEmail);
                passwordField.setText(savedPassword);
                if (birthdayField != null && previousBirthday != null && previousBirthdayText != null) {
                    birthday = previousBirthday;
                    birthdayField.setText(previousBirthdayText);
                }

                this.legalPage.startAnimation(anim1);
                signUpPage.startAnimation(anim2);
            }
        }
        else if (toLegalPage) {
            hideSignUpPage();
            showLegalPage(legalPage);
        }
        else {
            hideLegalPage();
            showSignUpPage();
        }
    }

    /** Facebook login success */
    @Override
    public final void onLoginSuccess() {
        // Starts a server login with the Facebook access token only when a token exists and no
        // auth token is stored. If either check fails, nothing happens and the dialog stays open.
        final String accessToken = FacebookSession.getInstance().getAccessToken();

        synchronized (this) {

            if (accessToken != null) {
                if (!AccountSession.hasAuthToken()) {

                    // Do not start a second login while a progress dialog is already showing
                    final boolean alreadyActive;
                    // Checked before showProgress, because showProgress creates the dialog; a
                    // repeated callback while a request is pending therefore sends no second
                    // request.
                    if (loginProgressDialog != null) {
                        alreadyActive = true;
                    }
                    else {
                        alreadyActive = false;
                    }

                    showProgress(R.string.login_in_progress);
                    if (!alreadyActive) {
                        Logger.debug(tag, "Login using Facebook ID");
                        String deviceId = ContentHelper.getDeviceId((Context) activity);
                        new LoginHandler(this).loginWithFacebook(deviceId, accessToken);
                    }
                }
            }
        }
    }

    /** Facebook login failed */
    @Override
    public final void onLoginError(final String caption) {
        // Facebook errors arrive as code 403, not 1502, so they reach the Facebook branch of
        // onError.
        onError(LoginHandler.Source.FACEBOOK, caption, 403);
    }

}
