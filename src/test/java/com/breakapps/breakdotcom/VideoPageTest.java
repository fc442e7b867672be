package com.breakapps.breakdotcom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.fragments.PlaylistFragment;
import com.sellalia.common.catalog.fragments.VideoFragment;
import com.sellalia.common.media.audio.AudioService;

import contentserver.ContentServer;

/** A video opened from the main screen, and the playlist opened from its page. */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

	private ContentServer server;

	@Test
	public void opensAPlaylistFromAVideoPage() throws Exception {
		Host host = openFromMainScreen("Street Skate Session");
		Host.tap(host.find("Best of Extreme"));
		host.idle();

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
	}

	/**
	 * Boots the app as a device would run it (location granted, the audio service bound, the
	 * server's media 30 s long, surfaces made for the video), lets the launch ad be skipped and
	 * taps the item on the main screen.
	 */
	private Host openFromMainScreen(String title) throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		Host host = Host.launch();
		// the first start in a process shows a launch ad, whose skip button shows after 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		host.idle();
		View skip = null;
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			View found = window.findViewById(R.id.lean_ad_skip);
			if (found != null && found.isShown()) skip = found;
		}
		if (skip != null) {
			Host.tap(skip);
			host.idle();
		}
		Host.tap(host.find(title));
		host.idle();
		createSurfaces(host.activity.getWindow().getDecorView());
		host.idle();
		return host;
	}

	private static Object top(Host host) {
		return ((MainActivity) host.activity).getTopFragment();
	}

	private boolean requested(String resource, String part) {
		for (String request : server.requests()) {
			if (request.contains(resource) && request.contains(part)) return true;
		}
		return false;
	}

	/** A device's compositor makes each shown SurfaceView's surface. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView && view.isShown()) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 1, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}
}
