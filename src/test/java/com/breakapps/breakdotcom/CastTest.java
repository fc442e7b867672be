package com.breakapps.breakdotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellalia.common.media.cast.CastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Casting: the cast button connects to the cast device, the video then opened goes to the remote
 * player and the mini controller shows it; the button again ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CastTest {

	private final CastManager cast = CastManager.getInstance();
	private Host host;

	@Test
	public void theCastButtonConnectsAndTheVideoPlaysOnTheCastDevice() throws Exception {
		castVideo();
		assertEquals(103, cast.getActiveContentId());
		assertEquals("Street Skate Session", cast.remotePlayer.getTitle());
		assertTrue(cast.miniController.isShown());
		String controller = ChannelNavigationTest.textOf(cast.miniController);
		assertTrue(controller, controller.contains("Street Skate Session") && controller.contains("Casting to Cast device"));
	}

	@Test
	public void theCastButtonAgainEndsTheSession() throws Exception {
		host = ChannelNavigationTest.mainScreen();
		Host.tap(host.find("Cast"));
		host.idle();
		assertTrue(cast.isConnected());

		Host.tap(host.find("Cast"));
		host.idle();
		assertFalse(cast.isConnected());
		assertNull(cast.remotePlayer);
		assertEquals(0, cast.getActiveContentId());
	}

	/** Connects from the main screen, opens a video of the home channel and plays it. */
	private void castVideo() throws Exception {
		host = ChannelNavigationTest.mainScreen();
		assertFalse(cast.isConnected());
		Host.tap(host.find("Cast"));
		host.idle();
		assertTrue(cast.isConnected());

		Host.tap(host.find("Street Skate Session"));
		host.idle();
		Host.tap(host.find("video_button_play"));
		host.idle();
	}

	/** The cast session outlives a test; it ends as the user would end it, then the app ends. */
	@After
	public void disconnect() {
		if (host != null && cast.isConnected()) {
			Host.tap(host.find("Cast"));
			host.idle();
		}
		Host.end();
	}
}
