package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.PlaylistFragment;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.media.video.VideoPlayback;
import com.sellalia.common.media.video.VideoResolutionPlayer;
import com.sellalia.common.media.video.VideoView;

import contentserver.ContentServer;

/** Videos opened from the main screen: playback and its controls, playlists, background audio, premium previews, YouTube in the browser. */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

	private ContentServer server;
	private AudioService audio;

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void opensAPlaylistFromTheMainScreen() throws Exception {
		Host host = openFromMainScreen("Best of Extreme");

		assertTrue(String.valueOf(top(host)), top(host) instanceof PlaylistFragment);
		String screen = host.text();
		assertTrue(screen, screen.contains("Playlist: Best of Extreme"));
		// the first child is on the page, and the children are listed in order
		assertTrue(screen, screen.contains("A fast run down a forest trail, filmed from the handlebars."));
		String children = screen.substring(screen.indexOf("Up next"));
		assertTrue(screen, children.indexOf("Mountain Bike Descent") >= 0
				&& children.indexOf("Mountain Bike Descent") < children.indexOf("Street Skate Session")
				&& children.indexOf("Street Skate Session") < children.indexOf("Ocean Waves Timelapse"));
		// the playlist's stats pixel: its id and its number of children
		boolean pixel = false;
		for (Map<String, String> sent : server.pixels()) {
			pixel |= "api_stats_pixel".equals(sent.get("pixel")) && "201".equals(sent.get("c")) && "3".equals(sent.get("cc"));
		}
		assertTrue(server.pixels().toString(), pixel);

		// when the first child ends, the page goes on to the next one
		host.advance(Duration.ofSeconds(30));
		assertTrue(String.valueOf(top(host)), top(host) instanceof PlaylistFragment);
		assertTrue(host.text(), host.text().contains("Skateboarding through the old town at sunrise."));
	}

	/** Held upright, a tablet's video page fills its Up next row under the video, beside its side panels. */
	@Test
	@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
	public void onAnUprightTabletAVideosUpNextListsTheNextVideos() throws Exception {
		Host host = openFromMainScreen("Mountain Bike Descent");
		assertEquals("Kitten Meets Mirror\nStreet Skate Session\nCliff Diving Highlights\nOcean Waves Timelapse\nLive: Night Sky Watch\n",
				Host.text(host.find("playlist_up_next_thumbnails_list")));
		assertTrue(!host.activity.findViewById(com.sellalia.common.catalog.R.id.playlist_up_next_loading).isShown());
		String screen = host.text();
		assertTrue(screen, screen.contains("More Videos") && screen.contains("3 Comments"));
	}

	/** On a phone a video page places its ad under its details, and the ad shows there. */
	@Test
	public void aVideoPageOnAPhoneShowsItsAd() throws Exception {
		Host host = openFromMainScreen("Street Skate Session");
		host.scroll("Ad");
		View ad = host.find("Ad");
		View page = ((MainActivity) host.activity).getTopFragment().getView();
		while (ad != null && ad != page) ad = ad.getParent() instanceof View ? (View) ad.getParent() : null;
		assertTrue(host.text(), ad == page);
	}

	@Test
	public void playsAVideoThatItsControlsPauseAndResume() throws Exception {
		Host host = openFromMainScreen("Street Skate Session");
		// a video without comments: its tab's label has no count
		assertEquals("Comments", ((TextView) host.find("content_details_tab_comments")).getText().toString());
		// the up-next strip shows a thumbnail-wide row with its title
		TextView next = ((ViewGroup) host.find("playlist_up_next_thumbnails_list")).getChildAt(0).findViewById(com.sellalia.common.catalog.R.id.title);
		assertTrue(next.getText() + " " + next.getWidth(), "Cliff Diving Highlights".contentEquals(next.getText()) && next.getWidth() > 100);
		Host.tap(host.find("video_root"));
		host.idle();
		Host.tap(host.find("video_ctrl_pause_btn"));
		host.idle();
		String paused = ((TextView) host.find("video_ctrl_time_position")).getText().toString();
		host.advance(Duration.ofSeconds(5));
		assertEquals(paused, ((TextView) host.find("video_ctrl_time_position")).getText().toString());
		Host.tap(host.find("video_ctrl_play_btn"));
		host.advance(Duration.ofSeconds(2));
		assertNotEquals(paused, ((TextView) host.find("video_ctrl_time_position")).getText().toString());
	}

	/** On a tablet (a phone goes fullscreen by turning, without the button) the player's fullscreen button hides the navigation bar too. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void theFullscreenButtonHidesTheNavigationBar() throws Exception {
		Host host = openFromMainScreen("Street Skate Session");
		Host.tap(host.find("video_root"));
		host.idle();
		Host.tap(host.find("video_ctrl_fullscreen_stretch_btn"));
		host.advance(Duration.ofSeconds(1));
		int shown = host.activity.getWindow().getDecorView().getSystemUiVisibility();
		assertTrue(Integer.toHexString(shown), (shown & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
	}

	/** On a tablet the player takes 800 ms to fill the screen; a tap on its shrink button meanwhile turns it back at once. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void theShrinkButtonTurnsBackAGrowingPlayer() throws Exception {
		Host host = openFromMainScreen("Street Skate Session");
		Host.tap(host.find("video_root"));
		host.idle();
		View root = host.find("video_root");
		int windowed = root.getWidth();
		int[] tapped = {0}, last = {0}, grew = {0};
		root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (tapped[0] > 0 && right - left > last[0]) grew[0] = right - left;
			// the user taps the shrink button once the player has grown to 850 px wide
			if (tapped[0] == 0 && right - left >= 850) {
				tapped[0] = right - left;
				Host.tap(host.find("video_ctrl_fullscreen_shrink_btn"));
			}
			last[0] = right - left;
		});
		Host.tap(host.find("video_ctrl_fullscreen_stretch_btn"));
		host.advance(Duration.ofSeconds(2));
		// from the tap on, it only shrinks, back to its place on the page
		assertTrue(tapped[0] + " then " + grew[0], tapped[0] > 0 && grew[0] == 0);
		assertEquals(windowed, root.getWidth());
	}

	@Test
	public void aYouTubeVideoWithoutThePlayerOrPlayOpensInTheBrowser() throws Exception {
		Host host = openFromMainScreen("Street Skate Session", false);
		Host.tap(host.find("Cliff Diving Highlights"));
		host.idle();
		assertTrue(host.text(), host.text().contains("This video can be watched in your browser."));
		Host.tap(host.find("Open in Browser"));
		Intent browser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// the video's share page, through the server's browser redirect
		assertEquals(server.baseUrl() + "/api_browser_redirect?url=" + Uri.encode(server.baseUrl() + "/share/video/104"), String.valueOf(browser.getData()));
	}

	@Test
	public void aVideoGoesOnAsBackgroundAudioWhileTheAppIsAway() throws Exception {
		Host host = openFromMainScreen("Street Skate Session");
		long left = player(host).getCurrentPosition();
		host.controller.pause().stop();
		host.idle();
		// the service plays the video's sound on from where the picture left, under its notification
		assertTrue(audio.isPlaying());
		assertTrue(audio.getCurrentPosition() >= left);
		Notification notification = shadowOf(audio).getLastForegroundNotification();
		assertEquals("Street Skate Session", notification.extras.getString(Notification.EXTRA_TITLE));
		host.advance(Duration.ofSeconds(3));
		long heard = audio.getCurrentPosition();

		host.controller.restart().start().resume();
		host.idle();
		// back on screen, the video takes over from the sound, and the service stops
		assertTrue(!audio.isPlaying() && shadowOf(audio).getLastForegroundNotification() == null);
		assertTrue(player(host).isPlaying() && player(host).getCurrentPosition() >= heard);
	}

	@Test
	public void aPremiumVideoPlaysItsFreePreviewsThenItsPreviewClip() throws Exception {
		// the previews and views of earlier tests in this JVM are not this user's
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		((Map<?, ?>) ReflectionHelpers.getField(server, "previewsUsed")).clear();
		int mark = server.pixels().size();
		Host host = openFromMainScreen("Desert Rally Finale");
		List<Integer> played = new ArrayList<>();
		for (int view = 1; view <= 3; view++) {
			if (view > 1) {
				host.back();
				host.idle();
				Host.tap(host.find("Desert Rally Finale"));
				host.advance(Duration.ofSeconds(6));
			}
			played.add(videoView(host.activity.getWindow().getDecorView()).mediaHolder.getContentId());
			// the server counts a preview at the view's first pixel, which the player sends in its own time
			for (int wait = 0; wait < 50 && viewsStarted(mark) < view; wait++) host.advance(Duration.ofMillis(200));
		}
		// two free previews of the full video, then the clip that stands for it
		assertEquals(Arrays.asList(109, 109, 1091), played);
	}

	private int viewsStarted(int mark) {
		int started = 0;
		for (Map<String, String> sent : server.pixels().subList(mark, server.pixels().size())) {
			if ("vw".equals(sent.get("event")) && "0".equals(sent.get("pos"))) started++;
		}
		return started;
	}

	private static VideoView videoView(View view) {
		if (view instanceof VideoView) return (VideoView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			VideoView found = videoView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Boots the app (on a device with Play or without), goes past the launch, taps the item on the
	 * main screen and waits until it plays.
	 */
	private Host openFromMainScreen(String title) throws Exception {
		return openFromMainScreen(title, true);
	}

	private Host openFromMainScreen(String title, boolean play) throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch(null, play).pastLaunch();
		audio = host.audio;
		host.scroll(title);
		Host.tap(host.find(title));
		// a preroll ad, if the video gets one, plays out first
		for (int wait = 0; wait < 100 && !(player(host) instanceof VideoResolutionPlayer && player(host).isPlaying()); wait++) {
			host.advance(Duration.ofMillis(200));
		}
		return host;
	}

	private static VideoPlayback player(Host host) {
		VideoView video = videoView(host.activity.getWindow().getDecorView());
		return video != null ? video.getActivePlayer() : null;
	}

	private static Object top(Host host) {
		return ((MainActivity) host.activity).getTopFragment();
	}
}
