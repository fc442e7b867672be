// Stand-in for the Google Tag Manager DataLayer of Play services 11.x (not served): when a push
// names an event, fires the function call tags of that event in the loaded containers.
package com.google.android.gms.tagmanager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DataLayer {
	private static final String EVENT_KEY = "event";

	private final TagManager tagManager;

	DataLayer(TagManager tagManager) {
		this.tagManager = tagManager;
	}

	/** A mutable map of the given keys and values: mapOf("k1", v1, "k2", v2). */
	public static Map<String, Object> mapOf(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("odd number of arguments");
		}
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (!(keysAndValues[i] instanceof String)) {
				throw new IllegalArgumentException("key is not a string: " + keysAndValues[i]);
			}
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public void push(String key, Object value) {
		push(mapOf(key, value));
	}

	public void pushEvent(String eventName, Map<String, Object> update) {
		Map<String, Object> map = new HashMap<>(update != null ? update : Collections.<String, Object>emptyMap());
		map.put(EVENT_KEY, eventName);
		push(map);
	}

	private void push(Map<String, Object> update) {
		Object event = update.get(EVENT_KEY);
		if (event instanceof String) {
			tagManager.fireEvent((String) event);
		}
	}
}
