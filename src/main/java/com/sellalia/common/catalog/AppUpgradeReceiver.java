/*
 * Handles the package-replaced broadcast: it migrates legacy watched history, then clears stored
 * ad tracking data through onPackageReplaced, while any other action is only logged.
 */
package com.sellalia.common.catalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.sellalia.common.catalog.history.WatchedHistoryPager;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.util.Logger;

/**
 * Receives notification that the app package was replaced
 */
public class AppUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, @NonNull Intent intent ) {
        Logger.debug( AppUpgradeReceiver.class, "PackageReceiver get action "+intent.getAction() );

        // The action is matched case-insensitively, and equalsIgnoreCase returns false for a null
        // action, so such intents are ignored.
        if ( Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase( intent.getAction() ) ) {
            // Migration runs before onPackageReplaced, so a subclass overriding that hook sees
            // history already migrated.
            WatchedHistoryPager.migrateLegacyHistory();
            onPackageReplaced( context );
        }
    }

    /**
     * Called when the application package was replaced
     * @param context {@link Context}
     */
    public void onPackageReplaced( Context context ) {
        AppPreferences.clearAdTrackingData();
    }
}
