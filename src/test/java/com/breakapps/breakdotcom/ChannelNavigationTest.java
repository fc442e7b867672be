package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.sellalia.common.catalog.activity.ChannelNavigator;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.VideoFragment;
import com.sellalia.common.catalog.fragments.HtmlPageFragment;

import contentserver.ContentServer;

/**
 * The main screen's channels: tapping a channel in the channel list (on a phone and on a tablet),
 * the web-link channel, paging of a channel's list, pull to refresh and the network-error view.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChannelNavigationTest {

	/**
	 * Boots to the main screen as a user who allows the location prompt, skips the launch ad once
	 * its skip button shows (3 s; with no ad the app waits 5 s) and closes the release notes, so
	 * that content screens are no longer held back.
	 */
	static Host mainScreen() throws Exception {
		return mainScreen(null);
	}

	/** The same, launched with a link to view. */
	static Host mainScreen(Uri link) throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return Host.launch(link).pastLaunch();
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void tappingAChannelShowsItsPageFromTheServer() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		int mark = server.requests().size();
		Host host = mainScreen();
		assertTrue(since(server, mark).toString(), since(server, mark).toString().contains("/api_page_get?siteName=catalog&appName=catalog_android&siteId=1&uri=feed%2Fphotos"));

		tapChannel(host, "Photos");
		assertEquals("Photos", header(page(host)));
		tapChannel(host, "Movies");
		View movies = page(host);
		assertEquals("Movies", header(movies));
		assertTrue(textOf(movies), textOf(movies).contains("The Long Road"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletTheHomeButtonOpensTheChannelsAndAChannelShowsOnlyItsOwnItems() throws Exception {
		Host host = mainScreen();
		MainActivity main = (MainActivity) host.activity;
		Host.tap(host.find("Icon"));
		host.idle();
		assertTrue(main.isSidePaneOpen());

		tapChannel(host, "Movies");
		String movies = textOf(main.findViewById(R.id.channel_root));
		assertTrue(movies, movies.contains("The Long Road (Trailer)") && movies.contains("Desert Rally Finale"));
		assertFalse(movies, movies.contains("Cliff Diving Highlights"));
		Host.tap(host.find("The Long Road (Trailer)"));
		host.idle();
		assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof VideoFragment);
		assertTrue(host.text(), host.text().contains("The trailer of the feature film."));
	}

	@Test
	public void theWebLinkChannelOpensItsPage() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = mainScreen();
		int mark = server.requests().size();
		tapChannel(host, "About");
		HtmlPageFragment page = null;
		for (Fragment f : ((FragmentActivity) host.activity).getSupportFragmentManager().getFragments()) {
			if (f instanceof HtmlPageFragment && f.isVisible()) page = (HtmlPageFragment) f;
		}
		assertNotNull(host.text(), page);
		assertEquals(server.baseUrl() + "/about.html", shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		// the page has loaded, so its loading mark is gone
		assertFalse(host.text(), page.getView().findViewById(R.id.loading).isShown());
	}

	@Test
	public void aListPagesThroughItsModuleUntilTheEnd() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = mainScreen();
		ListView list = (ListView) page(host).findViewById(R.id.list);
		int mark = server.requests().size();
		for (int i = 0; i < 5; i++) {
			list.setSelection(list.getAdapter().getCount() - 1);
			host.idle();
		}
		List<String> pages = new ArrayList<>();
		for (String request : since(server, mark)) {
			if (request.contains("/api_page_by_module_id_get")) pages.add(request);
		}
		// "Latest" holds 16 items, 6 a page: pages after the 6th (106) and 12th (301) items, then none
		assertEquals(pages.toString(), 2, pages.size());
		assertTrue(pages.get(0), pages.get(0).contains("uri=feed%2Fhome%2Flatest&pageSize=6&pageModuleId=16&lastContentId=106"));
		assertTrue(pages.get(1), pages.get(1).contains("lastContentId=301"));
		// the last page's last item, poll 702, ends the list
		assertTrue(textOf(list), textOf(list).contains("Best snack for a long ride?"));
	}

	@Test
	public void pullToRefreshReloadsTheChannel() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = mainScreen();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(host).findViewById(R.id.pull_to_refresh_layout);
		assertTrue(refresh.isEnabled());
		int mark = server.requests().size();
		pull(refresh);
		host.idle();
		assertTrue(since(server, mark).toString(), since(server, mark).toString().contains("/api_page_get?siteName=catalog&appName=catalog_android&siteId=1&uri=feed%2Fhome"));
		assertFalse(refresh.isRefreshing());
	}

	@Test
	public void aChannelThatCannotLoadShowsTheNetworkErrorAndItsRetryLoadsIt() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		mainScreen();
		// the app closed, which lets its channels' items go as a finishing MainActivity does, and
		// opened again while the server is down
		ChannelNavigator.clearRefreshPending();
		server.stop();
		View home, error;
		Host host;
		try {
			host = Host.launch();
			home = page(host);
			error = home.findViewById(R.id.network_error);
			assertTrue(textOf(home), error.isShown());
			assertFalse(textOf(home), textOf(home).contains("Street Skate Session"));
		} finally {
			server = ContentServer.start(ContentServer.DEFAULT_PORT);
		}

		Host.tap(error.findViewById(R.id.network_error_retry_btn));
		host.idle();
		assertFalse(error.isShown());
		assertTrue(server.requests().toString(), server.requests().toString().contains("uri=feed%2Fhome"));
		assertTrue(textOf(home), textOf(home).contains("Street Skate Session"));
	}

	private static void pull(SwipeRefreshLayout refresh) {
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
	}

	static String header(View page) {
		return ((TextView) page.findViewById(R.id.header_text)).getText().toString();
	}

	/** The channel page the pager shows. */
	static View page(Host host) {
		ViewPager pager = (ViewPager) host.activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		throw new AssertionError("No page in view");
	}

	/** Taps the channel of that name in the channel list. */
	private static void tapChannel(Host host, String name) {
		ListView channels = (ListView) host.activity.findViewById(R.id.channels);
		for (int i = 0; i < channels.getChildCount(); i++) {
			if (name.contentEquals(((TextView) channels.getChildAt(i).findViewById(R.id.name)).getText())) {
				Host.tap(channels.getChildAt(i));
				host.idle();
				return;
			}
		}
		throw new AssertionError("No channel " + name);
	}

	/** The text of the view's visible text views. */
	static String textOf(View view) {
		StringBuilder out = new StringBuilder();
		if (view.isShown() && view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(textOf(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	private static List<String> since(ContentServer server, int mark) {
		return new ArrayList<>(server.requests().subList(mark, server.requests().size()));
	}
}
