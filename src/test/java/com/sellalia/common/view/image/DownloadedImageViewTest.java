/*
 * Each test starts the local content server, gives a DownloadedImageView a size, downloads the
 * server's thumbnail, and checks the success flags reported to the callback. The second test
 * covers the one-argument constructor used when the view is built in code.
 */
package com.sellalia.common.view.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.sellalia.common.util.AppRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadedImageViewTest {

	@Test
	public void loadsAnImageFromTheServerThroughTheAppRequestManager() throws InterruptedException {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Context context = RuntimeEnvironment.getApplication();
		DownloadedImageView view = new DownloadedImageView(context, null);
		// Laying the view out gives it a 40 by 40 size, since Glide waits for its target's size
		// before it loads.
		view.layout(0, 0, 40, 40);
		List<Boolean> results = download(view, server);

		// Glide.with returns the app's own request manager subclass here, so loads go through it.
		assertTrue(Glide.with(context) instanceof AppRequestManager);
		assertEquals(List.of(true), results);
		assertNotNull(view.getDrawable());
		// The server logs each request line, so this shows that the thumbnail was really fetched
		// from it.
		assertTrue(server.requests().stream().anyMatch(request -> request.contains("/img/thumb_40x40.png")));
	}

	@Test
	public void aViewMadeInCodeLoadsAnImageToo() throws InterruptedException {
		ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
		DownloadedImageView view = new DownloadedImageView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 40, 40);
		List<Boolean> results = download(view, server);

		assertEquals(List.of(true), results);
	}

	/** Downloads the server's 40x40 thumbnail into view and waits for the results it reports. */
	private static List<Boolean> download(DownloadedImageView view, ContentServer server) throws InterruptedException {
		List<Boolean> results = new ArrayList<>();
		// The callback appends one success flag per report, so the list [true] means exactly one
		// successful load.
		view.download(server.baseUrl() + "/img/thumb_40x40.png", Color.BLACK, (image, success) -> results.add(success), null);
		// The loop runs at most 200 rounds of 25 ms, about 5 s: idling runs Glide's callbacks
		// posted to the main thread, the sleep lets its background threads progress, and the loop
		// stops at the first result.
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		return results;
	}
}
