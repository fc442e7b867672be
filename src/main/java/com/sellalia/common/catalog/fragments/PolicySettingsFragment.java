/*
 * Builds the policies settings screen as one category holding terms of use, privacy policy and
 * subscription terms rows, each listed only when its page mode in the catalog state is non-zero.
 * Selecting a row opens the matching legal page through SettingsWorker.
 */
package com.sellalia.common.catalog.fragments;

import android.support.annotation.NonNull;

import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SettingsWorker;

import java.util.ArrayList;
import java.util.List;

public final class PolicySettingsFragment extends BaseSettingsFragment {
    /*  METHODS TO OVERRIDE  */

    @Override
    protected final int getHeaderLayoutRes() {
        return R.string.settings_header_policies;
    }

    @NonNull
    @Override
    protected final int[] getCategoryTitles() {
        return new int[] { R.string.settings_category_terms_privacy };
    }

    @NonNull
    @Override
    protected final List<ItemType> getItemsForCategory(int category) {
        // A capacity of 3 fits every row; the list is empty when all three modes are 0, and the
        // category argument is ignored.
        ArrayList<ItemType> items = new ArrayList<>(3);
        if (CatalogAppState.catalogInstance.termsOfUsePageMode != 0) items.add(ItemType.TERMS_OF_USE);
        if (CatalogAppState.catalogInstance.privacyPolicyPageMode != 0) items.add(ItemType.PRIVACY_POLICY);
        if (CatalogAppState.catalogInstance.subscriptionTermsPageMode != 0) items.add(ItemType.SUBSCRIPTION_TERMS);
        return items;
    }

    /*  UI EVENT HANDLING  */

    @Override
    public final void handleItemSelected(ItemType item) {
        // Row types other than these three do nothing here.
        if (item == ItemType.TERMS_OF_USE) {
            SettingsWorker.openLegalPage(SettingsWorker.LegalPage.TERMS_OF_USE, this.activity);
        } else if (item == ItemType.PRIVACY_POLICY) {
            SettingsWorker.openLegalPage(SettingsWorker.LegalPage.PRIVACY_POLICY, this.activity);
        } else if (item == ItemType.SUBSCRIPTION_TERMS) {
            SettingsWorker.openLegalPage(SettingsWorker.LegalPage.SUBSCRIPTION_TERMS, this.activity);
        }
    }
}
