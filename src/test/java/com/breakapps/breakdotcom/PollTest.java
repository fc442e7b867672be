package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sellalia.common.catalog.network.api.LoginHandler;
import com.sellalia.common.catalog.view.PollItemView;

import contentserver.ContentServer;

/**
 * Polls in a channel's list: the home channel's Latest list ends with open poll 701, where a
 * member votes through the poll's row and sees the results, closed poll 702, which only shows
 * its results and refuses a vote, and members-only poll 703 (SubscriptionTest). A video opened from that list pages its up-next list, which runs
 * on into the polls, once and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

	static final LoginHandler.LoginListener IGNORED = new LoginHandler.LoginListener() {
		@Override
		public void onSuccessWithToken(LoginHandler.Source source, String token) {
		}

		@Override
		public void onSuccess(LoginHandler.Source source) {
		}

		@Override
		public void onError(LoginHandler.Source source, String message, int code) {
		}
	};

	private ContentServer server;

	/** The main screen signed in as demo, its home list scrolled down to the view with that text. */
	private Host signedInAt(String text) throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = ChannelNavigationTest.mainScreen();
		new LoginHandler(IGNORED).loginWithCredentials(null, "demo", "demo1234", LoginHandler.Source.DEFY);
		host.idle();
		host.scroll(text);
		return host;
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void memberVotesInAnOpenPollOfTheListAndSeesTheResults() throws Exception {
		Host host = signedInAt("Mountain bike");
		String screen = host.text();
		assertTrue(screen, screen.contains("Which ride was the best?") && screen.contains("Mountain bike") && screen.contains("Show Results"));
		int before = server.votes(1);

		Host.tap(host.find("Mountain bike"));
		host.idle();
		assertEquals(before + 1, server.votes(1));
		// the row shows the results with the vote counted: 13 of 24
		screen = host.text();
		assertTrue(screen, screen.contains("54%") && !screen.contains("Show Results"));
	}

	@Test
	public void closedPollInTheListShowsOnlyResultsAndRefusesAVote() throws Exception {
		Host host = signedInAt("Banana");
		String screen = host.text();
		assertTrue(screen, screen.contains("Best snack for a long ride?") && screen.contains("57%"));

		View banana = host.find("Banana");
		Host.tap(banana);
		host.idle();
		assertEquals(0, server.votes(4));

		// a vote sent anyway is refused (1701) and the member is told
		while (!(banana instanceof PollItemView)) banana = (View) banana.getParent();
		((PollItemView) banana).getItem().submitVote(4, host.activity);
		host.idle();
		assertEquals(0, server.votes(4));
		assertTrue(host.text(), host.text().contains("Your vote could not be recorded"));
	}

	@Test
	public void aVideoOpenedFromLatestPagesItsUpNextListOnceAndStops() throws Exception {
		Host host = signedInAt("Banana");
		View video = row(host, "Desert Rally Finale");
		int mark = server.requests().size();
		Host.tap(video);
		host.idle();
		// the user drags the up-next strip on past its end
		host.run(Collections.nCopies(6, "swipe left playlist_up_next_thumbnails_list"));
		List<String> pages = new ArrayList<>();
		for (String request : server.requests().subList(mark, server.requests().size())) {
			if (request.contains("/api_page_module_get")) pages.add(request);
		}
		// the page's up-next list holds the six items after 109 (to poll 701); one page brings 702 and 703
		assertEquals(pages.toString(), 1, pages.size());
		assertTrue(pages.get(0), pages.get(0).contains("uri=feed%2Fhome%2Flatest&pageSize=6&lastContentId=701"));
		assertTrue(host.text(), host.text().contains("Snack poll"));
	}

	/** The home channel's list, the page the pager shows. */
	private static ListView homeList(Host host) {
		ViewPager pager = (ViewPager) host.activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ListView) pager.getChildAt(i).findViewById(R.id.list);
		}
		throw new AssertionError("No page in view");
	}

	/** Scrolls the home list back from its end to the row with that text, and returns the text's view. */
	private static View row(Host host, String text) {
		ListView list = homeList(host);
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			list.setSelection(i);
			host.idle();
			View found = find(list, text);
			if (found != null) return found;
		}
		throw new AssertionError("No row " + text);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
