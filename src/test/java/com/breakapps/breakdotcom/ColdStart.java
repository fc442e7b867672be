package com.breakapps.breakdotcom;

import com.sellalia.common.activities.splash.SplashActivityWorker;
import com.sellalia.common.catalog.activity.ChannelNavigator;
import com.sellalia.common.catalog.activity.MainActivity;

import java.time.Duration;

import org.robolectric.util.ReflectionHelpers;

/**
 * A cold start in these tests: a new process, and the user answering the cold start's location
 * request and closing its dialogs (Skip, What's New and the server's Welcome notification).
 */
final class ColdStart {

	static final int LOCATION_REQUEST = 200;

	private ColdStart() {
	}

	/**
	 * A cold start is a new process: the splash and start state the app keeps in static fields
	 * begins afresh, as the JVM that runs the tests keeps them from one test to the next.
	 */
	static void newProcess() {
		ReflectionHelpers.setStaticField(SplashActivityWorker.class, "contentInflated", false);
		ReflectionHelpers.setStaticField(SplashActivityWorker.class, "splashActive", false);
		ReflectionHelpers.setStaticField(SplashActivityWorker.class, "splashEnabled", true);
		ReflectionHelpers.setStaticField(SplashActivityWorker.class, "instance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "sStarted", false);
		ReflectionHelpers.setStaticField(ChannelNavigator.class, "channels", null);
		ReflectionHelpers.setStaticField(ChannelNavigator.class, "channelItems", null);
	}

	/** Answers the location request the cold start makes. */
	static void answerLocation(Host host, boolean granted) {
		host.answerPermission(granted);
		host.idle();
	}

	/** Launches and goes past the cold start: location denied, lean ad skipped, release notes closed. */
	static Host toMainScreen() throws Exception {
		newProcess();
		Host host = Host.launch();
		answerLocation(host, false);
		host.advance(Duration.ofSeconds(4));
		Host.tap(host.find("Skip"));
		host.idle();
		Host.tap(host.find("OK"));
		host.idle();
		// then the server's in-app notification, closed with Back
		host.find("Welcome");
		host.back();
		host.idle();
		return host;
	}
}
