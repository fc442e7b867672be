/*
 * When the package is replaced, clears legacy preferences through PreferenceMigrator, without
 * calling the superclass version.
 */
package com.sellalia.breakapp;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sellalia.breakapp.prefs.PreferenceMigrator;

public class AppUpgradeReceiver extends com.sellalia.common.catalog.AppUpgradeReceiver {

    @Override
    public final void onPackageReplaced(@NonNull Context context) {
        PreferenceMigrator.clearLegacyPreferences(context);
    }
}
