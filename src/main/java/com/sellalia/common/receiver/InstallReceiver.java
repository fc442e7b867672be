/*
 * Handles the install referrer broadcast: it first forwards the intent to each configured SDK
 * receiver, then decodes the referrer extra and saves its utm_source value through AppPreferences.
 */
package com.sellalia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.comscore.utils.Utils;
import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.quantcast.measurement.service.QCReferrerReceiver;

import io.branch.referral.InstallListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReceiver extends BroadcastReceiver {
    
    private final Class<?> logTag = getClass();
    
    /**
     * Each SDK receiver is created fresh for every broadcast. It is skipped when its key string
     * resource is empty or its feature flag is off, so an unconfigured SDK never sees the intent.
     */
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Pass the Intent to the SDK implementations that need it
        if (!TextUtils.isEmpty(context.getString(R.string.ga_trackingId))) {
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
        if (!TextUtils.isEmpty(context.getString(R.string.quantcast_api_key))) {
            new QCReferrerReceiver().onReceive(context, intent);
        }
        if (AppFeatures.instance.branchEnabled) {
            new InstallListener().onReceive(context, intent);
        }
        
        // Store the UTM source
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final String referrer = extras.getString("referrer");
            if (!Utils.isEmpty(referrer)) {
                Logger.debug(logTag, referrer);
                try {
                    // The whole referrer is URL-decoded before splitting, so encoded separators
                    // become real ones: utm_source%3Dstore%26utm_medium%3Dad decodes to
                    // utm_source=store&utm_medium=ad, giving the fields utm_source=store and
                    // utm_medium=ad. A malformed escape such as %zz makes decode throw
                    // IllegalArgumentException, which is caught below, and then nothing is stored.
                    final String[] fields = URLDecoder.decode(referrer, "utf8").split("&");
                    for (final String field : fields) {
                        final int sourceIndex = field.indexOf("utm_source=");
                        if (sourceIndex >= 0) {
                            // 11 is the length of utm_source=, so the rest of the field is the
                            // source: for utm_source=store that is store. The first field
                            // containing the key wins and the loop stops.
                            final String source = field.substring(sourceIndex + 11);
                            AppPreferences.setUtmSource(source);
                            break;
                        }
                    }
                } catch (final UnsupportedEncodingException e) {
                    Logger.error(logTag, "UnsupportedEncodingException: " + e.getMessage());
                } catch (final IllegalArgumentException e) {
                    Logger.error(logTag, "IllegalArgumentException: " + e.getMessage());
                }
            }
        }
    }
}
