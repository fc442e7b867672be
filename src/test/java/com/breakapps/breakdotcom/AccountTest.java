/*
 * Each test starts the content server and launches the app through Host, drives the login dialog
 * by finding its views by name or label, and checks the auth token in AccountSession, the latest
 * toast, the screen text and what the server recorded. The helpers build on one another: login and
 * reset open the dialog themselves, while register starts from a dialog that openLogin has already
 * opened. The app is ended after every test.
 */
package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.widget.EditText;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.network.feed.AccountSession;

import contentserver.ContentServer;

/** Sign-in, registration, password reset and logout through the app's login dialog. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * Started anew before each test, so its request log and member records belong to that test.
	 */
	private ContentServer server;
	private Host host;

	@Before
	public void start() throws Exception {
		// The server is started before the app is launched, so the app's start-up requests reach
		// it.
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		host = Host.launch();
	}

	private LoginDialog openLogin() {
		// The dialog is created over the main activity, and the host is idled so that it shows
		// before its fields are looked up.
		LoginDialog dialog = LoginDialog.create((MainActivity) host.activity);
		host.idle();
		return dialog;
	}

	private void login(String user, String password) {
		openLogin();
		type("login_account_name", user);
		type("login_password", password);
		// Idling after the tap lets the login response be handled before any test asserts on the
		// session.
		host.tap(host.find("login_button"));
		host.idle();
	}

	private void type(String field, String text) {
		((EditText) host.find(field)).setText(text);
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void signsInAndKeepsTheSession() {
		login("demo", "demo1234");
		assertTrue(AccountSession.hasAuthToken());
		// The request log is both the failure message and the text searched for the login call.
		assertTrue(server.requests().toString(), server.requests().toString().contains("api_login_site_credentials"));
	}

	@Test
	public void facebookLoginSignsInTheLinkedAccount() throws Exception {
		// The scripted steps open the menu's login entry, tap the social login button and hand it
		// a token.
		host.run(Arrays.asList("menu menu_login", "tap Continue with Facebook", "facebook fb-demo-token"));
		assertTrue(AccountSession.hasAuthToken());
		assertTrue(server.requests().toString(), server.requests().toString().contains("api_login_facebook"));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndKeepsNoSession() {
		login("demo", "wrong-password");
		// A refused login is reported by the string resource's toast, and no token is stored.
		assertEquals(host.activity.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(AccountSession.hasAuthToken());
		// the progress dialog is gone, and the page stays usable
		assertFalse(host.text(), host.text().contains(host.activity.getString(R.string.login_in_progress)));
		// Looked up again to show that the dialog is still in place after the failure.
		host.find("login_button");
	}

	@Test
	public void unverifiedAccountShowsItsMessage() {
		// The server holds this account as unverified, so login shows the verify-email message and
		// stores no token.
		login("pending", "pending1");
		String screen = host.text();
		assertTrue(screen, screen.contains(host.activity.getString(R.string.login_verify_email_message)));
		assertFalse(AccountSession.hasAuthToken());
	}

	/**
	 * Fills the sign-up form in the order it is laid out; the birthday comes from the date picker,
	 * here 1 January 1990, before the password is entered.
	 */
	private void register(LoginDialog dialog, String name, String email) {
		host.tap(host.find("login_sign_up_button"));
		host.idle();
		type("sign_up_username", name);
		type("sign_up_email", email);
		host.tap(host.find("sign_up_birthday"));
		host.idle();
		host.date(LocalDate.of(1990, 1, 1));
		host.idle();
		type("sign_up_password", "secret123");
		host.tap(host.find("sign_up_register"));
		host.idle();
	}

	@Test
	public void registersANewUser() {
		register(openLogin(), "newbie", "newbie@example.com");
		assertTrue(AccountSession.hasAuthToken());
		// The new member record on the server carries the address that was typed into the form.
		assertEquals("newbie@example.com", server.member("newbie").optString("email"));
	}

	@Test
	public void theBirthdayPickerStaysOpenWhenTheScreenTurns() {
		openLogin();
		host.tap(host.find("login_sign_up_button"));
		host.idle();
		host.tap(host.find("sign_up_birthday"));
		host.idle();
		// Recreating the activity stands for a screen turn; the picker is then looked up by its
		// "datePicker" tag in the new activity's fragment manager and must still be showing.
		host.controller.recreate();
		host.idle();
		DialogFragment picker = (DialogFragment) host.controller.get().getFragmentManager().findFragmentByTag("datePicker");
		assertTrue(picker.getDialog() instanceof DatePickerDialog && picker.getDialog().isShowing());
	}

	@Test
	public void takenNameIsRefused() {
		register(openLogin(), "demo", "other@example.com");
		// The refusal text is compared as it stands, not as a string resource.
		assertEquals("This username is taken", ShadowToast.getTextOfLatestToast());
		assertFalse(AccountSession.hasAuthToken());
	}

	private void reset(String email) {
		openLogin();
		host.tap(host.find("login_forgot_button"));
		host.idle();
		type("forgot_password_email", email);
		host.tap(host.find("forgot_password_button"));
		host.idle();
	}

	/**
	 * The server only records resets for addresses it knows, and the screen shows the matching
	 * success or failure message.
	 */
	@Test
	public void passwordResetForAKnownAddressIsRecorded() {
		reset("demo@example.com");
		assertTrue(server.resetRequests().toString(), server.resetRequests().contains("demo@example.com"));
		String screen = host.text();
		assertTrue(screen, screen.contains(host.activity.getString(R.string.reset_password_success_message)));
	}

	@Test
	public void passwordResetForAnUnknownAddressFails() {
		reset("nobody@example.com");
		assertFalse(server.resetRequests().contains("nobody@example.com"));
		String screen = host.text();
		assertTrue(screen, screen.contains(host.activity.getString(R.string.reset_password_failed_message)));
	}

	@Test
	public void logsOut() {
		login("demo", "demo1234");
		assertTrue(AccountSession.hasAuthToken());
		host.menu("menu_settings");
		host.idle();
		// The settings entry for logging out carries the signed-in user's name.
		host.tap(host.find("Log Out (demo)"));
		host.idle();
		assertFalse(AccountSession.hasAuthToken());
	}
}
