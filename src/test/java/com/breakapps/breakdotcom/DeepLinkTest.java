/*
 * Tests that start the app from a link passed to ChannelNavigationTest.mainScreen and check what
 * it opens: a content screen, a channel, or an http(s) view intent for the browser. Share links on
 * the server are requested from it and mapped to content. Unknown or non-content links are handed
 * to the browser with deeplink=false, and content links without a numeric id open nothing.
 * browserIntent drains the application's queue of started activities to find the browser intent.
 */
package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

/**
 * Links that start the app: its own scheme, web share links that the server maps to it, and links
 * it cannot open.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {

	@After
	public void end() {
		// Runs after every test, including failed ones.
		Host.end();
	}

	@Test
	public void aLinkInTheAppsSchemeOpensItsContent() throws Exception {
		// The app's own scheme opens video 101's page with its title and description, and no
		// browser is started.
		Host host = ChannelNavigationTest.mainScreen(Uri.parse("breakapp://video/101"));
		String screen = host.text();
		assertTrue(screen, screen.contains("Mountain Bike Descent") && screen.contains("A fast run down a forest trail, filmed from the handlebars."));
		assertEquals(null, browserIntent());
	}

	@Test
	public void aShareLinkOpensTheContentTheServerNamesForIt() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// The app requests the share path from the server and opens the video it maps to, 102.
		Host host = ChannelNavigationTest.mainScreen(Uri.parse(server.baseUrl() + "/share/video/102"));
		assertTrue(server.requests().toString(), server.requests().contains("GET /share/video/102"));
		String screen = host.text();
		assertTrue(screen, screen.contains("Kitten Meets Mirror") && screen.contains("A curious kitten discovers its own reflection."));
		assertEquals(null, browserIntent());
	}

	@Test
	public void anUnknownLinkReportsItsErrorByOpeningItsWebAddress() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// An unknown host: the app opens the link's altUrl in the browser with deeplink=false
		// appended, and no content page ("More Videos") shows.
		Host host = ChannelNavigationTest.mainScreen(Uri.parse("breakapp://bogus/1?altUrl=" + Uri.encode(server.baseUrl() + "/about.html")));
		Intent browser = browserIntent();
		assertNotNull(browser);
		assertEquals(server.baseUrl() + "/about.html?deeplink=false", browser.getDataString());
		assertFalse(host.text(), host.text().contains("More Videos"));
	}

	@Test
	public void aWebLinkWithoutContentOpensInTheBrowserThroughTheRedirect() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		String page = server.baseUrl() + "/about.html";
		ChannelNavigationTest.mainScreen(Uri.parse(page));
		Intent browser = browserIntent();
		assertNotNull(browser);
		// A web page with no content goes to the browser through the server's redirect, with the
		// page encoded as url and deeplink=false.
		assertEquals(server.baseUrl() + "/api_browser_redirect?url=" + Uri.encode(page) + "&deeplink=false", browser.getDataString());
	}

	@Test
	public void aChannelLinkShowsThatChannel() throws Exception {
		// channel/2 must show the page headed "Movies".
		Host host = ChannelNavigationTest.mainScreen(Uri.parse("breakapp://channel/2"));
		assertEquals("Movies", ChannelNavigationTest.header(ChannelNavigationTest.page(host)));
	}

	@Test
	public void aContentLinkWithoutANumericIdOpensNothing() throws Exception {
		// A non-numeric id opens no content and starts no browser.
		Host host = ChannelNavigationTest.mainScreen(Uri.parse("breakapp://video/first"));
		assertFalse(host.text(), host.text().contains("More Videos"));
		assertEquals(null, browserIntent());
	}

	@Test
	public void aGalleriesLinkWithoutANumericIdOpensNothing() throws Exception {
		Host host = ChannelNavigationTest.mainScreen(Uri.parse("breakapp://galleries/first"));
		assertFalse(host.text(), host.text().contains("More Videos"));
		assertEquals(null, browserIntent());
	}

	/** The next activity started to view a web address, if any. */
	private static Intent browserIntent() {
		// Each getNextStartedActivity call removes an intent from the queue, so the search
		// consumes every intent up to the match. The match is the first view intent whose scheme
		// begins with "http", which covers both http and https.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getScheme().startsWith("http")) return intent;
		}
		return null;
	}
}
