/*
 * Small helpers for reading JSON. trimOrDefault falls back to a default for blank text, and
 * parseArray turns a JSONArray of objects into a list through a caller-supplied parser.
 */
package com.sellalia.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
	
	@NonNull
	public static String trimOrDefault(@NonNull String text, @NonNull String def) {
		// Utils.isBlankOrNull decides when the default is used; otherwise the trimmed text is
		// returned.
		return !Utils.isBlankOrNull(text) ? text.trim() : def;
	}

	@Nullable
	public static <T> ArrayList<T> parseArray(JSONArray array, @NonNull JsonObjectParser<T> parser) {

		final int length = array == null ? 0 : array.length();

		// A null or empty array gives null, not an empty list.
		if (length == 0) return null;

		final ArrayList<T> models = new ArrayList<>(length);

		for (int i = 0; i < length; i++) {
			final JSONObject json = array.optJSONObject(i);

			// Entries that are not JSON objects, and objects the parser maps to null, are skipped,
			// so the result can be empty but non-null.
			if (json == null) continue;

			final T model = parser.parse(json);

			if (model == null) continue;

			models.add(model);
		}

		models.trimToSize();

		return models;
	}

	/**
	 * Converts one JSON object to a model, or returns null to have it skipped.
	 */
	public interface JsonObjectParser<T> {

		@Nullable T parse(JSONObject json);

	}

}
