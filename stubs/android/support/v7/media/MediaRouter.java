// Stand-in for the mediarouter-v7 support library 28 (not served): the media router. It knows two
// routes: the default route (this device) and the route of one stand-in Cast device, which
// supports every Cast control category and remote playback; its extras name the device for
// CastDevice.getFromBundle. Selecting a route tells the callbacks whose selector the route
// matches, on the main Looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
	private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
	private static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
	private static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
	// The route extras CastDevice.getFromBundle reads.
	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
	private static final String EXTRA_CAST_DEVICE_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";
	private static final String CAST_DEVICE_ID = "stand-in-cast-device";
	private static final String CAST_DEVICE_NAME = "Cast device";

	private static MediaRouter instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<RouteInfo> routes;
	private final RouteInfo defaultRoute;
	private final List<CallbackRecord> callbackRecords = new ArrayList<>();
	private RouteInfo selectedRoute;

	private MediaRouter() {
		defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", new Bundle(), true,
				Arrays.asList(CATEGORY_LIVE_AUDIO, CATEGORY_LIVE_VIDEO));
		Bundle castExtras = new Bundle();
		castExtras.putString(EXTRA_CAST_DEVICE, CAST_DEVICE_ID);
		castExtras.putString(EXTRA_CAST_DEVICE_NAME, CAST_DEVICE_NAME);
		RouteInfo castRoute = new RouteInfo(this, CAST_DEVICE_ID, CAST_DEVICE_NAME, castExtras, false,
				Arrays.asList(CATEGORY_CAST, CATEGORY_REMOTE_PLAYBACK));
		routes = Collections.unmodifiableList(Arrays.asList(defaultRoute, castRoute));
		selectedRoute = defaultRoute;
	}

	/**
	 * Unlike the library, which throws IllegalStateException when its methods are called off the
	 * main thread, this stub takes calls from any thread and guards its state with locks.
	 */
	public static synchronized MediaRouter getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}
		if (instance == null) {
			instance = new MediaRouter();
		}
		return instance;
	}

	/**
	 * The flags are ignored here, while the library uses them, for example to start an active
	 * scan; this stub's two routes are fixed.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		if (selector == null || callback == null) {
			throw new IllegalArgumentException("selector and callback must not be null");
		}
		synchronized (callbackRecords) {
			for (CallbackRecord record : callbackRecords) {
				if (record.callback == callback) {
					// A repeat add of the same callback replaces its selector here, where the
					// library widens the existing selector with the new one's categories.
					record.selector = selector;
					return;
				}
			}
			callbackRecords.add(new CallbackRecord(callback, selector));
		}
	}

	/**
	 * A null callback is silently ignored here, where the library throws IllegalArgumentException.
	 */
	public void removeCallback(Callback callback) {
		synchronized (callbackRecords) {
			for (int i = callbackRecords.size() - 1; i >= 0; i--) {
				if (callbackRecords.get(i).callback == callback) {
					callbackRecords.remove(i);
				}
			}
		}
	}

	public List<RouteInfo> getRoutes() {
		return routes;
	}

	public RouteInfo getDefaultRoute() {
		return defaultRoute;
	}

	public synchronized RouteInfo getSelectedRoute() {
		return selectedRoute;
	}

	public void selectRoute(RouteInfo route) {
		if (route == null || route.router != this) {
			throw new IllegalArgumentException("route must be a route of this router");
		}
		final RouteInfo unselected;
		synchronized (this) {
			if (selectedRoute == route) {
				return;
			}
			unselected = selectedRoute;
			selectedRoute = route;
		}
		final List<CallbackRecord> records;
		synchronized (callbackRecords) {
			records = new ArrayList<>(callbackRecords);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (CallbackRecord record : records) {
					if (record.accepts(unselected)) {
						record.callback.onRouteUnselected(MediaRouter.this, unselected);
					}
				}
				for (CallbackRecord record : records) {
					if (record.accepts(route)) {
						record.callback.onRouteSelected(MediaRouter.this, route);
					}
				}
			}
		});
	}

	/** Route events; override the ones needed. */
	public abstract static class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class RouteInfo {
		private final MediaRouter router;
		private final String id;
		private final String name;
		private final Bundle extras;
		private final boolean isDefault;
		private final List<String> controlCategories;

		RouteInfo(MediaRouter router, String id, String name, Bundle extras, boolean isDefault,
				List<String> controlCategories) {
			this.router = router;
			this.id = id;
			this.name = name;
			this.extras = extras;
			this.isDefault = isDefault;
			this.controlCategories = controlCategories;
		}

		public Bundle getExtras() {
			return extras;
		}

		public boolean isDefault() {
			return isDefault;
		}

		/** True when the route supports one of the selector's categories. */
		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String category : selector.getControlCategories()) {
				for (String supported : controlCategories) {
					// A Cast route supports the Cast category of every receiver application.
					if (category.equals(supported) || category.startsWith(supported + "/")) {
						return true;
					}
				}
			}
			return false;
		}

		public void select() {
			router.selectRoute(this);
		}

		@Override
		public String toString() {
			return "RouteInfo{id=" + id + ", name=" + name + "}";
		}
	}

	private static final class CallbackRecord {
		final Callback callback;
		MediaRouteSelector selector;

		CallbackRecord(Callback callback, MediaRouteSelector selector) {
			this.callback = callback;
			this.selector = selector;
		}

		boolean accepts(RouteInfo route) {
			return route.matchesSelector(selector);
		}
	}
}
