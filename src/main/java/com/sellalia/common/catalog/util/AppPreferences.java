package com.sellalia.common.catalog.util;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.fragments.ContentDetailsFragment;
import com.sellalia.common.catalog.models.FollowableFeed;
import com.sellalia.common.catalog.models.ItemMetadata;
import com.sellalia.common.catalog.models.Notification;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static accessors for app settings kept in the SharedPreferences returned by prefs(). Writes use
 * apply(), so a new value can be read at once while the disk write happens in the background.
 */
public class AppPreferences extends com.sellalia.common.util.AppPreferences {
    private static final Class<?> logTag = AppPreferences.class;

    /**
     * All four ad tracking keys are removed in one edit, so they are cleared together.
     */
    public static void clearAdTrackingData() {
        prefs()
            .edit()
            .remove("AdvertisingId")
            .remove("AdvertisingIdSHA-256Hash")
            .remove("LastHptoTime")
            .remove("HptoTest")
            .apply();
    }

    // Returns "First" only on the first time Channels is opened.
    public static String getFirstChannelsOpened() {
        // This call sets the flag itself, so only the first caller ever sees "First" and every
        // later call returns an empty string.
        String result = "";
        SharedPreferences prefs = prefs();
        if (!prefs.getBoolean("ChannelsOpened", false)) {
            result = "First";
            prefs.edit().putBoolean("ChannelsOpened", true).apply();
        }
        return result;
    }

    /**
     * With no stored value this compares against 1, so an install whose version code is 1, or
     * whose package lookup fails, counts as already shown.
     */
    public static boolean isReleaseNotesShown() {
        int latestReleaseNotesVersion = resolveVersionCode(1);
        
        return (latestReleaseNotesVersion == prefs().getInt("ReleaseNotesShownVersion", 1));
    }
    public static void markReleaseNotesShown() {
        int latestReleaseNotesVersion = resolveVersionCode(1);
        
        prefs().edit().putInt("ReleaseNotesShownVersion", latestReleaseNotesVersion).apply();
    }

    public static boolean isAutoplayNext() {
        return prefs().getBoolean("autoplayNext", true);
    }
    public static void setAutoplayNext(boolean on) {
        prefs().edit().putBoolean("autoplayNext", on).apply();
    }

    /**
     * Returns true when RateSuccess is set, or when markRateShown recorded the version code
     * installed now. Every other case returns false.
     */
    public static boolean shouldShowRatePrompt() {
        SharedPreferences prefs = prefs();
        boolean doShow = true;

        // If we haven't already succeeded once on this install . . .
        if (!prefs.getBoolean("RateSuccess", false)) {

            int lastShownVersion = prefs.getInt("RateShownVersion", 0);
            // Passing the stored value means a failed package lookup reproduces it, so the check
            // below matches unless nothing was stored.
            int currentVersion = resolveVersionCode(lastShownVersion);

            // Only a prompt recorded for the current version counts.
            if (lastShownVersion != currentVersion) {
                doShow = false;
            }

            // Clear a stale recorded version.
            if (!doShow && lastShownVersion != 0) { 
                // After the reset to 0, later calls skip this write until markRateShown stores a
                // version again.
                prefs.edit().putInt("RateShownVersion", 0).apply();
            }
        }
        
        return doShow;
    }
    
    /**
     * Returns the installed versionCode. If the lookup fails it returns defaultValue, or 1 when
     * that is 0. For example, a stored 42 yields 42 and a stored 0 yields 1.
     */
    private static int resolveVersionCode(int defaultValue) {
        int resolvedVersion;
        try {
            resolvedVersion = ContentHelper.getVersionNameFromCode(BaseApplication.getInstance()).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Preserve old value if already set, else set the default value.
            resolvedVersion = (defaultValue == 0 ? 1 : defaultValue);
        }
        return resolvedVersion;
    }

    /**
     * Every call counts one end screen and stores the count, so calling this changes state.
     * Returns true once the count for the installed version reaches
     * ContentDetailsFragment.tabletSpan.
     */
    public static boolean shouldShowRateEndScreen() {
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        
        // RateEndScreensVersion defaults to 0, so a stored count from an older
        // version of the app is reset below.
        int endScreensVersion = prefs.getInt("RateEndScreensVersion", 0);
        // Example: stored version 0 and installed version 57 differ, so 57 is stored and the count
        // restarts, reaching 1 after this call.
        int endScreenVersion = resolveVersionCode(endScreensVersion);
        int endScreenCount = prefs.getInt("RateEndScreens", 0);

        // If this is a new version for the current installation . . .
        if (endScreensVersion != endScreenVersion && endScreenVersion > 0) {
            // Track the current version to detect future version changes
            editor.putInt("RateEndScreensVersion", endScreenVersion);
            // Reset trigger count
            endScreenCount = 0;
        }
        
        // Increment the Rate endScreen count; note that we may have reset it to 0 above if it was
        // for a previous version of the client for this installation.
        endScreenCount++;
        editor.putInt("RateEndScreens", endScreenCount);
        // The version and the count go out in one apply, so they are written as a unit.
        editor.apply();

        return endScreenCount >= ContentDetailsFragment.tabletSpan;
    }
    
    public static void markRateShown() {
        int currentVersion = resolveVersionCode(1);
        
        prefs().edit().putInt("RateShownVersion", currentVersion).apply();
    }
    
    /**
     * Stores true under any key the caller supplies; nothing in this class clears such a flag.
     */
    public static void markFlagSet(String flagKey) {
        SharedPreferences.Editor editor = prefs().edit();
        editor.putBoolean(flagKey, true);
        editor.apply();
    }
    
    /**
     * A share end screen is counted only while no share is recorded and RateSuccess is set.
     * Returns true once that count reaches ContentDetailsFragment.phoneSpan. The count is written
     * on every call, changed or not.
     */
    public static boolean shouldShowShareEndScreen() {
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        boolean shareSuccess = prefs.getBoolean("ShareSuccess", false);
        int sharePromptCount = prefs.getInt("ShareEndScreens", 0);
        
        // On a new version of the app, a previous share is forgotten and the
        // endScreen count starts over.
        int shareVersion = prefs.getInt("ShareEndScreensVersion", 0);
        int currentVersion = resolveVersionCode(shareVersion);

        // If this is a new version for the current installation . . .
        if (shareVersion != currentVersion && currentVersion > 0) {
            // Track the current version to detect future version changes
            editor.putInt("ShareEndScreensVersion", currentVersion);

            // If the user previously completed a share . . .
            if (shareSuccess) {
                // Allow future Shares
                editor.putBoolean("ShareSuccess", false);
                // Reset trigger count
                sharePromptCount = 0;
                // Recalculate shareSuccess locally to reflect new state
                shareSuccess = false;
            } else {
                // On a new version the count restarts whether or not a share had been recorded.
                sharePromptCount = 0;
            }
        }
        
        // Skip counting a Share endScreen if the user has already shared.
        if (!shareSuccess) {
            // Only count once the user has completed a Rate . . .
            if (prefs.getBoolean("RateSuccess", false)) {
                // Without RateSuccess the count never grows, so the share prompt only follows a
                // completed rating.
                sharePromptCount++;
            }
        }
        editor.putInt("ShareEndScreens", sharePromptCount);
        editor.apply();
        
        // Only present the share prompt if the user has not shared AND the
        // endScreen count has reached the threshold.
        return !shareSuccess && sharePromptCount >= ContentDetailsFragment.phoneSpan;
    }    

    // Tracks the version on which YouTube was last shown
    public static void markYouTubeShown() {
        // On a failed package lookup the stored version is kept, or 1 is written when none was
        // stored.
        SharedPreferences prefs = prefs();
        int youTubeShownVersion = prefs.getInt("YouTubeShownVersion", 0);
        int currentVersion = resolveVersionCode(youTubeShownVersion);
        prefs.edit().putInt("YouTubeShownVersion", currentVersion).apply();
    }
    
    /**
     * On a failed package lookup this is true whenever a version was stored. Before
     * markYouTubeShown has run it is false, because 0 is compared against 1.
     */
    public static boolean isYouTubeShownCurrent() {
        SharedPreferences prefs = prefs();
        int youTubeShownVersion = prefs.getInt("YouTubeShownVersion", 0);
        int currentVersion = resolveVersionCode(youTubeShownVersion);
        return youTubeShownVersion == currentVersion;
    }


    public static long getTrackSession() {
        return prefs().getLong("trackSession", 0);
    }
    public static void setTrackSession(long trackSession) {
        prefs().edit().putLong("trackSession", trackSession).apply();
    }

    public static int getUsageCount(String key) {
        return prefs().getInt(key, 0);
    }

    /**
     * Any exception from the write is logged, not thrown to the caller.
     */
    public static void resetUsageCount(String key) {
        try {
            prefs().edit().putInt(key, 0).apply();
        } catch (Exception e) {
            Logger.error(logTag, "Failed while storing usage info", e);
        }
    }

    /**
     * Update the saved last-accessed version for the content of the given module.
     *
     * @param moduleId The module identifier to update.
     * @param contentVersion The version of the content.
     *
     * @return {@code true} if a different, non-zero version was already saved for
     * the module; {@code false} otherwise.
     */
    public static boolean updateModuleVersion(int moduleId, int contentVersion) {
        // Example: stored 3 and new 4 writes 4 and returns true. Stored 4 and new 4 writes nothing
        // and returns false. Nothing stored and new 4 writes 4 and returns false.
        boolean updated = false;
        SharedPreferences prefs = prefs();
        String key = "ModuleLatestContent" + moduleId;
        int existing = prefs.getInt(key, 0);

        // Save the current version
        if (existing != contentVersion) {
            prefs.edit().putInt(key, contentVersion).apply();
        }

        if (existing != 0 && existing != contentVersion) {
            updated = true;
        }
        return updated;
    }

    /**
     * Every key starting with ModuleLatestContent is set to 1 instead of being removed. The next
     * updateModuleVersion with any version other than 1 then reports a change. Only keys present
     * in the getAll snapshot are touched.
     */
    public static void resetModuleLatestContent() {
        SharedPreferences prefs = prefs();
        Map<String, ?> prefMap = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefMap.keySet()) {
            if (key.startsWith("ModuleLatestContent")) {
                editor.putInt(key, 1);
            }
        }
        editor.apply();
    }

    /**
     * A null or empty list stores null, which SharedPreferences treats as removing the key. Each
     * feed is saved as a JSON object with name and slug. A feed that fails to serialize is logged
     * and left out, and the rest are still saved.
     */
    public static void saveFollowedFeeds(List<FollowableFeed> followedFeeds) {
        if (ContentHelper.isEmptyCollection(followedFeeds)) {
            prefs().edit().putString("FollowedFeeds", null).apply();
        } else {
            JSONArray feedsStore = new JSONArray();
            for (FollowableFeed followableFeed : followedFeeds) {
                try {
                    JSONObject feedStoreEntry = new JSONObject();
                    feedStoreEntry.put("name", followableFeed.name);
                    feedStoreEntry.put("slug", followableFeed.slug);
                    feedsStore.put(feedStoreEntry);
                } catch (JSONException e) {
                    Logger.error(logTag, "Error writing followed feed: ", e);
                }
            }

            prefs().edit().putString("FollowedFeeds", feedsStore.toString()).apply();
        }
    }

    @Nullable
    public static List<FollowableFeed> getFollowedFeeds() {
        // Returns null only when nothing is stored. Stored text that is not a JSON array yields an
        // empty list, and entries rejected by FollowableFeed.fromJson are dropped.
        String feedsJson = prefs().getString("FollowedFeeds", null);
        List<FollowableFeed> followedFeeds = null;
        if (!TextUtils.isEmpty(feedsJson)) {
            followedFeeds = new ArrayList<>();

            try {
                JSONArray feeds = new JSONArray(feedsJson);
                int feedsSize = feeds.length();
                for (int f = 0; f < feedsSize; f++) {
                    FollowableFeed followableFeed = FollowableFeed.fromJson(feeds.optJSONObject(f));
                    if (followableFeed != null) {
                        followedFeeds.add(followableFeed);
                    }
                }
            } catch (JSONException e) {
                Logger.error(logTag, "Error reading followed feeds: ", e);
            }
        }
        return followedFeeds;
    }

    /**
     * The subscription is packed into ItemMetadata fields: title holds the sku, url the token,
     * imageUrl the zuoraId value and width the free trial days. It is returned only when a sku is
     * stored.
     */
    @Nullable
    public static ItemMetadata getSubscription() {
        ItemMetadata subscription = null;
        SharedPreferences prefs = prefs();
        String sku = prefs.getString("sku", null);
        String token = prefs.getString("subscription_token", null);
        String zuoraId = prefs.getString("zuoraId", null);
        int trialDays = prefs.getInt("freeTrialDays", 0);
        if (!TextUtils.isEmpty(sku)) {
            subscription = new ItemMetadata();
            subscription.title = sku;
            subscription.url = token;
            subscription.imageUrl = zuoraId;
            subscription.width = trialDays;
        }
        return subscription;
    }

    /**
     * Uses the same field mapping as getSubscription. Empty strings leave the stored value in
     * place, so earlier values survive a partial update. freeTrialDays is always overwritten. A
     * null subscription writes nothing.
     */
    public static void saveSubscription(ItemMetadata subscription) {
        if (subscription != null) {
            SharedPreferences.Editor editor = prefs().edit();
            if (!TextUtils.isEmpty(subscription.title)) {
                editor.putString("sku", subscription.title);
            }
            if (!TextUtils.isEmpty(subscription.url)) {
                editor.putString("subscription_token", subscription.url);
            }
            if (!TextUtils.isEmpty(subscription.imageUrl)) {
                editor.putString("zuoraId", subscription.imageUrl);
            }
            editor.putInt("freeTrialDays", subscription.width);
            editor.apply();
        }
    }

    public static void clearSubscription() {
        prefs()
                .edit()
                .remove("sku")
                .remove("subscription_token")
                .remove("zuoraId")
                .remove("freeTrialDays")
                .apply();
    }

    /**
     * A null title or price removes that key, and the getters then return an empty string.
     */
    public static void saveSubscriptionDisplay(String title, String price) {
        prefs()
                .edit()
                .putString("subscriptionTitle", title)
                .putString("subscriptionPrice", price)
                .apply();
    }

    @Nullable
    public static String getSubscriptionTitle() {
        return prefs().getString("subscriptionTitle", "");
    }

    @Nullable
    public static String getSubscriptionPrice() {
        return prefs().getString("subscriptionPrice", "");
    }

    public static void clearProductPlan() {
        prefs()
                .edit()
                .remove("productPlanName")
                .remove("accountCreateDate")
                .apply();
    }

    /**
     * Returns 0 when the notification or the trigger has no recorded views.
     */
    public static int getNotificationViewCount(String notificationId, @NonNull Notification.TriggerType triggerType) {
        JSONObject views = loadNotificationViews();
        JSONObject triggerViews = views.optJSONObject(notificationId);
        return (triggerViews == null ? 0 : triggerViews.optInt(triggerType.key));
    }

    /**
     * All counts live in one JSON object that maps a notification id to an object of trigger key
     * to count.
     */
    public static void incrementNotificationViewCount(String notificationId, @NonNull Notification.TriggerType triggerType) {
        // View counts are tracked per trigger against the notification identifier.
        JSONObject views = loadNotificationViews();
        JSONObject triggerViews = views.optJSONObject(notificationId);
        int count = 0;
        if (triggerViews == null) {
            triggerViews = new JSONObject();
        } else {
            count = triggerViews.optInt(triggerType.key);
        }
        try {
            // Increase the counts and update the structure
            triggerViews.put(triggerType.key, ++count);
            // Putting the entry back is required when triggerViews was just created; for an
            // existing entry it stores the same object again.
            views.put(notificationId, triggerViews);

            // Track the updated view count
            prefs().edit().putString("ServerNotificationViews", views.toString()).apply();
        } catch (JSONException e) {
            // On failure nothing is written, so the stored count stays unchanged.
            Logger.error(logTag, "Error updating app launch notification view count (" + notificationId + "): " + e.getMessage());
        }
    }

    /**
     * Never returns null. Stored text that fails to parse yields an empty object. The next
     * increment then overwrites it, and earlier counts for all notifications are lost.
     */
    @NonNull
    private static JSONObject loadNotificationViews() {
        String persisted = prefs().getString("ServerNotificationViews", null);
        JSONObject structure = null;
        if (!TextUtils.isEmpty(persisted)) {
            try {
                structure = new JSONObject(persisted);
            } catch (JSONException e) {
                Logger.error(logTag, "Error parsing app launch notification view count: " + e.getMessage());
            }
        }
        return (structure == null ? new JSONObject() : structure);
    }
}
