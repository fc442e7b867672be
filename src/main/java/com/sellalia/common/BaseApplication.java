/*
 * Base Android application that starts shared services and keeps a static handle to itself. The
 * constructor stores the instance used by the static getters, and attachBaseContext installs
 * multidex. onCreate wraps the default crash handler and runs onPreCreate, then starts analytics,
 * Twitter, Crashlytics and the optional libraries switched on in AppFeatures. Subclasses must call
 * initFramework before onCreate finishes, for example in onPreCreate or before super.onCreate();
 * in debug builds onCreate throws otherwise.
 */
package com.sellalia.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.breakapps.breakdotcom.R;
import com.crashlytics.android.Crashlytics;
import com.sellalia.common.activities.actionbar.ActionBarWorker;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.analytics.EasyTrackerWorker;
import com.sellalia.common.contentlist.ContentParser;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.network.pagebuilder.PageBuilder;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.Utils;
import com.sellalia.common.util.ZendeskFeedback;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixdenor.analytics.mobile.dfy.MoatAnalytics;
import com.ixdenor.analytics.mobile.dfy.MoatOptions;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

public class BaseApplication extends Application
{
    static
    {
        // Load the AsyncTask class early, on the thread that loads this class.
        try
        {
            Class.forName("android.os.AsyncTask");
        }
        catch (final ClassNotFoundException e)
        {
            // A missing class only prints the stack trace, and startup goes on.
            e.printStackTrace();
        }
    }

    /**
     * Runtime class of the concrete subclass, passed to Logger as the class for each message.
     */
    protected final Class<?> componentClass = getClass();
    /**
     * Set only by initFramework and checked at the end of onCreate in debug builds.
     */
    private boolean appInitialized;
    /**
     * Zero until initFramework assigns the notification drawable.
     */
    private static int notificationIcon;
    private static BaseApplication instance;

    /**
     * The static getters rely on this assignment, so getAppResources works only after an
     * application object has been constructed.
     */
    protected BaseApplication()
    {
        instance = this;
    }

    public static BaseApplication getInstance()
    {
        return instance;
    }

    public static Resources getAppResources()
    {
        return instance.getResources();
    }

    /**
     * Runs the onAppInit hook on the stored instance; the base hook does nothing.
     */
    public static void initApp()
    {
        instance.onAppInit();
    }

    public static int getNotificationIcon()
    {
        return notificationIcon;
    }

    /**
     * Override to add code that should always run before super.onCreate().
     */
    public void onPreCreate() { }

    public void onAppInit() { }

    public ContentParser createContentListFactory()
    {
        return new ContentParser();
    }

    /**
     * Multidex is installed as soon as the base context is attached and before onCreate, so
     * classes in secondary dex files can load during startup.
     */
    @Override
    protected void attachBaseContext(final Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override public void onCreate()
    {
        final Resources res = getResources();

        // The previous handler is captured before it is replaced, so each crash can be handed on
        // to it.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Installed before onPreCreate and super.onCreate, so a crash in any later startup step
        // also goes through it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public final void uncaughtException(final Thread thread, final Throwable ex)
            {
                // Stop the audio service before passing the crash on.
                if (AudioService.instance != null)
                {
                    AudioService.instance.stopSelf();
                    // Clearing the static reference keeps later code from using the stopped
                    // service.
                    AudioService.instance = null;
                }

                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });

        onPreCreate();

        super.onCreate();

        EasyTrackerWorker.initComScore(this);

        // Tag manager takes priority. Google Analytics is set up only when there is no container
        // id, and then getAnalyticsTrackerId must return a non-zero id or startup throws.
        if (TagManagerWorker.hasContainerId())
        {
            Logger.info(componentClass, "Using google tag manager for tracking.");
            TagManagerWorker.getInstance();
        }
        else
        {
            Logger.info(componentClass, "Using google analytics for tracking.");

            final int trackerId = getAnalyticsTrackerId();
            if (trackerId == 0)
                throw new RuntimeException("google analytics should be initialized.");

            // The provider builds the tracker from the captured id each time it is asked for one,
            // not at this point.
            AnalyticsTracker.initTracker(new AnalyticsTracker.TrackerProvider()
            {
                @NonNull
                @Override
                public final Tracker getTracker()
                {
                    return GoogleAnalytics.getInstance(BaseApplication.this).newTracker(trackerId);
                }
            });
        }

        final String twitterApiKey = res.getString(R.string.twitter_consumer_key);
        final String twitterApiSecret = res.getString(R.string.twitter_consumer_secret);

        // Twitter is initialized only when both the consumer key and the secret resources are
        // non-empty.
        if (!twitterApiKey.isEmpty() && !twitterApiSecret.isEmpty())
        {
            final TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterApiKey, twitterApiSecret);
            Twitter.initialize(new TwitterConfig.Builder(this).twitterAuthConfig(authConfig).build());
        }

        // Crashlytics starts only if Fabric has not already been set up; the current network
        // details are then recorded as a crash key.
        if (!Fabric.isInitialized())
        {
            Fabric.with(this, new Crashlytics());
            Crashlytics.setString("Connection", NetworkUtils.getNetworkDetails());
        }

        // AppFeatures.instance must be registered by this point; its flags decide which optional
        // libraries start.
        if (AppFeatures.instance.moatEnabled)
        {
            final MoatOptions options = new MoatOptions();
            // The library's logging follows Logger.debug.
            options.loggingEnabled = Logger.debug;
            MoatAnalytics.getInstance().start(options, this);
        }

        if (AppFeatures.instance.branchEnabled)
        {
            Branch.c(this);
        }

        ZendeskFeedback.initialize();

        // A debug-only check that initFramework ran earlier, either from onPreCreate or before the
        // subclass called super.onCreate().
        if (Utils.debug && !appInitialized)
            throw new RuntimeException("Must call initializeApp() before super.onCreate() in your application class.");
    }

    /**
     * The base returns 0, which makes onCreate throw when there is no tag manager container id;
     * apps using Google Analytics override this.
     */
    public int getAnalyticsTrackerId()
    {
        return 0;
    }

    /**
     * The parameter shadows the field of the same name: the parameter goes to the action bar, and
     * the field stays the log class. The page builder receives the api_app_name string and the
     * page size integer resource.
     */
    protected final void initFramework(final Class<?> componentClass)
    {
        final Resources res = getResources();
        PageBuilder.initialize(this,
                res.getString(R.string.api_app_name),
                res.getInteger(R.integer.content_list_page_size));
        ActionBarWorker.setComponentClass(componentClass);

        notificationIcon = R.drawable.ic_notification;

        // Facebook app events are activated only when facebook_app_id is non-empty; otherwise a
        // warning is logged.
        if (TextUtils.isEmpty(res.getString(R.string.facebook_app_id)))
            Logger.warn(this.componentClass, "No string resource named facebook_app_id.  This should be added for most apps.");
        else
            AppEventsLogger.activateApp(this);

        appInitialized = true;
    }
}
