// Stand-in for the Google Tag Manager Container of Play services 11.x (not served): the values and
// function call tags of one container, read from its JSON, e.g.
//   {"version": "3", "values": {"key": "value", ...},
//    "functionCallTags": [{"event": "eventName", "function": "Handler", "parameters": {...}}]}
// A data layer event fires the tags that name it, which call the callback registered for their
// function with their parameters.
package com.google.android.gms.tagmanager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Container {
	private final String version;
	private final JSONObject values;
	private final List<FunctionCallTag> functionCallTags = new ArrayList<>();
	private final Map<String, FunctionCallTagCallback> functionCallTagCallbacks = new HashMap<>();

	Container(JSONObject json) throws JSONException {
		version = json.optString("version", "0");
		JSONObject v = json.optJSONObject("values");
		values = v != null ? v : new JSONObject();
		JSONArray tags = json.optJSONArray("functionCallTags");
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++) {
				JSONObject tag = tags.getJSONObject(i);
				Map<String, Object> parameters = new HashMap<>();
				JSONObject p = tag.optJSONObject("parameters");
				if (p != null) {
					for (Iterator<String> keys = p.keys(); keys.hasNext();) {
						String key = keys.next();
						parameters.put(key, p.get(key));
					}
				}
				functionCallTags.add(new FunctionCallTag(tag.getString("event"), tag.getString("function"), parameters));
			}
		}
	}

	String getVersion() {
		return version;
	}

	/** The value as a string, or "" when the container has no such key. */
	public String getString(String key) {
		Object value = values.opt(key);
		return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
	}

	/** The value as a boolean (true or "true"), or false when the container has no such key. */
	public boolean getBoolean(String key) {
		Object value = values.opt(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value instanceof String && Boolean.parseBoolean((String) value);
	}

	public void registerFunctionCallTagCallback(String functionName, FunctionCallTagCallback callback) {
		synchronized (functionCallTagCallbacks) {
			functionCallTagCallbacks.put(functionName, callback);
		}
	}

	/** Fires the function call tags of the event, in container order. */
	void fireEvent(String event) {
		for (FunctionCallTag tag : functionCallTags) {
			if (tag.event.equals(event)) {
				FunctionCallTagCallback callback;
				synchronized (functionCallTagCallbacks) {
					callback = functionCallTagCallbacks.get(tag.function);
				}
				if (callback != null) {
					callback.execute(tag.function, new HashMap<>(tag.parameters));
				}
			}
		}
	}

	public interface FunctionCallTagCallback {
		void execute(String functionName, Map<String, Object> parameters);
	}

	private static final class FunctionCallTag {
		final String event;
		final String function;
		final Map<String, Object> parameters;

		FunctionCallTag(String event, String function, Map<String, Object> parameters) {
			this.event = event;
			this.function = function;
			this.parameters = parameters;
		}
	}
}
