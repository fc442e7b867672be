/*
 * Describes one settings row: fixed display data copied from SettingsItemBuilder, plus mutable
 * state. Its toggled flag counts toward the owning SettingsCategory's enabledCount and the
 * adapter's checkedCount. setToggled adjusts both under a lock on SettingsAdapter.class, the same
 * lock the category constructor takes.
 */
package com.sellalia.common.catalog.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellalia.common.catalog.activity.adapters.SettingsAdapter;
import com.sellalia.common.catalog.fragments.BaseSettingsFragment;
import com.sellalia.common.util.Logger;

public final class SettingsItem {
    public final BaseSettingsFragment.ItemType type;
    public final int labelRes;
    public final int summaryRes;
    public final boolean requiresLogin;
    public final boolean restricted;
    public final boolean sticky;
    public final int badgeCount;
    public final int alertCount;
    public final Object payload;

    public boolean visible = true;
    public int value;
    public int priority;
    public boolean checked;
    public String key;
    public String subtitle;
    /**
     * Set by SettingsCategory when it accepts the item. It stays null for an item that was
     * rejected or never added to a category.
     */
    SettingsCategory category;
    private boolean toggled;

    private SettingsItem(@NonNull SettingsItemBuilder builder) {
        this.type = builder.type;
        this.labelRes = builder.labelRes;
        this.summaryRes = builder.summaryRes;
        this.requiresLogin = builder.requiresLogin;
        this.restricted = builder.restricted;
        this.key = builder.key;
        this.sticky = builder.sticky;
        this.value = builder.value;
        this.subtitle = builder.subtitle;
        this.badgeCount = builder.badgeCount;
        this.alertCount = builder.alertCount;
        this.payload = builder.payload;
        // The builder's visible flag seeds toggled, not the visible field, which always starts
        // true.
        this.toggled = builder.visible;
    }

    public final void setToggled(boolean value) {
        // The first check skips locking when nothing changes. The second check, made under the
        // lock, stops two threads from both counting the same change. Each real change moves the
        // category count by one and, if an adapter is attached, moves its checkedCount by one and
        // asks it to redraw.
        if (this.toggled != value) {
            // same lock as SettingsCategory uses when updating enabledCount
            synchronized (SettingsAdapter.class) {
                if (this.toggled != value) {
                    this.toggled = value;
                    if (category != null) {
                        if (value) {
                            ++category.enabledCount;
                            if (category.adapter != null) {
                                category.adapter.checkedCount++;
                                category.adapter.notifyDataSetChanged();
                            }
                        } else {
                            --category.enabledCount;
                            if (category.adapter != null) {
                                category.adapter.checkedCount--;
                                category.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean isActive() {
        // An item outside any category is never active, whatever its toggled state.
        return category != null && toggled;
    }

    public final boolean hasBadge() {
        return badgeCount > 0 || alertCount > 0;
    }

    public static final class SettingsItemBuilder {
        public BaseSettingsFragment.ItemType type;
        public int labelRes;
        public int summaryRes;
        public boolean requiresLogin;
        public boolean restricted;
        public String key;
        public boolean sticky;
        public boolean visible = true;
        public int badgeCount;
        public int alertCount;
        /**
         * value, subtitle and payload are package-private, so only code in this package can set
         * them on a builder.
         */
        int value;
        String subtitle;
        Object payload;

        /**
         * Returns null, after logging, when type is unset, so callers must handle a null result.
         */
        @Nullable
        public final SettingsItem build() {
            if (type == null) {
                Logger.error(getClass(), "Invalid SettingsItem: missing type");
                return null;
            }
            return new SettingsItem(this);
        }
    }
}
