/*
 * Loads the Google Tag Manager container for the app and connects it with app code. The
 * singleton's constructor starts the load. A successful result keeps the container, registers
 * function-call tags for each event type that has a handler name, subscribes this object to
 * container refreshes and flushes TagTracker's queued events. pushEvent pushes an event to the
 * data layer and parks at most one callback per event type until the container fires the matching
 * function-call tag; execute then routes that tag back to the callback. Weakly held listeners hear
 * of refreshed containers, and the ABTest enum draws and stores test groups from weights read as
 * container values.
 */
package com.sellalia.common.tagmanager;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TagManagerWorker implements ResultCallback, Container.FunctionCallTagCallback, ContainerHolder.ContainerAvailableListener {
	/**
	 * Read once from the gtm_containerId resource and cached; an empty string means no container
	 * is configured.
	 */
	private static String containerId;
		
	private static TagManagerWorker instance;
	public final Class<?> logTag = getClass();

	/**
	 * Null until the first successful load, then replaced by each refreshed container.
	 */
	public ContainerHolder containerHolder;

	/**
	 * Holds at most one waiting callback per event type. While an entry exists, pushEvent refuses
	 * further events of that type.
	 */
	private final Map<TagTracker.TagEvent.Type, TagCallback> pendingCallbacks = new EnumMap<>(TagTracker.TagEvent.Type.class);
	/**
	 * Weak references, so a listener that is otherwise unreachable is dropped rather than kept
	 * alive. Cleared entries are pruned whenever the list is walked.
	 */
	private ArrayList<WeakReference<ContainerHolder.ContainerAvailableListener>> listeners;

	/**
	 * Receives the load result; the cast relies on the pending result being typed ContainerHolder.
	 * Only a success stores the holder, registers the tags, subscribes to refreshes and flushes
	 * TagTracker. Until a load succeeds, events stay queued there.
	 */
	@Override
	public void onResult(@NonNull final Result result) {
		final ContainerHolder containerHolder = (ContainerHolder)result;
		final Container container = containerHolder.getContainer();
		if (containerHolder.getStatus().isSuccess()) {
            this.containerHolder = containerHolder;
            registerCallTags(container);
            containerHolder.setContainerAvailableListener(this);
            TagTracker.flushPendingEvents();
		} else {
			Logger.info(logTag, "loading error");
		}
	}
	
	/**
	 * Starts an asynchronous load of the configured container, with tm_default as the bundled
	 * default. It waits up to 5000 ms for the result callback. Verbose GTM logging follows
	 * Logger.debug.
	 */
	private TagManagerWorker() {
		final TagManager mTagManager = TagManager.getInstance(BaseApplication.getInstance());
		mTagManager.setVerboseLoggingEnabled(Logger.debug);
		
		final PendingResult<ContainerHolder> pending = mTagManager.loadContainerPreferNonDefault(getContainerId(), R.raw.tm_default);
		pending.setResultCallback(this, 5000L, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * False when gtm_containerId is an empty string.
	 */
	public static boolean hasContainerId() {
		return getContainerId().length() > 0;
	}
	
	private static String getContainerId() {
		if (containerId == null) {
			final Resources r = BaseApplication.getAppResources();
			containerId = r.getString(R.string.gtm_containerId);
		}
		return containerId;
	}
	
	/**
	 * Creates the singleton lazily under the class lock, so the container load starts only on the
	 * first call.
	 */
	public static TagManagerWorker getInstance() {
		if (instance == null) {
			synchronized (TagManagerWorker.class) {
				if (instance == null) {
					instance = new TagManagerWorker();
				}
			}
		}
		return instance;
	}
	
	/** Returns true if the event was pushed, and false if a callback for its type is still pending. */
    final boolean pushEvent(@NonNull final TagTracker.TagEvent.Type type, final Map<String, Object> data, final TagCallback callback) {
        // A null callback pushes the event without blocking its type. A non-null one blocks
        // further events of that type until execute runs it. For example, a DOWNLOAD_AD push with
        // a callback makes a second DOWNLOAD_AD push return false until the
        // AdRuleDownloadedHandler tag fires.
        if (!pendingCallbacks.containsKey(type)) {
			if (callback != null) {
	            pendingCallbacks.put(type, callback);
			}
			TagManager.getInstance(BaseApplication.getInstance()).getDataLayer().pushEvent(type.eventName, data);
			return true;
		}
		return false;
	}

    /**
     * Adds l once, compared by identity, and prunes cleared references on the way. Null is
     * ignored, and the list is created on first use.
     */
    public final void addListener(final ContainerHolder.ContainerAvailableListener l) {
		if (l == null) {
			return;
		}

		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		synchronized (listeners) {
			boolean found = false;
			for (final Iterator<WeakReference<ContainerHolder.ContainerAvailableListener>> it = listeners.iterator(); it.hasNext();) {
				final ContainerHolder.ContainerAvailableListener ll = it.next().get();
				if (ll == null) {
					it.remove();
				} else if (l == ll) {
					found = true;
				}
			}
			if (!found) {
				listeners.add(new WeakReference<>(l));
			}
		}
	}
	
	/**
	 * Removes every entry for l, compared by identity, along with any cleared references. Does
	 * nothing when no listener was ever added.
	 */
	public final void removeListener(final ContainerHolder.ContainerAvailableListener l) {
		if (l != null && !Utils.isEmptyCollection(listeners)) {
			synchronized (listeners) {
				for (final Iterator<WeakReference<ContainerHolder.ContainerAvailableListener>> it = listeners.iterator(); it.hasNext();) {
					final ContainerHolder.ContainerAvailableListener ll = it.next().get();
					if (ll == null || l == ll) {
						it.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Receives the parameters of the function-call tag that completes a pending event of its type.
	 */
	public interface TagCallback {
		void handle(final Map<String, Object> data);
	}
	
	/**
	 * Called by the container when a registered function-call tag fires. functionName is matched
	 * to an event type by handler name, ignoring case. Names with no type, and types with no
	 * pending callback, are ignored.
	 */
	@Override
	public void execute(@NonNull final String functionName, final Map<String, Object> parameters) {
		if(Logger.debug) {
			Logger.info(logTag, "Custom function call tag : " + functionName + "  is fired." 
					+ "parameters: " + (parameters == null ? " " : parameters.toString()));
		}
		
		final TagTracker.TagEvent.Type type = TagTracker.TagEvent.Type.fromHandlerName(functionName);
		if (type != null) {
			final TagCallback callback = pendingCallbacks.get(type);
			if (callback != null) {
				// The callback runs before removal, so a pushEvent of the same type from inside
				// it returns false.
				callback.handle(parameters);
				pendingCallbacks.remove(type);
			}
		}
	}
	
	/**
	 * The screen-size and connectivity values are always pushed; the app skin value is pushed only
	 * when it is non-null.
	 */
	public static void pushScreenDimensions(final String screenSize, final String connectivity, final String appSkin) {
		final DataLayer dataLayer = TagManager.getInstance(BaseApplication.getInstance()).getDataLayer();
        dataLayer.push("custom_dimension_screen_size", screenSize);
        dataLayer.push("custom_dimension_connectivity", connectivity);
        if (appSkin != null) {
            dataLayer.push("custom_dimension_app_skin", appSkin);
        }
	}
	
	/**
	 * Pushes the assigned group of each enabled test; see ABTest.pushToDataLayer.
	 */
	public static void pushAbTests() {
		final DataLayer dataLayer = TagManager.getInstance(BaseApplication.getInstance()).getDataLayer();
		ABTest.pushToDataLayer(dataLayer);
	}
	
	/** Pushes a key/value pair to the data layer, ignoring empty keys and null values. */
	public static void pushValue(@NonNull final String key, final Object value) {
		if (!TextUtils.isEmpty(key) && value != null) {
			final DataLayer dataLayer = TagManager.getInstance(BaseApplication.getInstance()).getDataLayer();
			dataLayer.push(key, value);
		}
	}

	/**
	 * Called on each container refresh. Live listeners are copied under the lock and notified
	 * outside it, so a listener may call addListener or removeListener without changing the list
	 * being walked. Function-call tags are registered again on the new container.
	 */
	@Override
	public void onContainerAvailable(@NonNull final ContainerHolder containerHolder, final String containerVersion) {
        final Container container = containerHolder.getContainer();
		this.containerHolder = containerHolder;

		if (!Utils.isEmptyCollection(listeners)) {
			final ArrayList<ContainerHolder.ContainerAvailableListener> cached = new ArrayList<>(listeners.size());
			synchronized (listeners) {
				for (final Iterator<WeakReference<ContainerHolder.ContainerAvailableListener>> it = listeners.iterator(); it.hasNext();) {
					final ContainerHolder.ContainerAvailableListener l = it.next().get();
					if (l == null) {
						it.remove();
					} else {
						cached.add(l);
					}
				}
			}
			for (final ContainerHolder.ContainerAvailableListener l : cached) {
				l.onContainerAvailable(containerHolder, containerVersion);
			}
		}

		registerCallTags(container);
	}

	/**
	 * Only types with a handler name get a tag callback; TRACK and VIEW have none.
	 */
	private void registerCallTags(@NonNull final Container container) {
		for (final TagTracker.TagEvent.Type type : TagTracker.TagEvent.Type.values()) {
			if (type.handlerName != null) {
				container.registerFunctionCallTagCallback(type.handlerName, this);
			}
		}
	}

	/**
	 * Returns null before any successful load or for an empty key; otherwise it returns the
	 * container's string for that key.
	 */
	@Nullable
	public final String getContainerValue(final String key) {
		final Container container = containerHolder != null ? containerHolder.getContainer() : null;
		if (container != null && !TextUtils.isEmpty(key)) {
			final String value = container.getString(key);
			if (Logger.debug) {
				Logger.info(logTag, "key: " + key + ", value: " + value);
			}
			return value;
		}
		return null;
	}

	/**
	 * A/B tests whose group weights come from the container. Each entry gives the container key,
	 * the data-layer variable, the custom dimension index and the group names in weight order.
	 */
	public enum ABTest {
		FIRST_IMPRESSION_PREROLL("ABTestFirstImpressionPrerollPercent",
				"firstImpressionPrerollDataLayerVariableValue", 9,
				"normal_impression_preroll", "first_impression_preroll"),
		VERTICAL_GALLERY("ABTestVerticalGalleryPercent",
				"verticalGalleryDataLayerVariableValue", 10,
				"horizontal", "vertical"),
		;

		private final Class<?> logTag = getClass();

		// Values from GTM and settings
		private final String preferenceKey;
		/**
		 * The keys are derived from preferenceKey. For VERTICAL_GALLERY, groupPercentKey is
		 * ABTestVerticalGalleryPercentGroupPercent and assignedGroupKey is
		 * ABTestVerticalGalleryPercentAssignedGroup.
		 */
		public final String  groupPercentKey;
		public final String  assignedGroupKey;
		private final String dataLayerVariable;
		private final int dimensionIndex;
		private final String[] groups;
		/**
		 * Defaults to false. While it is false, getGroup returns null and the test is neither
		 * pushed nor sent.
		 */
		public boolean enabled;

		// Cached group name, cleared by resetCachedGroups()
		private String cachedGroup;

		/**
		 * Pushes each test's group name under its data-layer variable and skips tests with no
		 * group.
		 */
		public static void pushToDataLayer(@NonNull final DataLayer dataLayer) {
			for (final ABTest abTest : ABTest.values()) {
				final String name = abTest.getGroup();
				Logger.info(ABTest.class, abTest.name() + " group: " + name);
				if (!TextUtils.isEmpty(name)) {
					dataLayer.push(abTest.dataLayerVariable, name);
				}
			}
		}

		/**
		 * Sends one screen-view hit for each test that has a group, carrying the group name in
		 * that test's custom dimension, 9 or 10.
		 */
		public static void sendToTracker(@NonNull final Tracker tracker) {
			for (final ABTest abTest : ABTest.values()) {
				final String name = abTest.getGroup();
				Logger.info(ABTest.class, abTest.name() + " group: " + name);
				if (!TextUtils.isEmpty(name)) {
					final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().setCustomDimension(abTest.dimensionIndex, name);
					tracker.send(builder.build());
				}
			}
		}

		public static void resetCachedGroups() {
			for (final ABTest abTest : ABTest.values()) {
				abTest.cachedGroup = null;
			}
		}

		ABTest(final String preferenceKey, final String dataLayerVariable,
				final int dimensionIndex, final String... groups) {
			this.preferenceKey = preferenceKey;
			groupPercentKey = preferenceKey + "GroupPercent";
			assignedGroupKey = preferenceKey + "AssignedGroup";

			this.dataLayerVariable = dataLayerVariable;
			this.dimensionIndex = dimensionIndex;
			this.groups = groups;
		}

		/**
		 * Resolves the group in order: a disabled test gives null, then the cached name is used,
		 * then the container weights. An empty or missing container value gives null without
		 * caching, so a later call tries again.
		 */
		@Nullable
		public final String getGroup() {
			if (!enabled) {
				return null;
			} else if (cachedGroup != null) {
				return cachedGroup;
			} else {
				final String value = TagManagerWorker.getInstance().getContainerValue(preferenceKey);
				if (!TextUtils.isEmpty(value)) {
					// If a stored test group is still applicable, use it.
					// Otherwise, choose a new test group value and store it.
					final int groupIndex;
					// The stored weights string equals the current one, so the stored index is
					// reused. A user keeps the same group until the weights change in the
					// container.
					if (value.equals(AppPreferences.getAbTestValue(this))) {
						groupIndex = AppPreferences.getAbTestInt(this);
					} else {
						final String[] contents = value.split(",");
						// Weights or groups beyond the shorter of the two lists are ignored.
						final int count = Math.min(groups.length, contents.length);
						int drawnGroupIndex = -1;

						// Calculate the total weight so that we can generate a random number within that range
						final int[] weights = new int[count];
						int totalWeight = 0;
						// weights holds running totals: for 30,70 it becomes 30 and then 100. A
						// weight that fails to parse counts as 0, so its group can never be drawn.
						for (int i = 0; i < count; i++) {
							int weight;
							try {
								weight = Integer.parseInt(contents[i]);
							} catch (final NumberFormatException e) {
								Logger.error(logTag, "Error parsing weight for " + name() + ": " + contents[i]);
								weight = 0;
							}
							totalWeight += weight;
							weights[i] = totalWeight;
						}

						// Find the group based on random value and the weights
						if (totalWeight > 0) {
							// nextInt gives a value from 0 to totalWeight minus 1, and the first
							// running total above it picks the group. With totals 30 and 100, 29
							// picks index 0 and 30 picks index 1.
							final int randomValue = Utils.getRandom().nextInt(totalWeight);
							for (int i = 0; i < count; i++) {
								if (randomValue < weights[i]) {
									drawnGroupIndex = i;
									break;
								}
							}
						}

						// Only a successful draw is stored. When the weights sum to 0 or less, the
						// result is null and nothing is cached, so the next call draws again.
						if (drawnGroupIndex >= 0) {
							AppPreferences.setAbTestValue(this, value);
							AppPreferences.setAbTestInt(this, drawnGroupIndex);
							if (Logger.debug) {
								Logger.info(logTag, name() + " test group assigned: " + drawnGroupIndex);
							}
						} else {
							Logger.error(logTag, "Unable to assign group for " + name());
						}
						groupIndex = drawnGroupIndex;
					}
					cachedGroup = groupIndex >= 0 ? groups[groupIndex] : null;
					return cachedGroup;
				}
			}
			return null;
		}

	}

	/**
	 * The debug preference overrides the test: always and never, in any letter case, fix the
	 * answer, and any other value defers to the drawn group.
	 */
	public static boolean isFirstImpressionPreroll() {
		final String mode = DebugPreferenceFragment.MultipleChoicePreference.FIRST_IMPRESSION_PREROLL.get();
		if (mode.equalsIgnoreCase("always")) {
			return true;
		} else if (mode.equalsIgnoreCase("never")) {
			return false;
		} else {
			final String group = ABTest.FIRST_IMPRESSION_PREROLL.getGroup();
			return group != null && group.equals("first_impression_preroll");
		}
	}

	/**
	 * Uses the same override as isFirstImpressionPreroll, but compares the group name ignoring
	 * case.
	 */
	public static boolean isVerticalGallery() {
		final String mode = DebugPreferenceFragment.MultipleChoicePreference.VERTICAL_GALLERY.get();
		if (mode.equalsIgnoreCase("always")) {
			return true;
		} else if (mode.equalsIgnoreCase("never")) {
			return false;
		} else {
			final String group = ABTest.VERTICAL_GALLERY.getGroup();
			return group != null && group.equalsIgnoreCase("vertical");
		}
	}

}
