/*
 * Builds a subscription-option list item from tag manager container values named
 * "iap_sub<number>_<key>". For example, number 2 and TITLE read "iap_sub2_title". The constructor
 * reads the keys in TagManagerKey declaration order and stops after an empty store id. The item
 * reports the SUBSCRIPTION_OPTION type and is always clickable. The constructor does not set
 * clickListener.
 */
package com.sellalia.common.catalog.models;

import android.text.TextUtils;
import android.view.View;

import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.contentlist.ContentListAdapter;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.Logger;

public class SubscriptionOptionItem implements ContentListAdapter.ContentItem {

    public String storeId;
    public String zuoraId;
    public String title;
    public String duration;
    public String description;
    public String button;
    public String imagePhone;
    public String tabletPortraitImage;
    public String tabletLandscapeImage;
    public String filterType;
    public Long filterDays;
    public int freeTrialDays;
    public String name;

    public View.OnClickListener clickListener;

    /**
     * When the store id is empty, the loop stops right after STORE_ID, leaving every other field
     * null and freeTrialDays at 0.
     */
    public SubscriptionOptionItem(int number) {
        String prefix = "iap_sub" + number + "_";
        for (TagManagerKey key: TagManagerKey.values()) {
            final String value = TagManagerWorker.getInstance().getContainerValue(prefix + key.keyName);
            switch (key) {
                case STORE_ID:
                    storeId = value;
                    break;
                case ZUORA_ID:
                    zuoraId = value;
                    break;
                case TITLE:
                    title = value;
                    break;
                case DURATION:
                    duration = value;
                    break;
                case DESCRIPTION:
                    description = value;
                    break;
                case BUTTON:
                    button = value;
                    break;
                case IMAGE_PHONE:
                    imagePhone = value;
                    break;
                case IMAGE_TABLET_PORT:
                    tabletPortraitImage = value;
                    break;
                case IMAGE_TABLET_LAND:
                    this.tabletLandscapeImage = value;
                    break;
                case FILTER_TYPE:
                    filterType = value;
                    break;
                case FILTER_DAYS:
                    // Converts days to milliseconds in long arithmetic. For example, "7" gives 7 ×
                    // 86,400,000 = 604,800,000. A blank or null value gives 0. A non-numeric value
                    // makes parseLong throw.
                    filterDays = ContentHelper.isBlankOrNull(value) ? 0L : Long.parseLong(value.trim()) * 24 * 60 * 60 * 1000;
                    break;
                case FREE_TRIAL_DAYS:
                    // An empty or non-numeric value leaves freeTrialDays at 0. A non-numeric value
                    // is also logged.
                    if (! TextUtils.isEmpty(value)) {
                        try {
                            freeTrialDays = Integer.valueOf(value);
                        } catch (NumberFormatException e) {
                            Logger.error(SubscriptionOptionItem.class, "Free trial days is not numeric");
                        }
                    }
                    break;
                default:
                    break;
            }
            // The check comes after the switch, so storeId is still assigned (empty or null)
            // before the loop breaks.
            if (key == TagManagerKey.STORE_ID && TextUtils.isEmpty(value)) {
                // Having this as a valid value indicates an active option. Without a storeId option, we do
                // nothing.
                break;
            }
        }
    }

    /**
     * The declaration order is the read order. STORE_ID must stay first for the early break in the
     * constructor to skip all other keys.
     */
    private enum TagManagerKey {
        STORE_ID("store_id"),
        ZUORA_ID("zuora_id"),
        TITLE("title"),
        DURATION("duration"),
        DESCRIPTION("description"),
        BUTTON("button"),
        IMAGE_PHONE("image_phone"),
        IMAGE_TABLET_PORT("image_tablet_portrait"),
        IMAGE_TABLET_LAND("image_tablet_landscape"),
        FILTER_TYPE("filter_type"),
        FILTER_DAYS("filter_days"),
        FREE_TRIAL_DAYS("free_trial_days");

        public final String keyName;

        TagManagerKey(String value) {
            this.keyName = value;
        }
    }

    @Override
    public final ContentListAdapter.ListItemType getType() {
        return ContentListAdapter.ListItemType.SUBSCRIPTION_OPTION;
    }

    @Override
    public final boolean canClick(View v) {
        return true;
    }
}
