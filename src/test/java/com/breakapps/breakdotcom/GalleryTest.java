package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.GalleryFragment;
import com.sellalia.common.catalog.fragments.VerticalGalleryFragment;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.AppPreferences;

import contentserver.ContentServer;

/**
 * The gallery page, opened from the Photos channel in the layout the vertical-gallery test group
 * picks: the user swipes the horizontal pager through gallery 501's images to its end card, which
 * stays, replays the gallery and opens gallery 502; the vertical list runs on into gallery 502.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** Opens the Photos channel's first gallery with the test group stored as the user's (0 horizontal, 1 vertical). */
	private static Host openCoastalPhotos(int group) throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		AppPreferences.setAbTestValue(TagManagerWorker.ABTest.VERTICAL_GALLERY, "50,50");
		AppPreferences.setAbTestInt(TagManagerWorker.ABTest.VERTICAL_GALLERY, group);
		// the group is cached per process; a new start reads the stored one
		TagManagerWorker.ABTest.resetCachedGroups();
		Host host = Host.launch().pastLaunch();
		host.tap(host.find("Photos"));
		host.idle();
		host.tap(host.find("Coastal Photos"));
		host.idle();
		return host;
	}

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void horizontalGalleryPagesThroughTheImagesToTheEndCard() throws Exception {
		int pixels = ContentServer.start(ContentServer.DEFAULT_PORT).pixels().size();
		Host host = openCoastalPhotos(0);
		GalleryFragment gallery = (GalleryFragment) ((MainActivity) host.activity).getTopFragment();
		String screen = host.text();
		assertTrue(screen, screen.contains("Gallery: Coastal Photos") && screen.contains("1 of 3") && screen.contains("Lighthouse"));

		// the user swipes the pager on, to the third image
		ViewPager pager = gallery.pager;
		host.run(Arrays.asList("swipe left", "swipe left"));
		screen = host.text();
		assertTrue(screen, screen.contains("3 of 3") && screen.contains("Beach"));
		assertTrue(pixelOf(pixels, 513));

		// three images and the end card, and no page after it
		assertEquals(4, pager.getAdapter().getCount());
		// the end card shows on the screen and stays there as time passes
		host.run(Arrays.asList("swipe left", "wait 3"));
		screen = host.text();
		assertTrue(screen, screen.contains("Up next") && screen.contains("Replay") && !screen.contains(" of 3"));
		assertTrue(host.find("next_replay_item").getGlobalVisibleRect(new Rect()));

		// Share sends the gallery's title and link
		host.tap(host.find("next_share"));
		host.idle();
		Intent shared = shared(host);
		assertEquals("Coastal Photos", shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(ContentServer.start(ContentServer.DEFAULT_PORT).baseUrl() + "/share/gallery/501", shared.getStringExtra(Intent.EXTRA_TEXT));

		// Replay brings back the first image
		host.tap(host.find("next_replay_item"));
		host.idle();
		screen = host.text();
		assertTrue(screen, pager.getCurrentItem() == 0 && screen.contains("1 of 3") && screen.contains("Lighthouse"));

		// the end card offers the feed's next gallery and opens it
		host.run(Collections.nCopies(3, "swipe left"));
		TextView next = (TextView) host.find("next_title");
		assertEquals("City Lights", next.getText().toString());
		host.tap(next);
		host.idle();
		assertTrue(((MainActivity) host.activity).getTopFragment() != gallery);
		screen = host.text();
		assertTrue(screen, screen.contains("Gallery: City Lights") && screen.contains("1 of 2"));
	}

	/** A tap on Up next while Back still slides the page off the screen opens that gallery on top, and Back then returns to the first page. */
	@Test
	public void upNextTappedWhileBackClosesThePageOpensOnTop() throws Exception {
		Host host = openCoastalPhotos(0);
		GalleryFragment first = (GalleryFragment) ((MainActivity) host.activity).getTopFragment();
		// from the first gallery's end card to City Lights, and on to its end card
		host.run(Arrays.asList("swipe left", "swipe left", "swipe left", "tap next_title", "swipe left", "swipe left"));
		// Back closes the server's Welcome notification if it shows
		if (host.text().contains("Welcome\n")) host.run(Arrays.asList("back"));
		View next = host.find("next_title");
		host.back();
		// the page is still sliding away when the user taps its Up next
		Host.tap(next);
		host.idle();
		assertTrue(((MainActivity) host.activity).getTopFragment() != first);
		String screen = host.text();
		assertTrue(screen, screen.contains("Gallery: Coastal Photos") && screen.contains("1 of 3"));
		host.back();
		host.idle();
		assertTrue(((MainActivity) host.activity).getTopFragment() == first);
		screen = host.text();
		assertTrue(screen, screen.contains("Up next") && screen.contains("Replay"));
	}

	/** On a tablet the side panels take the page's height beside the ad, so Comments opens under the other panel. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletTheGallerysCommentsPanelOpens() throws Exception {
		Host host = openCoastalPhotos(0);
		host.tap(host.find("No Comments"));
		host.idle();
		View comments = (View) host.find("No Comments").getParent().getParent().getParent();
		assertTrue(String.valueOf(comments.getHeight()), comments.getHeight() > 200);
	}

	/** On a tablet the side column's More Galleries panel lists the next gallery, and a tap opens it. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletMoreGalleriesListsTheNextGalleryAndOpensIt() throws Exception {
		Host host = openCoastalPhotos(0);
		GalleryFragment gallery = (GalleryFragment) ((MainActivity) host.activity).getTopFragment();
		View panel = gallery.getView().findViewById(com.sellalia.common.catalog.R.id.related_frame);
		assertEquals("More Galleries\nCity Lights\n", Host.text(panel));
		Host.tap(((ViewGroup) panel.findViewById(com.sellalia.common.catalog.R.id.expandable_item_content)).getChildAt(0));
		host.idle();
		assertTrue(((MainActivity) host.activity).getTopFragment() != gallery);
		String screen = host.text();
		assertTrue(screen, screen.contains("Gallery: City Lights") && screen.contains("1 of 2"));
	}

	@Test
	public void savesTheShownImageToThePicturesOnceStorageIsAllowed() throws Exception {
		Host host = openCoastalPhotos(0);
		host.run(Arrays.asList("menu menu_download_image", "allow"));
		String screen = host.text();
		assertTrue(screen, screen.contains("Image saved"));
		// the server's image, which the app saves as a JPEG
		byte[] file = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Photos.example/511.jpg").toPath());
		byte[] image;
		try (InputStream in = new URL(ContentServer.start(ContentServer.DEFAULT_PORT).baseUrl() + "/img/photo-511_1280x720.jpg").openStream()) {
			image = in.readAllBytes();
		}
		Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
		Bitmap served = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertEquals(served.getWidth() + "x" + served.getHeight(), saved.getWidth() + "x" + saved.getHeight());
		// its colour, each channel within the JPEG's rounding
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Math.abs((served.getPixel(640, 360) >> shift & 0xff) - (saved.getPixel(640, 360) >> shift & 0xff)) <= 2);
		}
	}

	/** On a tablet the slideshow counts its delay down on the clock and moves on to the next image by itself. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
	public void onATabletTheSlideshowMovesOnByItself() throws Exception {
		Host host = openCoastalPhotos(0);
		host.run(Arrays.asList("tap pager", "tap Slideshow", "wait 3"));
		assertTrue(host.text(), host.text().contains("1 of 3"));
		host.run(Arrays.asList("wait 3"));
		assertTrue(host.text(), host.text().contains("2 of 3"));
	}

	@Test
	public void verticalGalleryListsTheImagesAndRunsOnIntoTheNextGallery() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		int from = requestCount();
		Host host = openCoastalPhotos(1);
		assertTrue(((MainActivity) host.activity).getTopFragment() instanceof VerticalGalleryFragment);
		String screen = host.text();
		assertTrue(screen, screen.contains("Coastal Photos (3 pictures)") && screen.contains("1 of 3") && screen.contains("Lighthouse"));

		RecyclerView list = (RecyclerView) host.find("gallery_recycler");
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			list.scrollBy(0, 1500);
			host.idle();
			seen.append(host.text());
		}
		screen = seen.toString();
		assertTrue(screen, screen.contains("City Lights (2 pictures)") && screen.contains("2 of 2") && screen.contains("Tower"));
		assertTrue(requested(from, "uri=gallery%2Fid-502"));
		// the end of the feed: the list stops after the last gallery
		int count = list.getAdapter().getItemCount();
		list.scrollBy(0, 3000);
		host.idle();
		assertEquals(count, list.getAdapter().getItemCount());
	}

	/** What the last share chooser the app started sends. */
	static Intent shared(Host host) {
		Intent chooser = null;
		for (Intent intent; (intent = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) chooser = intent;
		}
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Whether a request since the from-th one the server had contains the part. */
	static boolean requested(int from, String part) {
		List<String> requests = ContentServer.start(ContentServer.DEFAULT_PORT).requests();
		for (String request : requests.subList(Math.min(from, requests.size()), requests.size())) {
			if (request.contains(part)) return true;
		}
		return false;
	}

	static int requestCount() {
		return ContentServer.start(ContentServer.DEFAULT_PORT).requests().size();
	}

	/** Whether a pixel since the from-th one counted a view of the image. */
	private static boolean pixelOf(int from, int imageId) {
		List<Map<String, String>> pixels = ContentServer.start(ContentServer.DEFAULT_PORT).pixels();
		for (Map<String, String> pixel : pixels.subList(from, pixels.size())) {
			if (String.valueOf(imageId).equals(pixel.get("c"))) return true;
		}
		return false;
	}
}
