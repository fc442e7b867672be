/*
 * Article 301 is opened through MainActivity.openContent with a ContentItem built from JSON (id
 * 301, contentType 8), the way a list row's tap opens it, or through scripted steps from the main
 * screen. The tests then check the rows of the FeedFragment that opens, the playback of its
 * podcast, a deep link followed from the article and the share intent. Rows are read by walking
 * the view tree: findList finds the fragment's list, and describe turns each row into the HTML its
 * web views were given, with a marker for an inline video player. The request and share checks use
 * GalleryTest's helpers.
 */
package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.FeedFragment;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.media.video.VideoView;

import contentserver.ContentServer;

/** The article page: article 301 opens as a FeedFragment whose rows render its sections in order, its podcast playing. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void articleShowsItsSectionsInOrder() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		// The request count is noted before the article is opened, so the later check only looks
		// at requests sent after this point.
		int from = GalleryTest.requestCount();
		MainActivity activity = (MainActivity) host.activity;
		// as a list row's tap opens it
		activity.openContent(new ContentItem(new JSONObject().put("id", 301).put("contentType", 8).put("title", "How We Film Timelapses"), null), 0);
		host.idle();
		assertTrue(activity.getTopFragment() instanceof FeedFragment);
		assertTrue(host.text(), host.text().contains("How We Film Timelapses"));

		ListView list = findList(activity.getTopFragment().getView());
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		// getView with no view to reuse builds every row, including rows that are off screen.
		for (int i = 0; i < adapter.getCount(); i++) {
			describe(adapter.getView(i, null, list), rows);
		}
		String page = rows.toString();
		// Each search starts from the last match, which checks the order. If "[video]" appeared
		// only before "steady tripod", video would be -1 and the assertion would fail.
		int first = page.indexOf("steady tripod");
		int video = page.indexOf("[video]", first);
		int last = page.indexOf("one frame every four seconds", video);
		assertTrue(page, first >= 0 && video > first && last > video);
		// the sections carry the article style sheet, with the colours filled in
		assertTrue(page, page.contains("background-color: rgba(") && !page.contains("<style type=\"text/css\">null"));
		assertTrue(GalleryTest.requested(from, "uri=article%2Fid-301"));
	}

	@Test
	public void anArticlesAudioPlaysWithItsControls() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		((MainActivity) host.activity).openContent(new ContentItem(new JSONObject().put("id", 301).put("contentType", 8).put("title", "How We Film Timelapses"), null), 0);
		// Advancing the clock by three seconds gives the first section's podcast time to start on
		// its own.
		host.advance(Duration.ofSeconds(3));
		AudioService audio = host.audio;

		// the podcast in its first section plays on its own, and its audio pixel goes out
		assertTrue(audio.isPlaying());
		assertEquals(server.baseUrl() + "/media/audio/110.mp3", audio.sourceUrl);
		// The audio pixel is matched by its "c" parameter, which carries the same 110 as the audio
		// file's name.
		assertTrue(server.pixels().toString(), server.pixels().stream().anyMatch(sent -> "110".equals(sent.get("c"))));
		Host.tap(host.find("video_ctrl_pause_btn"));
		host.advance(Duration.ofSeconds(2));
		// The position is read after two paused seconds; it must be above zero, and after two more
		// seconds of play it must be greater still.
		long paused = audio.getCurrentPosition();
		assertTrue(!audio.isPlaying() && paused > 0);
		Host.tap(host.find("video_ctrl_play_btn"));
		host.advance(Duration.ofSeconds(2));
		assertTrue(audio.isPlaying() && audio.getCurrentPosition() > paused);
	}

	@Test
	public void anOpenArticleSurvivesALinkAndTheLinkedGalleryOpens() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		// The link arrives while the article is open; the gallery it names must open at "1 of 2".
		host.run(Arrays.asList("scroll How We Film Timelapses", "tap How We Film Timelapses", "wait 2", "link breakapp://gallery/502", "wait 3"));
		String screen = host.text();
		assertTrue(screen, screen.contains("1 of 2") && screen.contains("Bridge"));
	}

	@Test
	public void anArticlesShareSendsItsTitleAndLink() throws Exception {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch().pastLaunch();
		host.run(Arrays.asList("scroll How We Film Timelapses", "tap How We Film Timelapses"));
		// the menu offers no item the article has no action for
		assertNull(Shadows.shadowOf(host.activity).getOptionsMenu().findItem(R.id.menu_favorite));
		host.menu("menu_share");
		host.idle();
		Intent shared = GalleryTest.shared(host);
		assertEquals("How We Film Timelapses", shared.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text is the server's share link for article 301, and the subject is the
		// article's title.
		assertEquals(server.baseUrl() + "/share/article/301", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Searches depth-first and returns the first ListView in child order, or null if the tree has
	 * none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The HTML each web view of a row was given, and [video] for an inline player. */
	private static void describe(View view, StringBuilder out) {
		if (view instanceof WebView) {
			// Robolectric's shadow keeps the last loadDataWithBaseURL call; a web view that was
			// given nothing adds an empty line.
			ShadowWebView.LoadDataWithBaseURL data = Shadows.shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			out.append(data != null ? data.data : "").append('\n');
		} else if (view instanceof VideoView) {
			out.append("[video]\n");
		} else if (view instanceof ViewGroup) {
			// Other groups are walked in child order, so the text follows the order of the layout.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
