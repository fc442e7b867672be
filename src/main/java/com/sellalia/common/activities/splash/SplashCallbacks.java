/*
 * Hooks a splash host implements, called by the splash worker and the host's own lifecycle as the
 * splash loads, shows and hides.
 */
package com.sellalia.common.activities.splash;

import android.view.View;

import com.sellalia.common.activities.actionbar.ActionBarOwner;

public interface SplashCallbacks extends ActionBarOwner {

    void onSplashVisibilityChanged(boolean visible);

    void onSplashLoaded();

    void onSplashResumed();

    void onSplashReady();

    void onSplashShown();

    void onSplashContentViewSet(View splashView);
}
