package com.breakapps.breakdotcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import com.android.vending.billing.BillingStandIn;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.receiver.ShareReceiver;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import contentserver.ContentServer;

/**
 * The host's part of the start command: boots the manifest's launcher activity, runs steps on it
 * as a user would, and writes screenshots and the screen's text under target/start/.
 */
final class Host {

	static final Path OUT = Paths.get("target", "start");

	/** The windows whose frames update their surface views. */
	private static final Set<View> WINDOWS = Collections.newSetFromMap(new WeakHashMap<>());
	/** The activities launched in this test, which end with it. */
	private static final List<Host> LAUNCHED = new ArrayList<>();

	final ActivityController<? extends Activity> controller;
	final Activity activity;
	/** The app's audio service, which the device creates when the app binds it. */
	final AudioService audio;
	/** The toasts shown so far, and when the last of them came on the screen. */
	private int toasts;
	private long toastShownAt;
	/** The activities started so far that the last shot has told of. */
	private int startedActivitiesTold;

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
		return launch(link, true);
	}

	/** Starts the launcher activity on a device with Google Play or without it. */
	static Host launch(Uri link, boolean play) throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// a device's connection has a type name, as the app's network label reads it
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// and its external storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(link);
		// the app checks once per process whether Play and YouTube are there; each launch is on this test's device
		ReflectionHelpers.setStaticField(Utils.class, "hasPlayStore", null);
		for (String check : new String[] {"defaultSupported", "youTubeApiAvailable", "videoSupported"}) {
			ReflectionHelpers.setStaticField(PlaybackSupport.class, check, null);
		}
		// a new process has no share-result receiver registered yet
		ReflectionHelpers.setStaticField(ShareReceiver.class, "receiver", null);
		if (play) installPlay((Application) app);
		// the device decodes the server's media: its ad is 5 s long, as its VAST says, the rest 30 s, each ready after 0.3 s
		DataSource ad = DataSource.toDataSource("http://127.0.0.1:" + ContentServer.DEFAULT_PORT + "/ad.mp4");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ad.equals(source) ? 5000 : 30000, 300));
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(app, AudioService.class);
		shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.onBind(bind));
		Host host = new Host(Robolectric.buildActivity(launcher, intent).setup(), audio);
		LAUNCHED.add(host);
		host.idle();
		return host;
	}

	/**
	 * Ends the app as closing it on a device does, called by each test's @After: the activities that
	 * this test launched finish and are paused, stopped and destroyed, and the test waits until their
	 * work is done, so none of their players runs on into the next test.
	 */
	static void end() {
		for (Host host : LAUNCHED) {
			host.activity.finish();
			host.controller.close();
			host.idle();
		}
		LAUNCHED.clear();
	}

	/**
	 * Goes past the start as a user does: answers the location request (denied) if one was made,
	 * skips the launch ad once it offers to, and closes the release notes if they show.
	 */
	Host pastLaunch() {
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			answerPermission(false);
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

	/** Installs Play and its billing service on the device, the billing stand-in back to unpaid. */
	private static void installPlay(Application app) {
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

	/** Answers the pending permission request as the system's dialog would: allowed or denied. */
	void answerPermission(boolean allowed) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allowed) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// the dialog has gone, so the activity may ask again (its next request is not turned away as a second one at a time)
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/**
	 * Runs the steps, one a line: tap, switch, type, enter, scroll, swipe, back, menu, allow, deny, facebook,
	 * twitter, date, link, wait, idle, shot (# starts a comment).
	 */
	void run(List<String> steps) throws IOException {
		for (String line : steps) {
			// a comment starts with # at the line's start or after a space
			line = line.replaceFirst("(^|\\s)#.*", "").trim();
			String[] step = line.split("\\s+", 3);
			String rest = line.substring(step[0].length()).trim();
			switch (step[0]) {
				case "tap": tap(findTappable(rest)); break;
				case "switch": tap(findSwitch(rest)); break;
				case "type": ((EditText) find(step[1])).setText(step.length > 2 ? step[2] : ""); break;
				case "enter": enter(rest); break;
				case "scroll": scroll(rest); break;
				case "swipe": swipe(step[1], step.length > 2 ? step[2] : null); break;
				case "back": back(); break;
				case "menu": menu(rest); break;
				case "allow": answerPermission(true); break;
				case "deny": answerPermission(false); break;
				case "facebook": facebook(rest); break;
				case "twitter": twitter(rest); break;
				case "date": date(LocalDate.parse(rest)); break;
				case "link": link(Uri.parse(rest)); break;
				case "wait": advance(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000))); break;
				case "idle": break;
				case "shot": shot(step[1]); break;
				case "": break;
				default: throw new IllegalArgumentException("Unknown step: " + line);
			}
			idle();
		}
	}

	/** The visible view whose id name, text, hint or description is the given one, top window first. */
	View find(String name) {
		View found = findShown(name);
		if (found == null) throw new AssertionError("No view named " + name + " on the screen:\n" + text());
		return found;
	}

	/** The view named so; of several shown, the first that takes a tap, if one does. */
	private View findTappable(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View found = findShown(view -> named(view, name, id) && tapTarget(view) != null);
		return found != null ? found : find(name);
	}

	/** The view a tap on this one reaches: it, or the nearest one above it that takes taps or is a list's row; null if none does. */
	private static View tapTarget(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable() || v.getParent() instanceof AdapterView) return v;
		}
		return null;
	}

	/** The shown switch in the row whose label is the given one. */
	private View findSwitch(String label) {
		View found = findShown(view -> view instanceof Switch && labelled((ViewGroup) view.getParent(), label));
		if (found == null) throw new AssertionError("No switch in a row named " + label + " on the screen:\n" + text());
		return found;
	}

	private static boolean labelled(ViewGroup row, String label) {
		for (int i = 0; i < row.getChildCount(); i++) {
			if (named(row.getChildAt(i), label, 0)) return true;
		}
		return false;
	}

	private View findShown(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		return findShown(view -> named(view, name, id));
	}

	/** The first view on the screen that matches, top window first. */
	private View findShown(Predicate<View> match) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View found = find(windows.get(i), match);
			if (found != null) return found;
		}
		return null;
	}

	/** Scrolls the shown lists down, then up, half a screen at a time, until the view named so shows. */
	void scroll(String name) {
		for (int direction : new int[] {1, -1}) {
			for (int page = 0; page < 50 && findShown(name) == null; page++) {
				boolean moved = false;
				for (View window : windows()) moved |= scroll(window, direction);
				idle();
				if (!moved) break;
			}
		}
		find(name);
	}

	private static boolean scroll(View view, int direction) {
		if (!view.isShown() || !onScreen(view)) return false;
		if (view.canScrollVertically(direction)) {
			if (view instanceof AbsListView) ((AbsListView) view).scrollListBy(direction * view.getHeight() / 2);
			else view.scrollBy(0, direction * view.getHeight() / 2);
			return true;
		}
		boolean moved = false;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) moved |= scroll(((ViewGroup) view).getChildAt(i), direction);
		return moved;
	}

	/**
	 * Drags a finger across the shown view that scrolls that way, the top one first, as a user
	 * pages a pager: left or right (the finger's way; left shows the next page), up or down. The
	 * finger goes down a quarter of the view in, moves a frame apart across half of it, and lifts;
	 * the window takes each event at its point, as on a device. With a name, the finger drags that
	 * view.
	 */
	void swipe(String way, String name) {
		int dx = "left".equals(way) ? -1 : "right".equals(way) ? 1 : 0;
		int dy = "up".equals(way) ? -1 : "down".equals(way) ? 1 : 0;
		if (dx == 0 && dy == 0) throw new IllegalArgumentException("Unknown swipe: " + way);
		View view = name != null ? find(name) : null;
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0 && view == null; i--) view = swipeable(windows.get(i), dx != 0);
		if (view == null) throw new AssertionError("Nothing to swipe " + way + " on the screen:\n" + text());
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f - dx * view.getWidth() / 4f;
		float y = at[1] + view.getHeight() / 2f - dy * view.getHeight() / 4f;
		float stepX = dx * view.getWidth() / 20f, stepY = dy * view.getHeight() / 20f;
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 11; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int moved = Math.min(step, 10);
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + moved * stepX, y + moved * stepY, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
			if (step < 11) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** The view, or the last drawn one in it, that is on screen and scrolls across (or up and down). */
	private static View swipeable(View view, boolean across) {
		if (!view.isShown() || !onScreen(view)) return null;
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = swipeable(((ViewGroup) view).getChildAt(i), across);
			if (found != null) return found;
		}
		boolean scrolls = across ? view.canScrollHorizontally(1) || view.canScrollHorizontally(-1) : view.canScrollVertically(1) || view.canScrollVertically(-1);
		return scrolls ? view : null;
	}

	/** The keyboard's action key in the field (its own action, such as search). */
	void enter(String field) {
		TextView text = (TextView) find(field);
		text.onEditorAction(text.getImeOptions() & EditorInfo.IME_MASK_ACTION);
	}

	/**
	 * Answers the pending Facebook login as the Facebook app does, with an access token of that
	 * value or cancelled ("cancel"): the SDK's login activity finishes with the result its
	 * LoginFragment puts, and Android hands it back to the app's activity.
	 */
	void facebook(String token) {
		ShadowActivity.IntentForResult login = takePending(component -> FacebookActivity.class.getName().equals(component.getClassName()), "Facebook login");
		Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		boolean cancel = "cancel".equals(token);
		long now = System.currentTimeMillis();
		Parcelable result = cancel
				? ReflectionHelpers.callStaticMethod(FacebookActivity.class.getClassLoader(), "com.facebook.login.LoginClient$Result", "createCancelResult",
						ClassParameter.from(request.getClass(), request), ClassParameter.from(String.class, "User canceled log in."))
				: ReflectionHelpers.callStaticMethod(FacebookActivity.class.getClassLoader(), "com.facebook.login.LoginClient$Result", "createTokenResult",
						ClassParameter.from(request.getClass(), request), ClassParameter.from(AccessToken.class, new AccessToken(token,
								ReflectionHelpers.callInstanceMethod(request, "getApplicationId"), "100000000000001", ReflectionHelpers.callInstanceMethod(request, "getPermissions"),
								null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(now + Duration.ofDays(60).toMillis()), new Date(now), new Date(now + Duration.ofDays(90).toMillis()))));
		Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", result);
		shadowOf(activity).receiveResult(login.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	/**
	 * Answers the pending Twitter sign-in as the Twitter app does, with an access token of that
	 * value or cancelled ("cancel"): its authorize activity finishes with the token, and Android
	 * hands the result back to the app's activity.
	 */
	void twitter(String token) {
		ShadowActivity.IntentForResult authorize = takePending(component -> "com.twitter.android".equals(component.getPackageName()), "Twitter sign-in");
		boolean cancel = "cancel".equals(token);
		shadowOf(activity).receiveResult(authorize.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, cancel ? null : new Intent().putExtra("tk", token));
	}

	/** Takes the latest activity started for a result whose component matches: its app answers it now. */
	private ShadowActivity.IntentForResult takePending(Predicate<ComponentName> component, String what) {
		List<ShadowActivity.IntentForResult> started = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivitiesForResults");
		ShadowActivity.IntentForResult pending = null;
		for (ShadowActivity.IntentForResult each : started) {
			if (each.intent.getComponent() != null && component.test(each.intent.getComponent())) pending = each;
		}
		if (pending == null) throw new AssertionError("No " + what + " is pending:\n" + text());
		started.remove(pending);
		return pending;
	}

	/** Sets the shown date dialog to the day and confirms it. */
	void date(LocalDate day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The device opens the link with the app: its activity on top takes it as a new intent. */
	void link(Uri uri) {
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName())).resume();
	}

	private static View find(View view, Predicate<View> match) {
		if (!view.isShown()) return null;
		if (match.test(view) && onScreen(view)) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static boolean named(View view, String name, int id) {
		if (id != 0 && view.getId() == id) return true;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (name.contentEquals(text.getText()) || (text.getHint() != null && name.contentEquals(text.getHint()))) return true;
		}
		return view.getContentDescription() != null && name.contentEquals(view.getContentDescription());
	}

	/** The view has an area on the screen, inside its window and every parent. */
	private static boolean onScreen(View view) {
		Rect area = bounds(view);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (!area.intersect(bounds(v))) return false;
		}
		return true;
	}

	private static Rect bounds(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** Taps the view, or the nearest one above it that takes taps or is a list's row; a disabled one, as on a device, does nothing. */
	static void tap(View view) {
		View v = tapTarget(view);
		if (v == null) v = view;
		if (!v.isEnabled()) return;
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
	}

	void back() {
		List<View> windows = windows();
		View top = windows.get(windows.size() - 1);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Chooses the options-menu item with that title or id name where a user taps it: its button
	 * on the action bar, or More options and then its row in the menu that opens.
	 */
	void menu(String name) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id || (item.getTitle() != null && name.contentEquals(item.getTitle()))) {
				// its button on the action bar: an action view, or the bar's button for the item
				View button = findShown(view -> view == item.getActionView()
						|| (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData() == item));
				if (button != null) {
					tap(button);
					return;
				}
				tap(find(activity.getString(android.support.v7.appcompat.R.string.abc_action_menu_overflow_description)));
				idle();
				List<View> windows = windows();
				View row = find(windows.get(windows.size() - 1), view -> named(view, item.getTitle().toString(), 0));
				if (row == null) break;
				tap(row);
				return;
			}
		}
		throw new AssertionError("No menu item " + name + " on the action bar or in More options:\n" + text());
	}

	/** The app's shown windows; none once its activity has finished (the user is back at the launcher). */
	private List<View> windows() {
		List<View> windows = new ArrayList<>();
		for (View view : activity.isFinishing() ? new ArrayList<View>() : WindowManagerGlobal.getInstance().getWindowViews()) {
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

	/** The text of every visible text view in the view, one a line. */
	static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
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
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			toastShownAt = SystemClock.uptimeMillis();
		}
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
			// a window that wraps its content takes its place by its gravity (a dialog in the middle)
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			if (window != decor && params.gravity != Gravity.NO_GRAVITY) {
				Rect frame = new Rect();
				Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, frame);
				at[0] = frame.left;
				at[1] = frame.top;
			}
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
		StringBuilder screen = new StringBuilder(text());
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && !shadowOf(toast).isCancelled()
				&& SystemClock.uptimeMillis() - toastShownAt < (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
			screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		List<Intent> started = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivities");
		for (Intent intent : started.subList(Math.min(startedActivitiesTold, started.size()), started.size())) {
			ResolveInfo target = activity.getPackageManager().resolveActivity(intent, 0);
			if (target == null || !activity.getPackageName().equals(target.activityInfo.packageName)) screen.append(outside(intent));
		}
		startedActivitiesTold = started.size();
		Files.write(OUT.resolve(name + ".txt"), screen.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** An activity outside the app as the user sees it: a chooser's title, then what it opens or sends. */
	private static String outside(Intent intent) {
		StringBuilder out = new StringBuilder("Outside the app: ");
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			out.append("chooser \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append("\" for ");
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		out.append(intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToShortString());
		if (intent.getData() != null) out.append(' ').append(intent.getData());
		if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) out.append(" to ").append(String.join(", ", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		for (String extra : new String[] {Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
			if (intent.getCharSequenceExtra(extra) != null) out.append('\n').append(intent.getCharSequenceExtra(extra));
		}
		return out.append('\n').toString();
	}
}
