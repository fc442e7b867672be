/*
 * Parser that turns each JSON object it receives into a Notification, leaving all parsing to the
 * Notification constructor.
 */
package com.sellalia.common.catalog.models;

import android.support.annotation.NonNull;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

public final class NotificationFactory implements JsonUtils.JsonObjectParser<Notification> {
    @Override
    public Notification parse(@NonNull JSONObject json) {
        return new Notification(json);
    }
}
