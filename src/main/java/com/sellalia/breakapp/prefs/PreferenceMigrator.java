/*
 * Removes settings left by older app versions in a single static pass. It drops ad tracking data
 * and empties the legacy BreakPreferences file, first handing any stored UUID to setUuid. It then
 * checks the current store: a saved AuthToken clears stored credentials, logs out of the Facebook
 * session and resets MemberId. A fixed list of obsolete keys is also removed.
 */
package com.sellalia.breakapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Utils;

public final class PreferenceMigrator extends com.sellalia.common.catalog.util.AppPreferences
{
    public static void clearLegacyPreferences(@NonNull final Context context)
    {
        com.sellalia.common.catalog.util.AppPreferences.clearAdTrackingData();

        final SharedPreferences oldPrefs = context.getSharedPreferences("BreakPreferences", Context.MODE_PRIVATE);

        // The legacy file is touched only when it has entries, and the UUID is read before the
        // whole file is cleared.
        if (oldPrefs.getAll().size() > 0)
        {
            final String uuid = oldPrefs.getString("UUID", null);
            if (uuid != null)
                setUuid(uuid);
            oldPrefs.edit().clear().apply();
        }

        final SharedPreferences newPrefs = prefs();

        final String oldAuthToken = newPrefs.getString("AuthToken", null);

        // A non-empty AuthToken marks an older login. Stored credentials are set to null, the
        // Facebook session is obtained and logged out, and MemberId is set to Utils.identity("0").
        if (!TextUtils.isEmpty(oldAuthToken))
        {
            newPrefs.edit().putString("UserId", null).putString("UserPass", null).putString("User", null).apply();
            FacebookSession.getInstance();
            FacebookSession.logOut();
            AppPreferences.prefs().edit().putString("MemberId", Utils.identity("0")).apply();
        }

        // The contains checks skip the write when none of the obsolete keys are present; otherwise
        // all of them go in one edit.
        if (newPrefs.contains("ChannelsMenuItem") || newPrefs.contains("nextVideoCountdownMillis") || newPrefs.contains("facebookAutoShareWatch") || newPrefs.contains("UserId") || newPrefs.contains("UserPass") || newPrefs.contains("HAuthToken") || newPrefs.contains("LivefyreToken") || newPrefs.contains("AuthToken") || newPrefs.contains("showedChannelInterstitialToday") || newPrefs.contains("DfpPages") || newPrefs.contains("DfpPagerInterval"))
        {
            newPrefs.edit()
                    .remove("ChannelsMenuItem")
                    .remove("nextVideoCountdownMillis")
                    .remove("facebookAutoShareWatch")
                    .remove("UserId")
                    .remove("UserPass")
                    .remove("HAuthToken")
                    .remove("LivefyreToken")
                    .remove("AuthToken")
                    .remove("showedChannelInterstitialToday")
                    .remove("DfpPages")
                    .remove("DfpPagerInterval")
                    .apply();
        }

        final String authToken = newPrefs.getString("AuthToken", null);
        final String oldUser = newPrefs.getString("User", null);

        if (authToken != null && oldUser == null)
        {
            newPrefs.edit()
                    .putString("UserId", null)
                    .putString("UserPass", null)
                    .putString("AuthToken", null)
                    .apply();
            FacebookSession.getInstance();
            FacebookSession.logOut();
        }
    }
}
