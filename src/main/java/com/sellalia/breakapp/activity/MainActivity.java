/*
 * Plugs this app's pieces into the shared catalog main activity. The constructor hands a
 * BreakTracker and a SplashLogoLayouter to the base class. The three factory overrides return this
 * app's login dialog, deep-link handler and channel-list controller, and the last two are bound to
 * this activity.
 */
package com.sellalia.breakapp.activity;

import android.support.annotation.NonNull;

import com.sellalia.breakapp.PasswordResetDialog;
import com.sellalia.breakapp.analytics.BreakTracker;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.ChannelListWorker;
import com.sellalia.common.catalog.activity.DeepLinkHandler;

public class MainActivity extends com.sellalia.common.catalog.activity.MainActivity
{
    public MainActivity()
    {
        super(new BreakTracker(), new SplashLogoLayouter());
    }

    @Override
    @NonNull public final LoginDialog createLoginDialog(@NonNull final com.sellalia.common.catalog.activity.MainActivity activity)
    {
        return new PasswordResetDialog(activity);
    }

    @Override
    @NonNull public final DeepLinkHandler createDeepLinkController()
    {
        return new ArticleTracker(this);
    }

    @Override
    @NonNull public final ChannelListWorker createChannelsController()
    {
        return new SeriesHeaderController(this);
    }
}
