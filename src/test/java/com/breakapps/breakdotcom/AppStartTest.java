package com.breakapps.breakdotcom;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/**
 * The start: the manifest's application and launcher activity boot through the splash to the
 * main screen, with the channels from the content server. With -Dsteps=FILE it then runs the
 * file's steps (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	/** The app ends with the test, as the user closes it. */
	@After
	public void end() {
		Host.end();
	}

	@Test
	public void startsToTheMainScreenWithTheServersChannels() throws Exception {
		ContentServer.start(ContentServer.DEFAULT_PORT);
		Host host = Host.launch();
		host.shot("start");

		String screen = host.text();
		assertTrue(screen, screen.contains("Home") && screen.contains("Movies") && screen.contains("Photos"));

		String steps = System.getProperty("steps");
		if (steps != null && !steps.isEmpty()) {
			host.run(Files.readAllLines(Paths.get(steps)));
			host.shot("end");
		}
	}
}
