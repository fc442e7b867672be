package com.breakapps.breakdotcom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.SearchFragment;

import contentserver.ContentServer;

/** Search: the main screen's search shows the server's matches by title and description. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SearchTest {

	private Host host;

	@Before
	public void start() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		host = Host.launch().pastLaunch();
	}

	/** Searches as a user does (the search button, the query, the keyboard's search key); the results page's text. */
	private String search(String query) {
		host.menu("menu_search");
		host.idle();
		((EditText) host.find("search_src_text")).setText(query);
		host.enter("search_src_text");
		host.idle();
		for (Fragment page : ((MainActivity) host.activity).getSupportFragmentManager().getFragments()) {
			if (page instanceof SearchFragment) return Host.text(page.getView());
		}
		throw new AssertionError("No search page:\n" + host.text());
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void showsTheMatchesOfTitlesAndDescriptions() {
		String screen = search("reflection");
		assertTrue(screen, screen.contains("Kitten Meets Mirror"));
		assertFalse(screen, screen.contains("Ocean Waves Timelapse"));
	}

	@Test
	public void aMissShowsNoResults() {
		String screen = search("zebracorn");
		assertTrue(screen, screen.contains("0 results"));
		assertFalse(screen, screen.contains("Kitten Meets Mirror"));
	}

	/** Back from the results to the main screen, then a new search there: its results, and no request without a query. */
	@Test
	public void searchesAgainFromTheMainScreenWithoutANullQuery() {
		if (host.text().contains("Welcome\n")) {
			// the server's in-app notification, closed with Back as the README's steps do
			host.back();
			host.idle();
		}
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		int mark = server.requests().size();
		search("ocean");
		host.back();
		host.idle();
		assertFalse(host.text(), ((MainActivity) host.activity).isMainDrawerOpen());
		String screen = search("reflection");
		assertTrue(screen, screen.contains("Kitten Meets Mirror"));
		String sent = server.requests().subList(mark, server.requests().size()).toString();
		assertFalse(sent, sent.contains("apiRequestJson=null"));
	}
}
