/*
 * Holds debug settings in a private shared-preferences file and applies them to logging, the
 * selected API environment and the ad refresh interval. Settings come from the preference screen
 * built from preference_debug_settings or from a map of deep-link parameters. Each
 * BooleanPreference and MultipleChoicePreference maps one string-resource key to one deep-link
 * name and a fallback. Reads through these enums return stored values only while the persistent
 * debug-mode flag is set, and the fallback otherwise. The static helpers work without a fragment
 * instance, while the fragment itself, between onStart and onStop, listens for changes and turns
 * each one into the matching side effect and summary update.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.util.ApiEnvironment;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

import java.util.Map;

public class DebugPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Logging falls back to the build's debug flag from Utils when no stored value is used.
	 */
	private static final boolean DEFAULT_LOGGING = Utils.debug;
	private static final boolean DEFAULT_DEBUG_ENABLED = false;
	private static final String DEBUG_SETTINGS_NAME = "debug_settings_preference";
	private static final BaseApplication APP_CTX = BaseApplication.getInstance();
	/**
	 * Parameter aliases for the default/always/never choices, matched case-insensitively and
	 * indexed like the debug_default_always_never display array.
	 */
	private static final String[][] DEFAULT_MULTIPLE_CHOICE = { { "d", "default" }, { "a", "always", "1" }, { "n", "never", "0" } };

	public static enum AccessLevel {
		NONE, ALL;

		@NonNull
		public static AccessLevel get(int value) {
			// Any ordinal outside the declared constants, including negatives, maps to NONE.
			return value >= 0 && value < SIZE ? values()[value] : NONE;
		}

		private static final int SIZE = values().length;
	}

	public static enum BooleanPreference {

		LOGGING( R.string.debug_logging_key, "logging", DEFAULT_LOGGING),
		QA_ADS( R.string.debug_qa_ad_tags_key, "qa_test_ads", Utils.debug),
		EXPERIMENTAL_PLAYER( R.string.debug_exo_player_key, "experimental_player", false),
		DISPLAY_AD_OVERLAY( R.string.debug_display_ad_overlay_key, "display_ad_overlay", false);

		public final int prefsKey;
		public final String deepLinkKey;
		private final boolean defaultValue;

		private BooleanPreference(@StringRes int prefsKey, String deepLinkKey, boolean defaultValue) {
			this.prefsKey = prefsKey;
			this.deepLinkKey = deepLinkKey;
			this.defaultValue = defaultValue;
		}

		/**
		 * When the persistent debug-mode flag is off, the stored value is ignored and the built-in
		 * default is returned.
		 */
		public final boolean get() {
			return isDebugSettingsEnabled() ? getPrefsBoolean(prefsKey, defaultValue) : defaultValue;
		}

		private static final String[] BOOLEAN_PARAMS_TRUE = { "1", "t", "true" };
		private static final String[] BOOLEAN_PARAMS_FALSE = { "0", "f", "false" };

		/**
		 * Example: {"logging": "T"} stores true for LOGGING; a value in neither alias list, such
		 * as "yes", is skipped and does not count as an update.
		 */
		static boolean parse(@NonNull Map<String, String> params) {
			if (Utils.isEmptyMap(params)) {
				return false;
			}

			boolean anyValueUpdated = false;

			for (BooleanPreference pref : values()) {
				String value = params.get(pref.deepLinkKey);
				if(!TextUtils.isEmpty(value)) {
					if (matches(BOOLEAN_PARAMS_TRUE, value)) {
						setPrefsBoolean(pref.prefsKey, true);
						anyValueUpdated = true;
					} else if (matches(BOOLEAN_PARAMS_FALSE, value)) {
						setPrefsBoolean(pref.prefsKey, false);
						anyValueUpdated = true;
					}
				}
			}

			return anyValueUpdated;
		}
	}

	public static enum MultipleChoicePreference {

		/**
		 * Each trailing array lists the deep-link aliases for the display entry at the same index,
		 * so a pref must have at least as many alias arrays as display entries.
		 */
		API_ENVIRONMENT                 (R.string.debug_api_environment_key         , "environment"                  , R.array.debug_api_environment, new String[] { "p", "prod", "production", "0" }		, new String[] { "q", "qa", "1" }		   , new String[] { "d", "dev", "2" }),
		LEAN_AD							(R.string.debug_lean_ad_key			        , "lean_ad"						 , R.array.debug_lean_ad        , new String[] { "a", "any", "0" }						, new String[] { "c", "canvas", "1" }	   , new String[] { "h", "half", "2" }, new String[] { "b", "billboard", "3" }, new String[] { "f", "fallback", "4" }, new String[] { "n", "none", "5" }),
		PREROLL_FREQUENCY               (R.string.debug_preroll_frequency_key       , "preroll"                      , R.array.debug_default_always_never, DEFAULT_MULTIPLE_CHOICE),
		FIRST_IMPRESSION_PREROLL        (R.string.debug_first_impression_key        , "first_impression_preroll"     , R.array.debug_default_always_never, DEFAULT_MULTIPLE_CHOICE),
		VERTICAL_GALLERY				(R.string.debug_vertical_gallery_key        , "vertical_gallery"             , R.array.debug_default_always_never, DEFAULT_MULTIPLE_CHOICE);

		public final int prefsKey;
		public final String deepLinkKey;
		public final String[] displayValues;
		public final String[][] possibleParamValues;

		private MultipleChoicePreference(@StringRes int prefsKey, String deepLinkKey, @ArrayRes int displayValuesRes, String[]... params) {
			this.prefsKey = prefsKey;
			this.deepLinkKey = deepLinkKey;
			// Display strings are read once, when the enum is first loaded, so they use the
			// resources available at that time.
			this.displayValues = displayValuesRes == 0 ? null : BaseApplication.getAppResources().getStringArray(displayValuesRes);
			this.possibleParamValues = params;
		}

		public final String get() {
			// The fallback is the first display entry, and the stored value is the display string
			// itself rather than an index.
			return isDebugSettingsEnabled() ? getPrefsString(prefsKey, displayValues[0]) : displayValues[0];
		}

		/**
		 * Example: {"environment": "QA"} matches the aliases at index 1 and stores
		 * displayValues[1]; the labelled continue stops at the first matching index for that
		 * preference.
		 */
		static boolean parse(@NonNull Map<String,String> params) {

			boolean anyValueUpdated = false;

			if (!Utils.isEmptyMap(params)) {
				outer:
				for (MultipleChoicePreference pref : values()) {
					String value = params.get(pref.deepLinkKey);
					if(!TextUtils.isEmpty(value)) {
						for(int i = 0; i < pref.displayValues.length; i++) {
							if(matches(pref.possibleParamValues[i], value)) {
								setPrefsString(pref.prefsKey, pref.displayValues[i]);
								anyValueUpdated = true;
								continue outer;
							}
						}
					}
				}
			}

			return anyValueUpdated;
		}
	}

	/**
	 * Compares case-insensitively and returns on the first hit; an empty array or a null param
	 * never matches.
	 */
	static boolean matches(@NonNull String[] values, String param) {

		boolean matched = false;

		for (String value : values) {
			if(matched = value.equalsIgnoreCase(param)) {
				break;
			}
		}

		return matched;
	}

	static boolean getPrefsBoolean(@StringRes int key, boolean defValue) {
		SharedPreferences sp = APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(APP_CTX.getString(key), defValue);
	}

	static void setPrefsBoolean(@StringRes int key, boolean value) {
		SharedPreferences sp = APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(APP_CTX.getString(key), value).apply();
	}

	static String getPrefsString(@StringRes int key, String defValue) {
		SharedPreferences sp = APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE);
		return sp.getString(APP_CTX.getString(key), defValue);
	}

	static void setPrefsString(@StringRes int key, String value) {
		SharedPreferences sp = APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(APP_CTX.getString(key), value).apply();
	}

	/**
	 * Reads preference values from persistent storage and applies them to
	 * current state of the app (e.g. sets log print state).
	 */
	public static void init() {
		// Meant for start-up: pushes stored values into Logger and ApiEnvironment without needing
		// this fragment to be shown.
		SharedPreferences settingsPrefs = APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE);
		Resources resources = APP_CTX.getResources();

		Logger.debug = settingsPrefs.getBoolean(resources.getString(R.string.debug_logging_key), DEFAULT_LOGGING);

		if (settingsPrefs.getBoolean(resources.getString(R.string.debug_persistent_debug_mode_key), DEFAULT_DEBUG_ENABLED)) {
			// The stored environment is applied only when persistent debug mode is on; otherwise
			// ApiEnvironment keeps whatever it already holds.
			ApiEnvironment.select(settingsPrefs.getString(resources.getString(R.string.debug_api_environment_key), null));
		}

		// persist the currently effective QA ads value
		setPrefsBoolean(BooleanPreference.QA_ADS.prefsKey, BooleanPreference.QA_ADS.get());
	}

	/**
	 * Resets the API environment to production and refreshes the ad interval; the stored
	 * debug-mode flag itself is not written here.
	 */
	public static void removeAccess() {
		AppPreferences.setDebugAccessLevel(AccessLevel.NONE);
		updateDebugEnabled(DEFAULT_DEBUG_ENABLED);

		// Logging access is taken away only when the effective logging setting is off.
		if (!BooleanPreference.LOGGING.get()) {
			AppPreferences.setDebugLoggingAccess(false);
		}
	}

	public static void setLoggingEnabled(boolean enabled) {
		setPrefsBoolean(BooleanPreference.LOGGING.prefsKey, enabled);
		Logger.debug = enabled;
	}

	public static boolean isDebugSettingsEnabled() {
		return getPrefsBoolean(R.string.debug_persistent_debug_mode_key, DEFAULT_DEBUG_ENABLED);
	}

	private static void updateDebugEnabled(boolean debugEnabled) {
		SharedPreferences settingsPrefs = APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE);
		updateDebugEnabled(settingsPrefs, debugEnabled);
	}

	/**
	 * Turning debug on re-selects the stored environment; turning it off forces PRODUCTION. The ad
	 * refresh interval is updated in both cases, since the ad zone can depend on either.
	 */
	private static void updateDebugEnabled(@NonNull SharedPreferences settingsPrefs, boolean debugEnabled) {
		if (debugEnabled) {
			ApiEnvironment.select(settingsPrefs.getString(BaseApplication.getAppResources().getString(R.string.debug_api_environment_key), null));
		} else {
			ApiEnvironment.current = ApiEnvironment.PRODUCTION;
		}

		onAdZoneChanged();
	}

	/**
	 * Called with deep-link parameters; the toast appears only if at least one parameter matched a
	 * known alias.
	 */
	public static void updateDebugSettings(@NonNull Map<String, String> params) {
		boolean anyValueUpdated = false;

		if (!Utils.isEmptyMap(params)) {
			anyValueUpdated |= BooleanPreference.parse(params);
			anyValueUpdated |= MultipleChoicePreference.parse(params);
		}

		if (anyValueUpdated) {
			Utils.showToast("Debug settings applied", Toast.LENGTH_LONG);
		}

		// Debug mode is switched on even when the map is empty or matched nothing, so the reads
		// below return stored values.
		setPrefsBoolean(R.string.debug_persistent_debug_mode_key, true);

		Logger.debug = BooleanPreference.LOGGING.get();
		updateDebugEnabled(APP_CTX.getSharedPreferences(DEBUG_SETTINGS_NAME, Context.MODE_PRIVATE), true);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Points the screen at the same file the static helpers use, so UI edits and deep-link
		// updates share storage.
		getPreferenceManager().setSharedPreferencesName(DEBUG_SETTINGS_NAME);
		setPreferencesFromResource(R.xml.preference_debug_settings, rootKey);
		initSummary();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while started, and unregistered in onStop, so changes made elsewhere
		// while the screen is stopped produce no side effects from this instance.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
		Resources resources = getResources();

		if (key.equals(resources.getString(R.string.debug_persistent_debug_mode_key))) {
			updateDebugEnabled(sharedPreferences, sharedPreferences.getBoolean(key, DEFAULT_DEBUG_ENABLED));

		} else if (key.equals(resources.getString(MultipleChoicePreference.API_ENVIRONMENT.prefsKey))) {
			ApiEnvironment.select(sharedPreferences.getString(key, null));

		} else if (key.equals(resources.getString(BooleanPreference.LOGGING.prefsKey))) {
			Logger.debug = sharedPreferences.getBoolean(key, DEFAULT_LOGGING);

		} else if (key.equals(resources.getString(BooleanPreference.QA_ADS.prefsKey))) {
			onAdZoneChanged();
		}

		// findPreference returns null for keys not on this screen, which updatePreferenceSummary
		// skips because null matches none of its types.
		Preference pref = findPreference(key);
		updatePreferenceSummary(pref);
	}

	private void initSummary() {
		PreferenceScreen prefScreen = getPreferenceScreen();

		// Only direct children of the screen are visited; a group found here matches none of the
		// summary types and is left unchanged.
		for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
			Preference pref = prefScreen.getPreference(i);
			updatePreferenceSummary(pref);
		}
	}

	/**
	 * Lists show their selected entry label, text fields their current text, and switches Enabled
	 * or Disabled; any other type keeps its summary.
	 */
	private void updatePreferenceSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());

		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());

		} else if (p instanceof SwitchPreferenceCompat) {
			SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) p;
			p.setSummary(switchPref.isChecked() ? "Enabled" : "Disabled");
		}
	}

	private static void onAdZoneChanged() {
		AdFrame.updateRefreshInterval();
	}
}
