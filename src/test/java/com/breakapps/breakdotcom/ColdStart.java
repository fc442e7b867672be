package com.breakapps.breakdotcom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import com.android.vending.billing.BillingStandIn;
import com.sellalia.common.activities.splash.SplashActivityWorker;
import com.sellalia.common.catalog.activity.MainActivity;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the app starts on in these tests: Google Play installed with its (unpaid) billing
 * service, and the user answering the cold start's location request and closing its dialogs.
 * (Skip, What's New and the server's Welcome notification).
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
	}

	/** Installs Play and its billing service on the device, the billing stand-in back to unpaid. */
	static void installPlay() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(play);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", service.serviceInfo.name), new Binder());
		BillingStandIn.reset();
	}

	/** Answers the location request the cold start makes. */
	static void answerLocation(Host host, boolean granted) {
		host.activity.onRequestPermissionsResult(LOCATION_REQUEST, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		host.idle();
	}

	/** Launches with Play installed and goes past the cold start: location denied, lean ad skipped, release notes closed. */
	static Host toMainScreen() throws Exception {
		newProcess();
		installPlay();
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
