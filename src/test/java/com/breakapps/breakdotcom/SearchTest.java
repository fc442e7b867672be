package com.breakapps.breakdotcom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sellalia.common.catalog.activity.MainActivity;

import contentserver.ContentServer;

/** Search: the main screen's search shows the server's matches by title and description. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SearchTest {

	private Host host;

	@Before
	public void start() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		host = Host.launch();
	}

	private String search(String query) {
		((MainActivity) host.activity).showSearch(query);
		host.idle();
		return host.text();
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
}
