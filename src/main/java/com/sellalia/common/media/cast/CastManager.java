/*
 * Keeps one process-wide cast session, reached through getInstance. connect registers a
 * RouteCallback on the MediaRouter. Choosing a cast route connects a GoogleApiClient to that
 * device. On connecting, the receiver application is launched, and a successful launch creates a
 * RemoteMediaPlayer and marks the session connected. Unselecting the route, a failed connection or
 * a failed launch each go through endSession, which tears the client and player down and tells
 * listeners. Player status, metadata and progress come back through package-private methods and go
 * out to listener lists that are copied before each dispatch.
 */
package com.sellalia.common.media.cast;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.util.Logger;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cast session. The activity hands it a route callback (RouteCallback); a selected cast route
 * connects a GoogleApiClient to its device and launches the receiver application, and unselecting
 * it ends the session. Media goes to the device through remotePlayer, whose status and progress
 * reach the registered listeners on the main thread.
 * No anonymous classes here: RouteCallback is the route callback's own name.
 */
public final class CastManager implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback<Cast.ApplicationConnectionResult> {

	/** The default media receiver application. */
	private static final String RECEIVER_APPLICATION_ID = "CC1AD845";

	private static CastManager instance;

	private final Class<?> logTag = getClass();
	/**
	 * Bound to the main looper; progress ticks are posted through it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Must hold a live activity before connect, selectDevice or showMiniController, each of which
	 * returns early without one.
	 */
	public WeakReference<Activity> activityRef;
	public MediaRouter.Callback mediaRouterCallback;
	public MediaRouter mediaRouter;
	public MediaRouteSelector routeSelector;
	public CastControllerView miniController;
	public RemoteMediaPlayer remotePlayer;
	public GoogleApiClient apiClient;

	/** Told when a session starts or ends; callers synchronize on the list. */
	public final List<WeakReference<CastListener>> castListeners = new ArrayList<>();

	public String currentTitle;
	public String currentDeviceName;

	private final List<CastSessionListener> sessionListeners = new ArrayList<>();
	private final List<CastStateListener> stateListeners = new ArrayList<>();
	private final List<CastMetadataListener> metadataListeners = new ArrayList<>();

	private CastDevice selectedDevice;
	/**
	 * Changed only through setConnected, which notifies listeners only when the value really
	 * changes.
	 */
	private boolean connected;
	private boolean playing;
	private String currentImageUrl;
	private long currentDuration;

	public interface CastListener {
		void onCastSessionChanged(boolean connected);
	}

	public interface CastSessionListener {
		void onCastStateChanged(boolean castActive);
	}

	public interface CastStateListener {
		void onMediaInfoChanged(int contentId, String title, String device, String art, long duration);

		void onDisconnected();
	}

	public interface CastMetadataListener {
		void onPlayStateChanged(boolean playing);

		void onProgressUpdated(long position);
	}

	/**
	 * The selector matches only routes able to run the receiver application given by
	 * RECEIVER_APPLICATION_ID.
	 */
	private CastManager() {
		routeSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(RECEIVER_APPLICATION_ID))
				.build();
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized CastManager getInstance() {
		if (instance == null) {
			instance = new CastManager();
		}
		return instance;
	}

	/** Casting is on when the app enables it. */
	public static boolean isCastAvailable() {
		return AppFeatures.instance != null && AppFeatures.instance.castEnabled;
	}

	/**
	 * Sets up the media router for the activity and listens for cast routes.
	 */
	public void connect() {
		Activity activity = activityRef == null ? null : activityRef.get();
		if (activity == null) {
			return;
		}
		// Router and callback are created once and kept, so a repeated connect registers the same
		// callback again instead of adding a second one.
		if (mediaRouter == null) {
			mediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
		}
		if (mediaRouterCallback == null) {
			mediaRouterCallback = new RouteCallback(this);
		}
		mediaRouter.addCallback(routeSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}

	public boolean isConnected() {
		// All three checks are needed. connected turns true only after the receiver launched,
		// while apiClient can lose its connection or be cleared by endSession.
		return connected && apiClient != null && apiClient.isConnected();
	}

	/** The content id of the media on the device, 0 for none. */
	public int getActiveContentId() {
		return remotePlayer == null ? 0 : remotePlayer.contentId;
	}

	/*
	 * Session
	 */

	/** A cast route was chosen: connect to its device. */
	final void selectDevice(MediaRouter.RouteInfo route) {
		// Routes that are not cast devices carry no device in their extras and are ignored.
		CastDevice device = CastDevice.getFromBundle(route.getExtras());
		if (device == null) {
			return;
		}
		Activity activity = activityRef == null ? null : activityRef.get();
		if (activity == null) {
			return;
		}
		// Any earlier session ends before the new client replaces apiClient, so at most one client
		// is active.
		endSession();
		selectedDevice = device;
		currentDeviceName = device.getFriendlyName();
		apiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
				.addApi(Cast.API, Cast.CastOptions.builder(device, new DeviceListener()).build())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		apiClient.connect();
	}

	/** The cast route was unselected: end the session. */
	final void unselectDevice() {
		endSession();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// endSession may have cleared apiClient before this callback arrives; there is then
		// nothing to launch on.
		if (apiClient == null) {
			return;
		}
		try {
			Cast.CastApi.launchApplication(apiClient, RECEIVER_APPLICATION_ID).setResultCallback(this);
		} catch (Exception e) {
			Logger.error(logTag, "Failed to launch the receiver application", e);
			endSession();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only the flag is cleared; the client and player stay in place.
		setConnected(false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Logger.error(logTag, "Cast connection failed: " + result.getErrorCode());
		endSession();
	}

	/** The receiver application was launched (or not). */
	@Override
	public void onResult(Cast.ApplicationConnectionResult result) {
		// A null apiClient here means the session ended while the launch was pending.
		if (apiClient == null || !result.getStatus().isSuccess()) {
			Logger.error(logTag, "Receiver application not launched: " + result.getStatus());
			endSession();
			return;
		}
		// A fresh player per launch; its status is requested before listeners are told the session
		// is connected.
		remotePlayer = new RemoteMediaPlayer();
		remotePlayer.requestStatus(apiClient);
		setConnected(true);
	}

	private void endSession() {
		// Read before the teardown clears these fields. When there was no session, ending stays
		// silent toward listeners.
		boolean hadSession = connected || remotePlayer != null;
		if (apiClient != null) {
			GoogleApiClient client = apiClient;
			// apiClient is cleared before the old client is stopped and disconnected, so a late
			// onConnected or onResult for it sees null and does nothing.
			apiClient = null;
			if (client.isConnected()) {
				try {
					// The receiver is stopped only on a connected client, but disconnect runs
					// either way.
					Cast.CastApi.stopApplication(client);
				} catch (Exception e) {
					Logger.error(logTag, "Failed to stop the receiver application", e);
				}
			}
			client.disconnect();
		}
		if (remotePlayer != null) {
			remotePlayer.stopPositionTimer();
			remotePlayer = null;
		}
		selectedDevice = null;
		currentTitle = null;
		currentImageUrl = null;
		currentDuration = 0;
		playing = false;
		if (hadSession) {
			setConnected(false);
			for (CastStateListener listener : copy(stateListeners)) {
				// Listeners get cleared media info with the old device name, which is why
				// currentDeviceName is cleared only after this loop.
				listener.onMediaInfoChanged(0, null, currentDeviceName, null, 0);
				listener.onDisconnected();
			}
		}
		currentDeviceName = null;
	}

	private void setConnected(boolean connected) {
		// Repeated calls with the same value notify nobody; for example, endSession after
		// onConnectionSuspended sends no second false.
		if (this.connected == connected) {
			return;
		}
		this.connected = connected;
		if (connected) {
			showMiniController();
		}
		for (CastSessionListener listener : copy(sessionListeners)) {
			listener.onCastStateChanged(connected);
		}
		synchronized (castListeners) {
			// An explicit iterator lets castListeners whose referents were collected be pruned in
			// the same pass.
			for (Iterator<WeakReference<CastListener>> iterator = castListeners.iterator(); iterator.hasNext();) {
				CastListener listener = iterator.next().get();
				if (listener == null) {
					iterator.remove();
				} else {
					listener.onCastSessionChanged(connected);
				}
			}
		}
	}

	/** Adds the mini controller to the bottom of the activity's content, once. */
	private void showMiniController() {
		Activity activity = activityRef == null ? null : activityRef.get();
		// An attached controller is kept; a detached or missing one is replaced by a new
		// inflation.
		if (activity == null || (miniController != null && miniController.getParent() != null)) {
			return;
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		miniController = (CastControllerView) activity.getLayoutInflater().inflate(R.layout.cast_controller, content, false);
		// android.R.id.content is a FrameLayout, so FrameLayout params with bottom gravity pin the
		// controller to the bottom edge.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		content.addView(miniController, lp);
		miniController.updateBackgroundForOrientation(activity.getResources().getConfiguration());
	}

	/** The media channel failed: start over with a new player for the same session. */
	final void handleChannelError() {
		// The old player's timer is stopped before it is dropped, so it stops sending progress.
		if (remotePlayer != null) {
			remotePlayer.stopPositionTimer();
		}
		remotePlayer = null;
		// A new player is made only while still connected; otherwise remotePlayer stays null and
		// loadMedia does nothing.
		if (isConnected()) {
			remotePlayer = new RemoteMediaPlayer();
			remotePlayer.requestStatus(apiClient);
		}
	}

	/*
	 * Media
	 */

	/**
	 * Plays the url on the device from the position; Long.MAX_VALUE marks a live stream.
	 */
	public void loadMedia(int contentId, String url, long position, String title, String imageUrl, boolean locked) {
		// Silently does nothing without a session, without a player, or with an empty url.
		if (!isConnected() || remotePlayer == null || TextUtils.isEmpty(url)) {
			return;
		}
		// A position of Long.MAX_VALUE sends isLiveStream true and STREAM_TYPE_LIVE. Any other
		// position gives a buffered stream that starts there.
		boolean live = position == Long.MAX_VALUE;
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		metadata.putString(MediaMetadata.KEY_TITLE, title);
		if (!TextUtils.isEmpty(imageUrl)) {
			metadata.addImage(new WebImage(Uri.parse(imageUrl)));
		}
		JSONObject customData = new JSONObject();
		// A failed put is logged, and the load goes on with whatever custom data was already
		// added.
		try {
			customData.put("isLiveStream", live);
			customData.put("contentId", contentId);
			customData.put("locked", locked);
		} catch (JSONException e) {
			Logger.error(logTag, "Failed to build cast custom data", e);
		}
		// A url containing ".m3u8" anywhere, even before a query string, is sent as an HLS
		// playlist; every other url is sent as video/mp4.
		MediaInfo mediaInfo = new MediaInfo.Builder(url)
				.setContentType(url.contains(".m3u8") ? "application/x-mpegurl" : "video/mp4")
				.setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(metadata)
				.setCustomData(customData)
				.build();
		remotePlayer.loadMedia(apiClient, mediaInfo, position);
	}

	/** The player's status changed. */
	final void onStatusUpdated() {
		RemoteMediaPlayer player = remotePlayer;
		// Play state listeners fire only on a change: two status updates in a row that both report
		// playing give one onPlayStateChanged(true).
		boolean nowPlaying = player != null && player.isPlaying();
		if (nowPlaying != playing) {
			playing = nowPlaying;
			for (CastMetadataListener listener : copy(metadataListeners)) {
				listener.onPlayStateChanged(nowPlaying);
			}
		}
		updateMediaInfo();
	}

	/** The player's media changed. */
	final void onMetadataUpdated() {
		updateMediaInfo();
	}

	private void updateMediaInfo() {
		RemoteMediaPlayer player = remotePlayer;
		String title = player == null ? null : player.getTitle();
		String imageUrl = player == null ? null : player.getImageUrl();
		// A live stream reports a duration of Long.MAX_VALUE; with no player the duration is 0.
		long duration = player == null ? 0 : (player.liveStream ? Long.MAX_VALUE : player.getStreamDuration());
		int contentId = getActiveContentId();
		// Only title, image and duration are compared; listeners hear nothing unless one of them
		// changed.
		if (TextUtils.equals(title, currentTitle) && TextUtils.equals(imageUrl, currentImageUrl)
				&& duration == currentDuration) {
			return;
		}
		currentTitle = title;
		currentImageUrl = imageUrl;
		currentDuration = duration;
		for (CastStateListener listener : copy(stateListeners)) {
			listener.onMediaInfoChanged(contentId, title, currentDeviceName, imageUrl, duration);
		}
	}

	/** A position tick from the player's timer thread; listeners get it on the main thread. */
	final void dispatchProgress(final long position) {
		// Each tick is posted separately with its own position, so listeners see every tick in
		// order.
		handler.post(new ProgressDispatch(this, position));
	}

	private static final class ProgressDispatch implements Runnable {
		private final CastManager manager;
		private final long position;

		ProgressDispatch(CastManager manager, long position) {
			this.manager = manager;
			this.position = position;
		}

		@Override
		public void run() {
			// The list is read through copy, under the same lock that add and remove take.
			for (CastMetadataListener listener : manager.copy(manager.metadataListeners)) {
				listener.onProgressUpdated(position);
			}
		}
	}

	/** Device events: the receiver application went away. */
	private final class DeviceListener extends Cast.Listener {
		@Override
		public void onApplicationDisconnected(int statusCode) {
			// Selecting the default route makes MediaRouter unselect the cast route, and
			// RouteCallback then calls unselectDevice. Without a router the session is ended
			// directly.
			if (mediaRouter != null) {
				mediaRouter.getDefaultRoute().select();
			} else {
				endSession();
			}
		}
	}

	/*
	 * Listeners
	 */

	public void addListener(@NonNull CastSessionListener listener) {
		add(sessionListeners, listener);
	}

	public void removeListener(@NonNull CastSessionListener listener) {
		remove(sessionListeners, listener);
	}

	public void addListener(@NonNull CastStateListener listener) {
		add(stateListeners, listener);
	}

	public void removeListener(@NonNull CastStateListener listener) {
		remove(stateListeners, listener);
	}

	public void addListener(@NonNull CastMetadataListener listener) {
		add(metadataListeners, listener);
	}

	public void removeListener(@NonNull CastMetadataListener listener) {
		remove(metadataListeners, listener);
	}

	private static <T> void add(List<T> listeners, T listener) {
		synchronized (listeners) {
			// Duplicates are ignored, so each listener is called once per event.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	private static <T> void remove(List<T> listeners, T listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private <T> List<T> copy(List<T> listeners) {
		synchronized (listeners) {
			// The snapshot is taken under the list's lock, so a listener may add or remove
			// listeners during a dispatch without disturbing the loop.
			return new ArrayList<>(listeners);
		}
	}

	/**
	 * The media route callback of a CastManager: selecting a cast route connects to its device,
	 * unselecting it disconnects.
	 */
	public static final class RouteCallback extends MediaRouter.Callback {
		private final CastManager castManager;

		public RouteCallback(CastManager castManager) {
			this.castManager = castManager;
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			castManager.selectDevice(route);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			// Unselecting the default route leaves the session alone; only a non-default route
			// ends it.
			if (!route.isDefault()) {
				castManager.unselectDevice();
			}
		}
	}
}
