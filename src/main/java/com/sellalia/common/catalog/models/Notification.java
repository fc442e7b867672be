/*
 * Parses an in-app notification: its id, format, triggers, audience match, tracking event, title,
 * body, close-button flag and buttons. Triggers and buttons are parsed through
 * JsonUtils.parseArray with static parsers created lazily on first use. audienceMatch is true only
 * when at least one trigger was parsed and matchesAudience accepts the device. Because
 * matchesAudience reads format, the constructor must set format before computing audienceMatch.
 */
package com.sellalia.common.catalog.models;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.JsonUtils;
import com.sellalia.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Notification {

    /**
     * A call-to-action button with a title, a URL, a display color and an optional analytics
     * event.
     */
    public static final class NotificationButton {
        static JsonUtils.JsonObjectParser<NotificationButton> factory;

        public final String title;
        public final String url;
        public final int color;
        public final AnalyticsTracker.PendingEvent trackingEvent;

        public NotificationButton(@NonNull JSONObject json) {
            this.title = json.optString("title");
            this.url = json.optString("url");
            // The length test counts the '#'. For example, "#FF0000" (7 characters) gets alpha
            // forced to 0x7F, giving 0x7FFF0000. "#80FF0000" (9 characters) keeps its own alpha,
            // as does the default.
            String colorString = json.optString("titleColor", "#7F000000");
            int color = Utils.parseColor(colorString.startsWith("#") ? colorString.substring(1) : colorString);
            if (colorString.length() <= 7 && colorString.length() != 5)
                color = (color & 0x00FFFFFF) | 0x7F000000;
            this.color = color;
            JSONObject trackingEvent = json.optJSONObject("trackingEvent");
            // The event is null when "trackingEvent" is absent. A missing "value" becomes 0.
            this.trackingEvent = (trackingEvent == null) ? null : new AnalyticsTracker.PendingEvent(
                    trackingEvent.optString("category"),
                    trackingEvent.optString("action"),
                    trackingEvent.optString("label"),
                    trackingEvent.optLong("value")
            );
        }
    }

    /**
     * One trigger rule. trigger is null when "on" names no known TriggerType.
     */
    public static final class NotificationTrigger {
        static JsonUtils.JsonObjectParser<NotificationTrigger> factory;

        public final TriggerType trigger;
        public final String matching;
        public final RepeatType repeatType;
        public final int repeatCount;

        public NotificationTrigger(@NonNull JSONObject json) {
            this.trigger = TriggerType.fromKey(json.optString("on"));
            this.matching = json.optString("matching");
            String repeats = json.optString("repeats", "once");
            this.repeatType = RepeatType.fromString(repeats);
            // ONCE always yields 1. Otherwise the text after the prefix is parsed: "every-34"
            // gives EVERY_N with 34, and "once-after-3" gives ONCE_N with 3. An unrecognized
            // string such as "twice" falls back to ONCE with 1. A suffix that is not an integer
            // makes parseInt throw.
            this.repeatCount = (this.repeatType == RepeatType.ONCE) ? 1 : Integer.parseInt(repeats.substring(this.repeatType.prefix.length()));
        }
    }

    public final String id;
    public final List<NotificationTrigger> triggers;

    @SuppressWarnings("WeakerAccess")
    public final boolean audienceMatch;

    @SuppressWarnings("WeakerAccess")
    public final AnalyticsTracker.PendingEvent trackingEvent;

    public final String title;
    public final String body;

    @SuppressWarnings("WeakerAccess")
    public final boolean showCloseButton;

    public final List<NotificationButton> buttons;

    /**
     * Chooses how the audience's device list is matched in matchesAudience.
     */
    private final int format;

    @SuppressWarnings("CanBeFinal")
    public static JsonUtils.JsonObjectParser<Notification> factory = null;

    public Notification(@NonNull JSONObject json) {
        this.id = json.optString("notificationID");
        // Set first, because matchesAudience reads it when audienceMatch is computed below.
        this.format = json.optInt("format");

        JSONArray triggersArray = json.optJSONArray("triggers");
        // The parser is shared by all Notification instances and created only the first time any
        // notification is parsed.
        if (NotificationTrigger.factory == null) {
            NotificationTrigger.factory = new JsonUtils.JsonObjectParser<NotificationTrigger>() {
                @Override
                public NotificationTrigger parse(@NonNull JSONObject json) {
                    return new NotificationTrigger(json);
                }
            };
        }
        this.triggers = JsonUtils.parseArray(triggersArray, NotificationTrigger.factory);

        // With no parsed triggers, the audience block is never evaluated and the result is false.
        this.audienceMatch = (this.triggers != null && !this.triggers.isEmpty())
                && matchesAudience(json.optJSONObject("audience"));

        JSONObject trackingEvent = json.optJSONObject("trackingEvent");
        this.trackingEvent = trackingEvent == null ? null : new AnalyticsTracker.PendingEvent(
                trackingEvent.optString("category"),
                trackingEvent.optString("action"),
                trackingEvent.optString("label"),
                trackingEvent.optLong("value")
        );
        this.title = json.optString("title");
        this.body = json.optString("body");

        // When the key is missing, the close button is shown.
        this.showCloseButton = json.optBoolean("closeButton", true);

        JSONArray jsonButtons = json.optJSONArray("buttons");
        if (NotificationButton.factory == null) {
            NotificationButton.factory = new JsonUtils.JsonObjectParser<NotificationButton>() {
                @Override
                public NotificationButton parse(@NonNull JSONObject json) {
                    return new NotificationButton(json);
                }
            };
        }
        this.buttons = JsonUtils.parseArray(jsonButtons, NotificationButton.factory);
    }

    public enum TriggerType {
        GA_EVENT("gaEvent"),
        GA_PAGE_VIEW("gaPageView"),
        APP_LAUNCH("appLaunch"),
        APP_RESUME("appResume");

        public final String key;
        TriggerType(String key) {
            this.key = key;
        }

        /**
         * Matching ignores case, so "APPLAUNCH" gives APP_LAUNCH. An unknown or null key returns
         * null.
         */
        public static TriggerType fromKey(String key) {
            TriggerType result = null;
            for (TriggerType triggerType : TriggerType.values()) {
                if (triggerType.key.equalsIgnoreCase(key)) {
                    result = triggerType;
                    break;
                }
            }
            return result;
        }
    }

    public enum RepeatType {
        ONCE("once"),
        EVERY_N("every-"),
        ONCE_N("once-after-");

        public final String prefix;

        RepeatType(String key) {
            prefix = key;
        }

        /*
         * @param value - A string version of the frequency to parse (e.g., "every-34")
         * @return The RepeatType corresponding to the input string, using the prefix of the input string to
         *             determine the correct RepeatType (e.g. "every-" will return EVERY_N).
         */
        @NonNull
        public static RepeatType fromString(@NonNull String value) {
            // The prefixes are tested in order: "every-" first, then "once-after-". Anything else,
            // including a plain "once", is ONCE.
            return TextUtils.isEmpty(value) ?
                    ONCE :
                    ( value.startsWith(EVERY_N.prefix) ?
                        EVERY_N :
                        ( value.startsWith(ONCE_N.prefix) ?
                            ONCE_N :
                            ONCE
                        )
                    );
        }
    }

    // Checks the audience's app/OS version limits and device criteria against this device.
    private boolean matchesAudience(JSONObject audienceObject) {
        // A missing audience matches. Each of the four version limits is skipped when empty, so
        // only the limits actually given can reject the device.
        boolean match = true;
        if (audienceObject != null) {
            // Check that versions and OS version match
            Context context = BaseApplication.getInstance();
            String appVersion = Utils.getAppVersion(context);
            String osVersion = Build.VERSION.RELEASE;
            String minVersion = audienceObject.optString("minimumVersion");
            String maxVersion = audienceObject.optString("maximumVersion");
            String minOsVersion = audienceObject.optString("minimumOSVersion");
            String maxOsVersion = audienceObject.optString("maximumOSVersion");

            match = !((!TextUtils.isEmpty(minVersion) && Utils.compareVersions(appVersion, minVersion) < 0)
                    || (!TextUtils.isEmpty(maxVersion) && Utils.compareVersions(appVersion, maxVersion) > 0)
                    || (!TextUtils.isEmpty(minOsVersion) && Utils.compareVersions(osVersion, minOsVersion) < 0)
                    || (!TextUtils.isEmpty(maxOsVersion) && Utils.compareVersions(osVersion, maxOsVersion) > 0));

            // Check that device matches
            if (match && audienceObject.has("device")) {
                // Reached only when the version checks passed and "device" exists. Empty entries
                // are dropped, and an empty list leaves match true.
                List<String> devices = new ArrayList<>();
                JSONArray deviceArray = audienceObject.optJSONArray("device");
                if (deviceArray == null) {
                    // Old style: device is a single-value string
                    String value = audienceObject.optString("device");
                    if (!TextUtils.isEmpty(value)) devices.add(value);
                } else {
                    // New style: device is a list of values
                    for (int i = 0; i < deviceArray.length(); i++) {
                        String value = deviceArray.optString(i);
                        if (!TextUtils.isEmpty(value)) devices.add(value);
                    }
                }
                if ( !devices.isEmpty() ) {
                    // The display type's enum name, lower-cased, is what device entries are
                    // compared with.
                    String recLocation = Utils.getDisplayType(context.getResources().getConfiguration()).name().toLowerCase();
                    // Under format 2, any one hit among display type, Build.DEVICE, Build.MODEL or
                    // the lower-cased manufacturer is enough. Under format 1, for example,
                    // ["phone"] is compared with the display type, while ["A","B"] is compared
                    // with Build.MODEL.
                    if (this.format == 2) {
                        // New style: match against type, device and model
                        match = (devices.contains(recLocation))
                                || (devices.contains(android.os.Build.DEVICE))
                                || (devices.contains(android.os.Build.MODEL))
                                || (devices.contains(android.os.Build.MANUFACTURER.toLowerCase()));
                    } else  if (this.format == 1) {
                        // Old style: several names are matched against the model, a single one
                        // against the display type.
                        match = devices.size() > 1 ? (devices.contains(android.os.Build.MODEL)) : (devices.contains(recLocation));
                    } else {
                        // Other formats never match a device list
                        match = false;
                    }
                }
            }
        }
        return match;
    }
}
