/*
 * Drives the app's Settings screen under Robolectric against a local content server that is
 * started fresh before each test, with the app cold-started to its main screen. Each test opens
 * Settings first, then acts through Host's scripted steps (tap, switch, type, link, scroll). It
 * then checks what should have changed: preferences, toasts, the WebView's loaded data, or the
 * server's recorded requests, tickets and notification states. Teardown ends the app, and the
 * debug test's environment switch is undone there.
 */
package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.webkit.WebView;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.DebugSettingsFragment;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.ApiEnvironment;
import com.sellalia.common.view.DebugPreferenceFragment;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

/** Settings: its rows, toggles kept in preferences, notification settings, legal pages, following on Twitter, the contact form and debug settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private ContentServer server;
	private Host host;

	@Before
	public void openSettings() throws Exception {
		// The server starts before the cold start so that the requests made at launch, such as the
		// notification registration the push test relies on, are already recorded.
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		host = ColdStart.toMainScreen();
		((MainActivity) host.activity).openSettings();
		host.idle();
	}

	@After
	public void backToProduction() {
		Host.end();
		// the environment is process state; the next test starts in production
		ApiEnvironment.current = ApiEnvironment.PRODUCTION;
	}

	@Test
	public void listsTheRowsAndKeepsAToggleInPreferences() throws Exception {
		String screen = host.text();
		assertTrue(screen, screen.contains("Log In") && screen.contains("Notifications") && screen.contains("HD Video in Auto Quality")
				&& screen.contains("Terms & Privacy") && screen.contains("Contact Us"));
		// Reading the value first lets the check hold whichever way the toggle starts: if it was
		// true, one switch must leave it false, and the reverse.
		boolean autoplay = AppPreferences.isAutoplayNext();
		host.run(Arrays.asList("switch Autoplay Next Video"));
		assertEquals(!autoplay, AppPreferences.isAutoplayNext());
	}

	@Test
	public void switchingPushNotificationsOffReachesTheServer() throws Exception {
		List<JSONObject> states = server.notificationStates();
		// Only the latest recorded state counts. The launch's state must carry feeds, so that the
		// empty string checked later shows the switch cleared them rather than that they were
		// never set.
		assertFalse("the start registers the default feeds", states.get(states.size() - 1).getString("queryFeedIdsCsv").isEmpty());

		host.run(Arrays.asList("tap Notifications", "switch Push Notifications"));

		assertFalse(AppPreferences.isNotificationsEnabled());
		states = server.notificationStates();
		assertEquals("", states.get(states.size() - 1).getString("queryFeedIdsCsv"));
	}

	@Test
	public void opensTheLegalPagesWithTheirText() {
		Host.tap(host.find("Terms & Privacy"));
		host.idle();
		Host.tap(host.find("Privacy Policy"));
		host.idle();
		// The legal page arrives as data with a base URL, not as a fetched address, so its text is
		// read from the shadow's last loadDataWithBaseURL call.
		String page = shadowOf((WebView) host.find("web_view")).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("We keep your e-mail address"));
	}

	@Test
	public void followOnTwitterSignsInAndReachesTheServer() throws Exception {
		host.run(Arrays.asList("scroll Follow Us on Twitter", "tap Follow Us on Twitter", "twitter tw-demo-token"));
		assertEquals("You are now following us on Twitter.", ShadowToast.getTextOfLatestToast());
		// This is List.contains, so one recorded request line must equal this string exactly;
		// count below matches substrings instead.
		assertTrue(server.requests().toString(), server.requests().contains("POST /1.1/friendships/create.json?screen_name=catalogapp"));
	}

	@Test
	public void theContactFormSendsATicketWithTheEmailAskedFor() throws Exception {
		// Counting first sets aside tickets from earlier activity; the new ticket is expected at
		// index before.
		int before = server.tickets().size();
		host.run(Arrays.asList("tap Contact Us", "tap contactUsSubmit"));
		// An empty description must neither open the e-mail prompt nor send a ticket.
		assertFalse("an empty message asks nothing", host.text().contains(host.activity.getString(R.string.contact_us_popup_desc)));
		assertEquals(before, server.tickets().size());
		host.run(Arrays.asList("type contactUsDescription The player stops after a minute.", "tap contactUsSubmit"));
		assertTrue(host.text(), host.text().contains(host.activity.getString(R.string.contact_us_popup_desc)));
		host.run(Arrays.asList("type input walker@example.com", "tap OK"));

		assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
		List<JSONObject> tickets = server.tickets();
		assertEquals(before + 1, tickets.size());
		JSONObject ticket = tickets.get(before);
		assertEquals("walker@example.com", ticket.getJSONObject("requester").getString("email"));
		assertTrue(ticket.toString(), ticket.getJSONObject("comment").getString("body").startsWith("The player stops after a minute."));
		assertTrue(ticket.toString(), ticket.getJSONObject("comment").getString("body").contains("App version: 1.0.0"));
	}

	@Test
	public void debugSettingsHoldThePreferencesAndSwitchTheApiEnvironment() throws Exception {
		MainActivity activity = (MainActivity) host.activity;
		// the debug login, signed in as qa, adds Debug Settings to the list
		host.run(Arrays.asList("link breakapp://debug", "type Username qa", "type Password qa123456", "tap Login", "tap Debug Settings"));
		assertTrue(host.text().contains("API environment"));
		Fragment screen = activity.getTopFragment();
		Fragment prefs = ((DebugSettingsFragment) screen).getChildFragmentManager().findFragmentById(com.sellalia.common.catalog.R.id.debug_preferences);
		assertTrue(String.valueOf(prefs), prefs instanceof DebugPreferenceFragment);

		// The menu fetches are counted before the switch; after Back the count must differ,
		// showing that the channels were reloaded.
		int menus = count(server.requests(), "/api_menu_get");
		((ListPreference) ((DebugPreferenceFragment) prefs).findPreference("debug_api_environment")).setValue("QA");
		host.idle();
		assertEquals(ApiEnvironment.QA, ApiEnvironment.current);
		host.back();
		host.idle();
		assertNotEquals("leaving reloads the channels", menus, count(server.requests(), "/api_menu_get"));
	}

	/**
	 * Counts every request whose text contains the path anywhere, so one request that holds the
	 * path counts once and an empty list gives 0.
	 */
	private static int count(List<String> requests, String path) {
		int n = 0;
		for (String request : requests) {
			if (request.contains(path)) n++;
		}
		return n;
	}
}
