/*
 * Groups settings items under one title resource and claims each item for itself. It counts the
 * active items in enabledCount, which SettingsItem.setToggled later keeps current under the same
 * class lock.
 */
package com.sellalia.common.catalog.models;

import com.sellalia.common.catalog.activity.adapters.SettingsAdapter;
import com.sellalia.common.util.Logger;

public class SettingsCategory {
    public SettingsItem[] items;
    public final int titleRes;
    public int enabledCount;
    public SettingsAdapter adapter;

    public SettingsCategory(int titleRes, SettingsItem... items) {
        this.titleRes = titleRes;
        this.items = new SettingsItem[items.length];
        // same lock as SettingsItem uses when updating enabledCount
        synchronized (SettingsAdapter.class) {
            int count = 0;
            for (SettingsItem item : items) {
                boolean okToAdd = false;
                // An item already owned by any category, including this one when the same item is
                // passed twice, is logged and left out.
                if (item.category == null) {
                    item.category = this;
                    okToAdd = true;
                }
                if (!okToAdd) {
                    Logger.error(SettingsCategory.class, "Attempted to add a settings item to multiple categories: " + item);
                } else {
                    this.items[count++] = item;
                    if (item.isActive()) {
                        ++enabledCount;
                    }
                }
            }
            // Rejected items leave trailing nulls, so the array is cut to the accepted count;
            // three items with one rejected give a two-element array.
            if (count != items.length) {
                // shrink the array if any items were rejected
                SettingsItem[] newList = new SettingsItem[count];
                if (count > 0) {
                    System.arraycopy(this.items, 0, newList, 0, count);
                }
                this.items = newList;
            }
        }
    }

}
