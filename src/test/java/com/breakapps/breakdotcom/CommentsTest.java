/*
 * Tests of comment loading and posting against the local ContentServer, which each test starts
 * itself before launching past the opening screens. Where a session is needed, a test signs in
 * with the demo account through LoginHandler and lets it finish with idle() before it navigates.
 * postUnderFirstImage opens gallery 501 in the vertical layout and submits a comment through the
 * entry box, either signed in or not. Results are checked in the server's stored comments for an
 * item, in the screen text, and in requests made after an index recorded with
 * GalleryTest.requestCount.
 */
package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import com.sellalia.common.catalog.models.Comment;
import com.sellalia.common.catalog.network.api.LoginHandler;
import com.sellalia.common.catalog.network.feed.CommentLoader;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.AppPreferences;

import contentserver.ContentServer;

/**
 * Comments: the list comes from api_comment_get page by page, and a signed-in member's comment
 * posted under a gallery image reaches the server; without a session nothing is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		// Runs after every test, including failed ones.
		Host.end();
	}

	@Test
	public void commentsLoadPageByPageUntilTheLastPage() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host.launch();
		// Recorded after launch, so only requests the loader makes are searched.
		int from = GalleryTest.requestCount();
		// Content 101 on site 1, the ids that appear in the expected request.
		CommentLoader loader = new CommentLoader(101, 1);
		ArrayList<Comment> first = loader.loadNextPage();
		// The server holds three comments for 101. The first page request must ask for page 1 with
		// a page size of 20, and three is fewer than twenty.
		assertEquals(3, loader.totalCount);
		assertTrue(String.valueOf(first), first != null && first.size() >= 2);
		assertTrue(server.requests().toString(), GalleryTest.requested(from, "api_comment_get?contentId=101&contentSiteId=1&pageSize=20&pageNumber=1"));
		// fewer than a page: no further page is asked for
		assertFalse(loader.hasMorePages());
	}

	/** Opens gallery 501 in the vertical layout and posts a comment under its first image. */
	private static Host postUnderFirstImage(boolean signedIn, String text) throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		// Stores group 1 (vertical) under a 50/50 split. The cached group is cleared so this
		// launch reads the stored value.
		AppPreferences.setAbTestValue(TagManagerWorker.ABTest.VERTICAL_GALLERY, "50,50");
		AppPreferences.setAbTestInt(TagManagerWorker.ABTest.VERTICAL_GALLERY, 1);
		TagManagerWorker.ABTest.resetCachedGroups();
		Host host = Host.launch().pastLaunch();
		// Only the signed-in path logs in, with idle() letting the login complete before the
		// gallery is opened.
		if (signedIn) {
			new LoginHandler(PollTest.IGNORED).loginWithCredentials(null, "demo", "demo1234", LoginHandler.Source.DEFY);
			host.idle();
		}
		host.tap(host.find("Photos"));
		host.idle();
		host.tap(host.find("Coastal Photos"));
		host.idle();
		// The comment count opens the comments, and the post button opens the entry box.
		host.tap(host.find("gallery_comment_count"));
		host.idle();
		host.tap(host.find("content_details_post_comment"));
		host.idle();
		((EditText) host.find("comment_entry_box")).setText(text);
		host.tap(host.find("comment_entry_button"));
		host.idle();
		// Returns the host on whatever screen the post leads to: the comments when signed in, the
		// login screen otherwise.
		return host;
	}

	@Test
	public void signedInMemberPostsACommentUnderAGalleryImage() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// Image 511 is the gallery's first image. A post adds one comment, which appears at index
		// 0 with the typed body and "demo" as author.
		int before = server.comments(511).size();
		Host host = postUnderFirstImage(true, "What a lighthouse!");
		assertEquals(before + 1, server.comments(511).size());
		assertEquals("What a lighthouse!", server.comments(511).get(0).getString("body"));
		assertEquals("demo", server.comments(511).get(0).getString("authorName"));
		assertTrue(host.text(), host.text().contains("What a lighthouse!"));
	}

	@Test
	public void signedInMemberPostsACommentFromAVideosCommentsTab() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		new LoginHandler(PollTest.IGNORED).loginWithCredentials(null, "demo", "demo1234", LoginHandler.Source.DEFY);
		host.idle();
		// Video 101 is scrolled into view and opened. Its comments tab reports three comments
		// before the new one is posted.
		host.scroll("Mountain Bike Descent");
		host.tap(host.find("Mountain Bike Descent"));
		host.idle();
		host.tap(host.find("content_details_tab_comments"));
		host.idle();
		assertTrue(host.text(), host.text().contains("Comments (3)"));
		host.tap(host.find("Post a Comment"));
		host.idle();
		((EditText) host.find("comment_entry_box")).setText("Great trail!");
		host.tap(host.find("comment_entry_button"));
		host.idle();
		assertEquals("Great trail!", server.comments(101).get(0).getString("body"));
		assertTrue(host.text(), host.text().contains("Great trail!"));
	}

	/** On a tablet the side panel's Comments header lies on the screen and opens the comments. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletAVideosCommentsPanelOpens() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		// Landscape tablet qualifiers. The only check is that the text of one of video 101's
		// comments can be found after the header is tapped.
		Host host = Host.launch().pastLaunch();
		host.scroll("Mountain Bike Descent");
		host.tap(host.find("Mountain Bike Descent"));
		host.idle();
		host.tap(host.find("3 Comments"));
		host.idle();
		host.find("Which bike is that?");
	}

	/** A tablet held upright moves the side panels under the page, where a member posts a comment. */
	@Test
	@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
	public void onAnUprightTabletAMemberPostsUnderAVideo() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		new LoginHandler(PollTest.IGNORED).loginWithCredentials(null, "demo", "demo1234", LoginHandler.Source.DEFY);
		// Scripted steps, each a verb followed by its target. "tap Post" opens the entry box from
		// the panel placed under the page.
		host.run(Arrays.asList("scroll Mountain Bike Descent", "tap Mountain Bike Descent", "tap Post",
				"type comment_entry_box Great trail!", "tap comment_entry_button"));
		assertEquals("Great trail!", server.comments(101).get(0).getString("body"));
	}

	@Test
	public void postingWithoutASessionAsksForLoginAndPostsNothing() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		// Baselines: without a session the server's comment count stays the same, no
		// api_comment_post request is made, and the login screen ("Forgot password?") shows.
		int before = server.comments(511).size();
		int from = GalleryTest.requestCount();
		Host host = postUnderFirstImage(false, "Anonymous words");
		assertEquals(before, server.comments(511).size());
		assertFalse(GalleryTest.requested(from, "api_comment_post"));
		assertTrue(host.text(), host.text().contains("Forgot password?"));
	}

	@Test
	public void closingTheLoginAPostAskedForShowsNoLoginError() throws Exception {
		Host host = postUnderFirstImage(false, "Anonymous words");
		// Back closes the login the post opened. The login screen must be gone and no "Unable to
		// login" toast shown.
		host.back();
		host.idle();
		assertFalse(host.text(), host.text().contains("Forgot password?"));
		assertFalse(ShadowToast.showedToast("Unable to login"));
	}
}
