package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sellalia.common.catalog.contentlist.a.PollItem;
import com.sellalia.common.catalog.network.api.LoginHandler;
import com.sellalia.common.catalog.network.feed.ContentFeedController;
import com.sellalia.common.catalog.view.PollItemView;
import com.sellalia.common.network.pagebuilder.PageBuilderApiClient;

import contentserver.ContentServer;

/**
 * Polls: a member votes in open poll 701 and sees the results; closed poll 702 only shows its
 * results and refuses a vote.
 */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

	static final LoginHandler.LoginListener IGNORED = new LoginHandler.LoginListener() {
		@Override
		public void onSuccessWithToken(LoginHandler.Source source, String token) {
		}

		@Override
		public void onSuccess2(LoginHandler.Source source) {
		}

		@Override
		public void onError2(LoginHandler.Source source, String message, int code) {
		}
	};

	private ContentServer server;
	private ContentFeedController controller;
	private PollItem poll;
	private PollItemView view;

	/** Starts the app signed in as demo and shows the poll as a list shows it: its item state from the feed controller, in a poll view. */
	private Host showPoll(int id) throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		new LoginHandler(IGNORED).loginWithCredentials(null, "demo", "demo1234", LoginHandler.Source.DEFY);
		host.idle();
		JSONObject page = new PageBuilderApiClient().fetchJson(server.baseUrl() + "/api_page_get?uri=poll/id-" + id);
		poll = new PollItem(page.getJSONArray("modules").getJSONObject(0).getJSONObject("currentContent"));
		controller = new ContentFeedController();
		controller.addItems(Collections.singletonList(poll));
		host.idle();
		view = (PollItemView) LayoutInflater.from(host.activity).inflate(com.sellalia.common.R.layout.poll_item, null);
		((ViewGroup) host.activity.findViewById(android.R.id.content)).addView(view);
		view.bind(poll, 300);
		host.idle();
		return host;
	}

	@Test
	public void memberVotesInAnOpenPollAndSeesTheResults() throws Exception {
		Host host = showPoll(701);
		String screen = host.text();
		assertTrue(screen, screen.contains("Which ride was the best?") && screen.contains("Mountain bike"));
		int before = server.votes(1);

		host.tap(host.find("Mountain bike"));
		host.idle();
		assertEquals(before + 1, server.votes(1));
		assertEquals(1, poll.selectedOptionId);
		// the list binds the changed item again
		view.bind(poll, 300);
		host.idle();
		screen = host.text();
		assertTrue(screen, screen.contains("%") && !screen.contains("Show Results"));
	}

	@Test
	public void closedPollShowsOnlyResultsAndRefusesAVote() throws Exception {
		Host host = showPoll(702);
		String screen = host.text();
		assertTrue(screen, screen.contains("Best snack for a long ride?") && screen.contains("%"));

		host.tap(host.find("Banana"));
		host.idle();
		assertEquals(0, server.votes(4));

		// a vote sent anyway is refused (1701) and the member is told
		poll.submitVote(4, host.activity);
		host.idle();
		assertEquals(0, server.votes(4));
		assertTrue(host.text(), host.text().contains("Your vote could not be recorded"));
	}
}
