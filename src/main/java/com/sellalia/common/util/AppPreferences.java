/*
 * Keeps the app's persistent settings and signed-in user in one private SharedPreferences file
 * named "Prefs", through static getters and setters that each fetch it via prefs(). login writes
 * the token, subscription code, user JSON and member id in a single edit and caches the Member in
 * memory. getUser serves that cache or rebuilds it from the stored JSON, and logout resets the
 * same four keys and clears the cache. The other pairs store independent flags and strings, each
 * with the default chosen in its getter. Every write uses apply(), which updates the in-memory
 * values at once and queues the disk write.
 */
package com.sellalia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.Member;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.view.DebugPreferenceFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * Class passed as the tag to every Logger call in this file.
     */
    private static final Class<?> TAG = AppPreferences.class;

    public static SharedPreferences prefs() {
        // Android returns one shared instance per file name, so calling this on every access does
        // not reread the file.
        return BaseApplication.getInstance().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    @Nullable
    static String getUuid() {
        // Returns null until setUuid has stored a value.
        return prefs().getString("UUID", null);
    }

    static protected void setUuid(final String uuid) {
        prefs().edit().putString("UUID", uuid).apply();
    }


    public static long getMemberId() {
        // login and logout write the member id through Utils.identity, and it is read back through
        // Utils.identityText before parsing. An unset key starts from "0", and text that does not
        // parse as a long throws NumberFormatException.
        return Long.valueOf(Utils.identityText(prefs().getString("MemberId", "0")));
    }

    public static String getUserAuthToken() {
        return Utils.identityText(prefs().getString("UserAuthToken", null));
    }

    public static void setUserAuthToken(String userAuthToken) {
        prefs().edit().putString("UserAuthToken", Utils.identity(userAuthToken)).apply();
    }


    public static int getSubscriptionCode() {
        return prefs().getInt("SubscriptionCode", 0);
    }

    public static void setSubscriptionCode(int level) {
        prefs().edit().putInt("SubscriptionCode", level).apply();
    }

	/**
	 * In-memory copy of the signed-in member, filled by login or by getUser's first successful
	 * parse, and cleared by logout.
	 */
	private static Member currentUser = null;

    public static @Nullable Member getUser() {
		// Served from the cache when present, so the stored JSON is parsed only until one parse
		// succeeds.
		if (currentUser != null) return currentUser;

        final String m = prefs().getString("User", null);

        if (m != null) {
            try {
                currentUser = new Member(new JSONObject(m));
            } catch (JSONException e) {
                // On malformed JSON the cache stays null, so this call returns null and the next
                // call tries the parse again.
                Logger.error(TAG, "Unable to get user data", e);
            }
        }

        return currentUser;
    }

    public static void login(String token, Member m, int level) {
        // Rejects a null or empty token and a null member without touching any stored state.
        if (TextUtils.isEmpty(token) || m == null) {
            Logger.error(TAG, "Error logging user in. Incomplete data.");
            return;
        }

        String user = null;

        try {
            // getUser later rebuilds a Member from this object alone, so only these five fields
            // survive a process restart.
            JSONObject data = new JSONObject();

            data.put("memberId", m.memberId);
            data.put("username", m.username);
            data.put("email", m.email);
            data.put("avatarUrl", m.avatarUrl);
            data.put("subscriptionEndDate", m.subscriptionEndDate);

            user = data.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "Unable to save user data", e);

            // A serialization failure clears any earlier session. Because user stays null, nothing
            // below is written.
            logout();
        }

        if (!TextUtils.isEmpty(user)) {
            // All four session keys go in one edit, so they change together. The member id goes
            // through Utils.identity to match what getMemberId reads.
            prefs().edit().putString("UserAuthToken", token).putInt("SubscriptionCode", level).putString("User", user).putString("MemberId", Utils.identity(String.valueOf(m.memberId))).apply();

			// Caching the passed member lets getUser return it without reparsing.
			currentUser = m;

            if (Logger.debug) Logger.debug(TAG, "User logged in" + user);
        }
    }

    public static void logout() {
		// Resets the four keys that login writes: the null strings remove the token and the user,
		// the code drops to the NONE threshold, and the member id returns to the identity form of
		// "0".
		prefs().edit().putString("UserAuthToken", null).putInt("SubscriptionCode", LoginSession.SubscriptionLevel.NONE.threshold).putString("User", null).putString("MemberId", Utils.identity("0")).apply();
		currentUser = null;
		Logger.debug(TAG, "User logged out");
    }


    public static void setNotificationsEnabled(boolean enable) {
        prefs().edit().putBoolean("notifications", enable).apply();
    }

    public static boolean isNotificationsEnabled() {
        // Notifications count as enabled until they are explicitly turned off.
        return prefs().getBoolean("notifications", true);
    }


    public static void setCountryCode(String countryCode) {
        // A null or empty code is ignored, which keeps any previously stored country.
        if (TextUtils.isEmpty(countryCode)) return;

        prefs().edit().putString("countryCode", countryCode).apply();
    }

    public static @Nullable String getCountryCode() {
        return prefs().getString("countryCode", null);
    }


    public static void setNotificationFeeds(String notificationFeeds) {
        prefs().edit().putString("NotificationFeeds", notificationFeeds).apply();
    }

    public static @Nullable String getNotificationFeeds() {
        return prefs().getString("NotificationFeeds", null);
    }


    public static void setNotificationTitles(int type, @NonNull ArrayList<String> titles) {
        JSONArray s = null;

        // An empty list stores null, which removes the key, so getNotificationTitles then returns
        // null rather than an empty list.
        if (!Utils.isEmptyCollection(titles)) {
            s = new JSONArray();

            for (String t : titles) s.put(t);
        }

        // Each type has its own key; for example, type 2 uses "NotificationTitles2".
        prefs().edit().putString("NotificationTitles" + type, s != null ? s.toString() : null).apply();
    }

    public static ArrayList<String> getNotificationTitles(int type) {
        String m = prefs().getString("NotificationTitles" + type, null);
        ArrayList<String> titles = null;

        // Missing, empty or unparseable data all yield null, and a partial read is discarded on
        // JSONException.
        if (!TextUtils.isEmpty(m)) {
            try {
                JSONArray s = new JSONArray(m);
                int l = s.length();

                titles = new ArrayList<>(l);

                for (int i = 0; i < l; i++) titles.add(s.getString(i));
            } catch (JSONException e) {
                titles = null;
            }
        }

        return titles;
    }


    public static void setBackgroundAudio(boolean audio) {
        prefs().edit().putBoolean("BackgroundAudio", audio).apply();
    }

    public static boolean isBackgroundAudio() {
        return prefs().getBoolean("BackgroundAudio", true);
    }


    public static void setAutoHd(boolean autoHd) {
        prefs().edit().putBoolean("AutoHD", autoHd).apply();
    }

    public static boolean isAutoHd() {
        return prefs().getBoolean("AutoHD", false);
    }


    public static void setUtmSource(String utmSource) {
        // A non-empty source is stored after the current epoch millis and an underscore; for
        // example, "email" becomes "1234_email" when the clock reads 1234. A null or empty source
        // stores "".
        prefs().edit().putString("utmSource", TextUtils.isEmpty(utmSource) ? "" : System.currentTimeMillis() + "_" + utmSource).apply();
    }

    public static @Nullable String getUtmSource() {
        // Returns "" when nothing was stored.
        return prefs().getString("utmSource", "");
    }


    public static void setCastRouteId(String routeId) {
        prefs().edit().putString("castRouteId", routeId).apply();
    }

    public static @Nullable String getCastRouteId() {
        return prefs().getString("castRouteId", null);
    }


    public static void setCastSessionId(String sessionId) {
        prefs().edit().putString("castSessionId", sessionId).apply();
    }

    public static @Nullable String getCastSessionId() {
        return prefs().getString("castSessionId", null);
    }


    public static @Nullable String getAbTestValue(@NonNull TagManagerWorker.ABTest test) {
        // Keyed by the test's own groupPercentKey, so each ABTest keeps a separate value.
        return prefs().getString(test.groupPercentKey, null);
    }

    public static void setAbTestValue(@NonNull TagManagerWorker.ABTest test, String value) {
        prefs().edit().putString(test.groupPercentKey, value).apply();
    }


    public static int getAbTestInt(@NonNull TagManagerWorker.ABTest test) {
        // Returns -1 when no group is stored under this test's assignedGroupKey.
        return prefs().getInt(test.assignedGroupKey, -1);
    }

    public static void setAbTestInt(@NonNull TagManagerWorker.ABTest test, int value) {
        prefs().edit().putInt(test.assignedGroupKey, value).apply();
    }


    public static void setDebugAccessLevel(@NonNull DebugPreferenceFragment.AccessLevel level) {
        // Stores the enum position, so reordering the AccessLevel constants changes what existing
        // stored values mean.
        prefs().edit().putInt("debugSettingsAccess", level.ordinal()).apply();
    }

    public static DebugPreferenceFragment.AccessLevel getDebugAccessLevel() {
        // Utils.debug overrides whatever is stored and grants ALL. Otherwise an unset value
        // reaches AccessLevel.get as -1.
        if (Utils.debug) return DebugPreferenceFragment.AccessLevel.ALL;

        return DebugPreferenceFragment.AccessLevel.get(prefs().getInt("debugSettingsAccess", -1));
    }


    public static void setDebugLoggingAccess(boolean access) {
        prefs().edit().putBoolean("debugLoggingAccess", access).apply();
    }

    public static boolean hasDebugLoggingAccess() {
        // Utils.debug grants access regardless of the stored flag, which defaults to false.
        return Utils.debug || prefs().getBoolean("debugLoggingAccess", false);
    }

}
