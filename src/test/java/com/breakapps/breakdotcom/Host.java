package com.breakapps.breakdotcom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.facebook.FacebookSdk;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start command: boots the manifest's launcher activity, runs steps on it
 * as a user would, and writes screenshots and the screen's text under target/start/.
 */
final class Host {

	static final Path OUT = Paths.get("target", "start");

	/** The windows whose frames update their surface views. */
	private static final Set<View> WINDOWS = Collections.newSetFromMap(new WeakHashMap<>());

	final ActivityController<? extends Activity> controller;
	final Activity activity;
	/** The app's audio service, which the device creates when the app binds it. */
	final AudioService audio;

	private Host(ActivityController<? extends Activity> controller, AudioService audio) {
		this.controller = controller;
		this.activity = controller.get();
		this.audio = audio;
	}

	/** Starts the launcher activity that the manifest names, as the launcher would. */
	static Host launch() throws ClassNotFoundException {
		return launch(null);
	}

	/** Starts the launcher activity with a link to view (none: as the launcher would). */
	static Host launch(Uri link) throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// a device's connection has a type name, as the app's network label reads it
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(link);
		// the app checks once per process whether Play and YouTube are there; each launch is on this test's device
		ReflectionHelpers.setStaticField(Utils.class, "hasPlayStore", null);
		for (String check : new String[] {"defaultSupported", "youTubeApiAvailable", "videoSupported"}) {
			ReflectionHelpers.setStaticField(PlaybackSupport.class, check, null);
		}
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(app, AudioService.class);
		shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
		Host host = new Host(Robolectric.buildActivity(launcher, intent).setup(), audio);
		host.idle();
		return host;
	}

	/**
	 * Goes past the start as a user does: answers the location request (denied) if one was made,
	 * skips the launch ad once it offers to, and closes the release notes if they show.
	 */
	Host pastLaunch() {
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
			idle();
		}
		advance(Duration.ofSeconds(6));
		for (String button : new String[] {"Skip", "OK"}) {
			if (text().contains(button + "\n")) {
				tap(find(button));
				idle();
			}
		}
		return this;
	}

	/** Runs the clock on by the given time, a frame each 100 ms, then waits until idle. */
	void advance(Duration time) {
		for (long ms = 0; ms < time.toMillis(); ms += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			draw();
		}
		idle();
	}

	/**
	 * Runs the main looper, drawing the windows each round as a screen does, and waits until no
	 * thread runs the app's code or a request.
	 */
	void idle() {
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			draw();
			quiet = busy() ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			if (entry.getKey() == Thread.currentThread() || entry.getKey().getName().contains("ConnectionPool")) continue;
			// a thread that sleeps between polls (a player's progress) waits for the clock, not for work
			if (entry.getValue().length > 0 && "sleep".equals(entry.getValue()[0].getMethodName())) continue;
			for (StackTraceElement frame : entry.getValue()) {
				String name = frame.getClassName();
				if (name.startsWith("com.sellalia.") || name.startsWith("com.breakapps.") || name.startsWith("okhttp3.")) return true;
			}
		}
		return false;
	}

	/**
	 * The Facebook SDK's start-up provider (in the manifest) needs the maker's Facebook app id,
	 * which this build leaves empty; the SDK is started as with one.
	 */
	static void startFacebookSdk() {
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.setApplicationId("0");
			FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		}
	}

	/** Runs the steps, one a line: tap, type, back, menu, idle, shot (# starts a comment). */
	void run(List<String> steps) throws IOException {
		for (String line : steps) {
			String[] step = line.trim().split("\\s+", 3);
			switch (step[0]) {
				case "tap": tap(find(line.trim().substring(4).trim())); break;
				case "type": ((EditText) find(step[1])).setText(step.length > 2 ? step[2] : ""); break;
				case "back": back(); break;
				case "menu": menu(line.trim().substring(5).trim()); break;
				case "idle": break;
				case "shot": shot(step[1]); break;
				case "": break;
				default: if (!step[0].startsWith("#")) throw new IllegalArgumentException("Unknown step: " + line);
			}
			idle();
		}
	}

	/** The visible view whose id name, text, hint or description is the given one, top window first. */
	View find(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View found = find(windows.get(i), name, id);
			if (found != null) return found;
		}
		throw new AssertionError("No view named " + name + " on the screen:\n" + text());
	}

	private static View find(View view, String name, int id) {
		if (!view.isShown()) return null;
		if (id != 0 && view.getId() == id) return view;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (name.contentEquals(text.getText()) || (text.getHint() != null && name.contentEquals(text.getHint()))) return view;
		}
		if (view.getContentDescription() != null && name.contentEquals(view.getContentDescription())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), name, id);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the view, or the nearest one above it that takes taps or is a list's row. */
	static void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		view.performClick();
	}

	void back() {
		List<View> windows = windows();
		View top = windows.get(windows.size() - 1);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Chooses the options-menu item with that title or id name. */
	void menu(String name) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id || (item.getTitle() != null && name.contentEquals(item.getTitle()))) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("No menu item " + name);
	}

	private static List<View> windows() {
		List<View> windows = new ArrayList<>();
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (view.isShown()) windows.add(view);
		}
		return windows;
	}

	/** The text of every visible text view, one a line, window by window. */
	String text() {
		StringBuilder out = new StringBuilder();
		for (View window : windows()) collect(window, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Every window drawn in its place. */
	private Bitmap draw() {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] at = new int[2];
		for (View window : windows()) {
			// a frame's drawing time, as the window's own draw sets it, so that view animations run
			ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			dropFinishedDisappearing(window);
			if (WINDOWS.add(window)) {
				// before each of the window's frames
				window.getViewTreeObserver().addOnPreDrawListener(() -> {
					composite(window);
					return true;
				});
			}
			window.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}

	/** Each shown SurfaceView's surface follows the screen, as at a device's frame. */
	private static void composite(View view) {
		if (view instanceof SurfaceView) {
			((ShadowDeviceSurfaceView) Shadow.extract(view)).update();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) composite(((ViewGroup) view).getChildAt(i));
		}
	}

	/**
	 * Robolectric's own frame can leave a removed view whose fade has ended among its parent's
	 * disappearing children, where a device's renderer lets it go; it is let go here.
	 */
	private static void dropFinishedDisappearing(View view) {
		if (!(view instanceof ViewGroup)) return;
		ViewGroup group = (ViewGroup) view;
		List<View> disappearing = ReflectionHelpers.getField(group, "mDisappearingChildren");
		if (disappearing != null && !disappearing.isEmpty() && disappearing.stream().allMatch(child -> child.getAnimation() == null)) {
			group.clearDisappearingChildren();
		}
		for (int i = 0; i < group.getChildCount(); i++) dropFinishedDisappearing(group.getChildAt(i));
	}

	/** Writes target/start/NAME.png, the screen, and NAME.txt, its text. */
	void shot(String name) throws IOException {
		Files.createDirectories(OUT);
		try (FileOutputStream png = new FileOutputStream(OUT.resolve(name + ".png").toFile())) {
			draw().compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		Files.write(OUT.resolve(name + ".txt"), text().getBytes(StandardCharsets.UTF_8));
	}
}
