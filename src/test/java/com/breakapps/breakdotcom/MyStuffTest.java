package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.MainActivity;

import contentserver.ContentServer;

/** My Stuff: a signed-in member's favourites and watched history from the server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MyStuffTest {

	private ContentServer server;
	private Host host;

	@Before
	public void start() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		host = Host.launch().pastLaunch();
		LoginDialog.create((MainActivity) host.activity);
		host.idle();
		((EditText) host.find("login_account_name")).setText("demo");
		((EditText) host.find("login_password")).setText("demo1234");
		host.tap(host.find("login_button"));
		host.idle();
	}

	private void openMyStuff() {
		host.menu("menu_my_stuff");
		host.idle();
	}

	/** The app ends with the test; the tests change the member's records, so the next test starts a fresh server. */
	@After
	public void stop() {
		Host.end();
		server.stop();
	}

	@Test
	public void showsFavouritesAndWatchedHistory() {
		openMyStuff();
		String history = host.text();
		assertTrue(history, history.contains("Mountain Bike Descent"));
		host.tap(host.find("favorites_btn"));
		host.idle();
		String favourites = host.text();
		assertTrue(favourites, favourites.contains("Kitten Meets Mirror") && favourites.contains("Ocean Waves Timelapse"));
	}

	/** On a tablet both panels keep their headers on the screen, and each header opens its list. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletFavoritesAndHistoryOpenInTurn() {
		openMyStuff();
		host.tap(host.find("Favorites"));
		host.idle();
		View favourites = ((View) host.find("Favorites").getParent()).findViewById(R.id.expandable_item_content);
		assertTrue(Host.text(favourites), favourites.getHeight() > 0 && Host.text(favourites).contains("Ocean Waves Timelapse"));
		host.tap(host.find("History"));
		host.idle();
		assertEquals(0, favourites.getHeight());
		host.find("Watched");
	}

	/** On a tablet the favorites link opens My Stuff with its Favorites panel open. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletTheFavoritesLinkOpensFavorites() {
		host.link(android.net.Uri.parse("breakapp://favorites"));
		host.idle();
		View favourites = ((View) host.find("Favorites").getParent()).findViewById(R.id.expandable_item_content);
		assertTrue(Host.text(favourites), favourites.getHeight() > 0 && Host.text(favourites).contains("Ocean Waves Timelapse"));
	}

	/** On a phone My Stuff is a page: Edit turns each row's share button into a delete button, Done ends it. */
	@Test
	public void editModeOnAPhoneDeletesAFavourite() {
		openMyStuff();
		host.tap(host.find("favorites_btn"));
		host.idle();
		host.menu("menu_edit_my_stuff");
		host.idle();
		host.tap(host.find("share_btn"));
		host.idle();
		assertFalse(host.text(), host.text().contains("Kitten Meets Mirror"));
		assertFalse(server.favorites(1001).toString(), server.favorites(1001).contains(102));
		host.tap(host.find("edit_done_btn"));
		host.idle();
		assertTrue(host.text(), host.text().contains("Edit"));
	}

	@Test
	public void favouriteFromAVideoPageReachesTheServer() {
		host.tap(host.find("Movies"));
		host.idle();
		host.tap(host.find("The Long Road (Trailer)"));
		host.idle();
		host.menu("menu_favorite");
		host.idle();
		assertTrue(server.favorites(1001).toString(), server.favorites(1001).contains(108));
	}

	@Test
	public void clearingHistoryReachesTheServer() {
		openMyStuff();
		host.tap(host.find("clear_btn"));
		host.idle();
		host.tap(host.find(host.activity.getString(android.R.string.ok)));
		host.idle();
		assertTrue(server.requests().toString(), server.requests().toString().contains("api_watched_delete_all"));
		assertTrue(server.watched(1001).toString(), server.watched(1001).isEmpty());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletEditDeletesAMarkedHistoryItem() throws IOException {
		// Back closes the server's Welcome notification if it shows
		if (host.text().contains("Welcome\n")) host.back();
		host.run(Arrays.asList("menu menu_my_stuff", "menu menu_edit_my_stuff", "tap Watched"));
		String screen = host.text();
		assertTrue(screen, screen.contains("1 Selected"));
		host.run(Arrays.asList("tap Delete", "tap OK"));
		screen = host.text();
		assertTrue(screen, !screen.contains("Watched") && !screen.contains("Selected") && screen.contains("Edit"));
		assertTrue(server.watched(1001).toString(), server.watched(1001).isEmpty());
	}
}
