/*
 * Tests of the app's cold start, run under Robolectric against a local ContentServer that each
 * test starts before launching: the location request, the lean ad and its Skip, the release notes,
 * the server's launch notification, the ad-interval rules, and the analytics hits and session
 * pixel. Before each test the app's static start state is reset, and after each test Host.end
 * closes the app. Checks on the server's request log, its pixel list and the trackers' sent hits
 * use counts taken before the action, so entries left by earlier launches in those lists do not
 * change the result.
 */
package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewParent;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ads.AdIntervalManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;

/**
 * The cold start around the main screen: the location request, the lean ad with Skip, the themed
 * release notes, the server's in-app notification, the ad rules, and what analytics and the stats
 * pixel receive.
 */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

	/**
	 * Set before each test and read by count and by the pixel check.
	 */
	private ContentServer server;

	@Before
	public void newProcess() {
		// The server has to be running before Host.launch, so that the app's first requests reach
		// it.
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// Resets the named static fields, so each launch behaves as a new process even though the
		// JVM keeps statics from the previous test.
		ColdStart.newProcess();
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		// Runs after every test, including failed ones.
		Host.end();
	}

	@Test
	public void asksForLocationThenShowsTheLeanAdWithSkipAndTheReleaseNotes() throws Exception {
		Host host = Host.launch();
		// Right after launch the activity has asked for fine location under request code 200, and
		// the lean ad is held back until the user answers.
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertEquals(ColdStart.LOCATION_REQUEST, request.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		assertFalse("the ad waits for the answer", host.text().contains("Ad\n"));

		ColdStart.answerLocation(host, false);
		// Denying shows the ad as the last line of the screen text. Skip is not there yet, and the
		// "Permissions"/"denied" event (category &ec, action &ea) must be the newest analytics
		// event.
		assertTrue(host.text(), host.text().endsWith("Ad\n"));
		assertFalse("Skip comes after 3 s", host.text().contains("Skip"));
		assertTrue("the creative is the ad view's", inAdView(host.find("Ad")));
		assertTrue(lastEvent().toString(), "Permissions".equals(lastEvent().get("&ec")) && "denied".equals(lastEvent().get("&ea")));

		// Four seconds on the clock passes the three seconds before Skip appears. Skip then
		// removes the ad and the release notes show.
		host.advance(Duration.ofSeconds(4));
		Host.tap(host.find("Skip"));
		host.idle();
		String screen = host.text();
		assertFalse(screen, screen.contains("Ad\n"));
		assertTrue(screen, screen.contains("What's New"));
		Host.tap(host.find("OK"));
		host.idle();
		assertFalse(host.text().contains("What's New"));
	}

	@Test
	public void withTheRationaleDueTheAppExplainsInsteadOfAsking() throws Exception {
		// With the rationale flag set before launch, the app shows its explanation and never calls
		// the permission request, so the last requested permission stays null.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		Host host = Host.launch();
		assertNull(shadowOf(host.activity).getLastRequestedPermission());
		String screen = host.text();
		assertTrue(screen, screen.contains("Your location is used to show content and ads for your region."));
		assertTrue("the lean ad goes ahead", screen.endsWith("Ad\n"));
	}

	@Test
	public void releaseNotesShowOnlyOnce() throws Exception {
		// The first start goes through the release notes. The second start resets only the statics
		// that ColdStart.newProcess names, and after Skip the notes must not show again.
		ColdStart.toMainScreen();
		ColdStart.newProcess();
		Host host = Host.launch();
		ColdStart.answerLocation(host, false);
		host.advance(Duration.ofSeconds(4));
		Host.tap(host.find("Skip"));
		host.idle();
		assertFalse(host.text().contains("What's New"));
	}

	@Test
	public void theServersLaunchNotificationShowsOnceAndOnlyToItsAudience() throws Exception {
		// first in the server's list, one for Android 4.4 and older only
		JSONArray notifications = server.catalog().getJSONArray("notifications");
		JSONObject welcome = notifications.getJSONObject(0);
		// The original Welcome object is appended to the end, so it stays in the list after index
		// 0 is replaced.
		notifications.put(welcome);
		// Index 0 becomes a copy with its own id, title and an audience capped at OS 4.4; the test
		// expects this copy on neither start.
		notifications.put(0, new JSONObject(welcome.toString()).put("notificationID", "old-os").put("title", "Old Android")
				.put("audience", new JSONObject().put("maximumOSVersion", "4.4")));
		try {
			// Baselines taken before the start: the first start makes exactly one /notifications
			// request and sends a Notification "show" hit labelled welcome-1.
			int requests = count("/notifications");
			int before = hits().size();
			ColdStart.toMainScreen();
			assertEquals(requests + 1, count("/notifications"));
			List<Map<String, String>> hits = hits();
			assertTrue(hits.toString(), hits.subList(before, hits.size()).stream().anyMatch(hit -> "Notification".equals(hit.get("&ec"))
					&& "show".equals(hit.get("&ea")) && "welcome-1".equals(hit.get("&el"))));

			// the next start: the notification, seen once, does not show again
			ColdStart.newProcess();
			Host host = Host.launch();
			ColdStart.answerLocation(host, false);
			host.advance(Duration.ofSeconds(4));
			Host.tap(host.find("Skip"));
			host.idle();
			// The second start asks the server again (two requests in all), yet the Home screen
			// shows neither notification.
			assertEquals(requests + 2, count("/notifications"));
			String screen = host.text();
			assertTrue(screen, screen.contains("Home"));
			assertFalse(screen, screen.contains("Welcome") || screen.contains("Old Android"));
		} finally {
			notifications.remove(0);
			notifications.remove(1);
		}
	}

	@Test
	public void adRulesComeFromTheServer() throws Exception {
		// a new process has not fetched the rules yet
		ReflectionHelpers.setStaticField(AdIntervalManager.class, "configLoaded", false);
		// Together with the other two flags, this puts the ad-interval fetch state back to "never
		// fetched", as in a new process.
		ReflectionHelpers.setStaticField(AdIntervalManager.class, "lastFetchTime", 0L);
		ReflectionHelpers.setStaticField(AdIntervalManager.class, "fetching", false);
		Host host = Host.launch();
		// Counted after launch but before idle: the rule request only reaches the server while
		// idle() runs, so the count rises by one there.
		int asked = count("/ad_interval_get");
		// Until the rules arrive, the gallery interval reads the default of 20; the server's rules
		// then give 4 for galleries and 3 for prerolls.
		assertEquals("the default until the rules arrive", 20, AdIntervalManager.getGalleryInterval());
		host.idle();
		assertEquals(asked + 1, count("/ad_interval_get"));
		assertEquals(4, AdIntervalManager.getGalleryInterval());
		assertEquals(3, AdIntervalManager.getPrerollInterval());
		// Reading the intervals does not trigger another fetch, so the count stays at one more
		// than before.
		assertEquals(asked + 1, count("/ad_interval_get"));
	}

	@Test
	public void analyticsAndTheSessionPixelReceiveTheStart() throws Exception {
		// Pixels and hits already recorded are skipped. The start must send a Splash screenview,
		// an AppLaunch/Cold event and exactly one session stats pixel whose adnxs_uid is the
		// device id.
		int pixels = server.pixels().size();
		int before = hits().size();
		Host host = Host.launch();
		List<Map<String, String>> hits = hits();
		hits = hits.subList(before, hits.size());
		assertTrue(hits.toString(), hits.stream().anyMatch(hit -> "screenview".equals(hit.get("&t")) && "Splash".equals(hit.get("&cd"))));
		assertTrue(hits.toString(), hits.stream().anyMatch(hit -> "AppLaunch".equals(hit.get("&ec")) && "Cold".equals(hit.get("&ea"))));
		List<Map<String, String>> sent = new ArrayList<>();
		for (Map<String, String> pixel : server.pixels().subList(pixels, server.pixels().size())) {
			if ("api_session_stats_pixel".equals(pixel.get("pixel"))) sent.add(pixel);
		}
		assertEquals(sent.toString(), 1, sent.size());
		assertEquals(ContentHelper.getDeviceId(host.activity), sent.get(0).get("adnxs_uid"));
	}

	/**
	 * Walks up the parent chain to the root and is true if any ancestor is a PublisherAdView; the
	 * view itself is not tested.
	 */
	private static boolean inAdView(View view) {
		for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof PublisherAdView) return true;
		}
		return false;
	}

	/**
	 * Counts each logged request line that contains the path as a substring, so a longer path
	 * containing it also counts. Each request counts at most once.
	 */
	private int count(String path) {
		int n = 0;
		for (String request : server.requests()) {
			if (request.contains(path)) n++;
		}
		return n;
	}

	/**
	 * Concatenates the sent hits of every tracker, in the order the trackers are returned.
	 */
	private static List<Map<String, String>> hits() {
		List<Map<String, String>> hits = new ArrayList<>();
		for (Tracker tracker : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) hits.addAll(tracker.getSentHits());
		return hits;
	}

	/**
	 * Scans from the newest hit backwards and returns the first one whose hit type &t is "event",
	 * or null when there is none.
	 */
	private static Map<String, String> lastEvent() {
		List<Map<String, String>> hits = hits();
		for (int i = hits.size() - 1; i >= 0; i--) {
			if ("event".equals(hits.get(i).get("&t"))) return hits.get(i);
		}
		return null;
	}
}
