package com.sellalia.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.sellalia.common.tagmanager.TagManagerWorker;
import com.sellalia.common.tagmanager.TagTracker;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.NetworkUtils;
import com.sellalia.common.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Facade for {@link EasyTrackerWorker}, providing utility methods to send Google Analytics tracking events.
 */
public class AnalyticsTracker {

    /** Holds configuration of application skin used in Google Analytics custom dimensions */
    private static EasyTrackerWorker.AppSkin appSkin;

    private static Tracker tracker;

    /**
     * Only the first provider is used; later calls are ignored once a tracker is set, even if they
     * pass a different provider.
     */
    public static void initTracker( TrackerProvider provider ) {
        if ( tracker == null ) {
            tracker = provider.getTracker();
        }
    }

    /**
     * Sends an Event hit to GA, which can consist of a category, action, and optionally label and value.
     * @param category Typically the object that was interacted with (e.g. button)
     * @param action The type of interaction (e.g. press)
     */
    public static void sendEvent( String category, String action ) {
        // An empty label is passed rather than null, so the hit and the debug log always carry a
        // label field.
        AnalyticsTracker.sendEvent( category, action, "", (Long)null );
    }

    /**
     * Sends an Event hit to GA, which can consist of a category, action, and optionally label and value.
     * @param category Typically the object that was interacted with (e.g. button)
     * @param action The type of interaction (e.g. press)
     * @param label Optional label
     */
    public static void sendEvent( String category, String action, String label ) {
        AnalyticsTracker.sendEvent( category, action, label, (Long)null );
    }

    /**
     * Sends an Event hit to GA, which can consist of a category, action, and optionally label and value.
     * @param category Typically the object that was interacted with (e.g. button)
     * @param action The type of interaction (e.g. press)
     * @param label Optional label
     * @param value Optional value
     */
    public static void sendEvent( String category, String action, String label, Long value ) {
        // Logger.debug only controls local logging; whether anything is sent is decided separately
        // by Utils.debug below.
        if ( Logger.debug ) {
            if ( !EasyTrackerWorker.configured ) {
                Logger.error( AnalyticsTracker.class, "Error: trackEvent() called before tracker initialized" );
            }
            Logger.info( AnalyticsTracker.class, "Tracking Event: "+category+", "+action+", "+label+", "+value );
        }

        // Debug builds never send hits. Otherwise a direct GA tracker takes priority, and Tag
        // Manager is used only when no tracker was set and EasyTrackerWorker is configured.
        if ( !Utils.debug ) {
            if( tracker != null ) {
                // Build and send an Event.
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory( category )
                        .setAction( action )
                        .setLabel( label );
                if ( value != null ) {
                    builder.setValue( value );
                }
                tracker.send(builder.build());
            } else if( EasyTrackerWorker.configured ) {
                TagTracker.trackEvent( category, action, label, value );
            }
        }
    }

    /**
     * Registers the fact something is happening in Crashlytics breadcrumb.
     * @param message The text to be sent to Crashlytics for inclusion in any reported crashes.
     */
    public static void logMessage( String message ) {
        if ( !Utils.debug ) {
            // Include network connection info
            Crashlytics.setString( "Connection", NetworkUtils.getNetworkDetails() );
            Crashlytics.log( message );
        }
    }

    /**
     * Registers caught {@link Exception} in Crashlytics.
     * @param threadName To identify the thread or activity where this error occurred
     * @param exception The exception that has to be reported to Crashlytics.
     */
    public static void logException( String message, String threadName, @NonNull Throwable exception ) {
        // Skipped in debug builds, so nothing reaches Crashlytics there.
        if ( !Utils.debug ) {
            Crashlytics.setString( "Connection", NetworkUtils.getNetworkDetails() );

            // Builds a context prefix from whichever of threadName and message are non-empty. For
            // thread "main", message "load failed" and an IOException "timeout", the text is "In
            // thread main: load failed\njava.io.IOException: timeout".
            StringBuilder msg = new StringBuilder();
            if ( threadName != null && threadName.length() > 0 )
                msg.append( "In thread ").append( threadName );

            if ( message != null && message.length() > 0 ) {
                if ( msg.length() > 0 ) msg.append( ": " );
                msg.append( message );
            }
            if ( msg.length() > 0 ) {
                msg.append( "\n" ).append( exception.getClass().getName() ).append( ": " ).append( exception.getMessage() );
                // The wrapper keeps the original stack trace and cause, but the reported type
                // becomes Throwable, so the original class name survives only in the message text.
                // With no prefix, the original exception is sent unchanged.
                Throwable mappedException = new Throwable( msg.toString(), exception.getCause() );
                mappedException.setStackTrace( exception.getStackTrace() );
                exception = mappedException;
            }
            Crashlytics.logException( exception );
        }
    }

    /**
     * Sends a Screen View hit to GA.
     * @param pageName The String representing the name of the screen.
     */
    public static void trackScreenView( @NonNull Context context, String pageName ) {
        if ( Logger.debug ) {
            if ( !EasyTrackerWorker.configured ) {
                Logger.error( AnalyticsTracker.class, "Error: trackView() called before tracker initialized" );
                // Initialize the tracker if possible
                EasyTrackerWorker.init();
            }
            Logger.info( AnalyticsTracker.class, "Tracking Page View: connectivity="+NetworkUtils.getNetworkName()
                    +", page="+pageName );
        }

        if ( !Utils.debug ) {
            if ( tracker != null ) {
                // Set screen name.
                tracker.setScreenName(pageName);

                // Send a screen view.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                // Pushes queued hits right away instead of waiting for the next scheduled
                // dispatch.
                GoogleAnalytics.getInstance(context).dispatchLocalHits();
            } else if( EasyTrackerWorker.configured ) {
                TagTracker.trackView( pageName );
            }
        }
    }

    public static void trackSessionStart( @NonNull Activity activity, boolean startNew ) {
        // Does nothing unless a tracker is set and the caller asks for a new session.
        if( tracker != null && startNew ) {
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setNewSession()
                    .build());

            GoogleAnalytics.getInstance(activity).dispatchLocalHits();
        }
    }

    public static void dispatchHits( @NonNull Activity activity ) {
        if( tracker != null ) {
            GoogleAnalytics.getInstance(activity).dispatchLocalHits();
        }
    }

    /**
     * Starts a new session and sends the connectivity dimension.
     */
    public static void trackAppStart( @NonNull Activity activity ) {
        String connection = NetworkUtils.getNetworkName();
        if( tracker != null ) {
            // Order matters: the session is restarted first so the connectivity dimension hit
            // belongs to the new session. trackSessionStart may then start a further session when
            // EasyTrackerWorker.newSession is true.
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setNewSession()
                    .build());
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(2, connection)
                    .build());
            trackSessionStart( activity, EasyTrackerWorker.newSession );
        } else if ( EasyTrackerWorker.configured ){
            // The Tag Manager path only pushes connectivity; no session is started here.
            TagManagerWorker.getInstance().pushValue( "custom_dimension_connectivity",
                    connection );
        }

    }

    /**
     * Sends the screen size, connectivity, app skin and A/B test dimensions.
     */
    public static void trackPageDimensions( @NonNull Activity activity, boolean startNew ) {
        String screenSize = Utils.getScreenSize( activity );
        String connectivity = NetworkUtils.getNetworkName();
        // Each custom dimension goes in its own screen view hit. The indices (1 screen size, 2
        // connectivity, 3 app skin, 6 subscription level) must match the GA property's dimension
        // slots.
        if( tracker != null ) {
            // Send the screen dimensions
            tracker.send( new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension( 1, screenSize )
                    .build());

            // Send app dimensions
            tracker.send( new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension( 2, connectivity )
                    .build());

            // Send A/B test info
            if ( appSkin != null ) {
                // appSkin stays null until updateAppSkin has run, so dimension 3 is skipped and
                // Tag Manager receives null.
                tracker.send( new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension( 3, appSkin.toString() )
                        .build());
            }
            TagManagerWorker.ABTest.sendToTracker(tracker);

            if ( startNew ) {
                tracker.send( new HitBuilders.ScreenViewBuilder().setNewSession().build());
                GoogleAnalytics.getInstance(activity).dispatchLocalHits();
            }
        } else if( EasyTrackerWorker.configured ){
            TagManagerWorker.getInstance().pushScreenDimensions( screenSize,
                    connectivity,
                    (appSkin != null) ? appSkin.toString(): null );
        }
    }

    public static void flushTagManager() {
        // A no-op unless Tag Manager is configured.
        if( EasyTrackerWorker.configured ){
            TagManagerWorker.getInstance().pushAbTests();
        }
    }

    public static void trackSubscriptionLevel() {
        int subscriptionLevel = AppPreferences.getSubscriptionCode();
        if( tracker != null ) {
            // Sent as a decimal string in dimension 6.
            tracker.send( new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension( 6, String.valueOf( subscriptionLevel ))
                    .build());
        } else if ( EasyTrackerWorker.configured ){
            TagManagerWorker.getInstance().pushValue( "custom_dimension_subscription_level",
                    subscriptionLevel );
        }
    }

    /**
     * Holds an event so it can be sent later through sendEvent. value is a primitive long, so a
     * value is always passed.
     */
    public static final class PendingEvent {
        public final String category;
        public final String action;
        public final String label;
        public final long value;

        public PendingEvent( String category, String action, String label, long value ) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }

        public final void send() {
            AnalyticsTracker.sendEvent( category, action, label, value );
        }
    }

    public static void updateAppSkin() {
        // Display types not listed leave appSkin unchanged.
        switch ( Utils.currentDisplayType() ) {
            case PHONE:
                appSkin = EasyTrackerWorker.AppSkin.PHONE;
                break;
            case TABLET:
                appSkin = EasyTrackerWorker.AppSkin.TABLET;
                break;
            case TV:
                appSkin = EasyTrackerWorker.AppSkin.TV;
                break;
        }
    }

    public interface TrackerProvider{
        public Tracker getTracker();
    }
}
