/*
 * Hosts four playback back ends (native file, YouTube, web embed and ad) behind one widget,
 * keeping one lazily created player per type constant in an array and treating the slot named by
 * activePlayerIndex as the active one. initialize must run before media is loaded; loadMedia then
 * reads the MediaHolder's play type and routes it to a player, a livestream countdown, a detail
 * fetch or an error overlay, while prerolls and mid-roll breaks swap the ad player in and remember
 * the content slot in resumeIndex. Players report back through the onPlayer* callbacks, which
 * drive the MediaOverlays state, analytics and a background thread that polls position every 500
 * ms for ad breaks, stats pixels and stalls. An AudioService binding carries playback into the
 * background when the host pauses, and cast state changes move playback between the local players
 * and the cast receiver.
 */
package com.sellalia.common.media.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.analytics.ComScoreTracker;
import com.sellalia.common.analytics.EasyTrackerWorker;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.MediaOverlays;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.audio.AudioService;
import com.sellalia.common.catalog.models.ContentItem;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.network.ads.AdFrequencyLimiter;
import com.sellalia.common.network.pagebuilder.AdPod;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.network.pagebuilder.VideoVersion;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.BackoffTimer;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.PlaybackSupport;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.ContentStartCountdownView;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.sellalia.common.view.WindowToggleView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.Date;
import java.util.List;

/**
 * Container widget that hosts the video, YouTube, embed and ad players together with their overlays.
 */
public class VideoView extends WindowToggleView implements View.OnClickListener, ActivityContent.LifecycleCallbacks, MediaHolder.ReadyCallback, MediaOverlays.OverlayListener, CastManager.CastSessionListener, CastManager.CastStateListener, CastManager.CastMetadataListener, ContentStartCountdownView.CountdownFinishedListener {
    /**
     * Shared by all VideoView instances: setPhoneFullscreenAnimated stores it and setUpViews
     * applies it to each new view, so a later view starts with the last animation choice.
     */
    private static boolean phoneFullscreenAnimated;
    /**
     * Counts content starts across all instances until resetSessionCount; onPlayerStarted uses it
     * to throttle the vv_session event.
     */
    private static int viewSessionCount;

    private Activity activity;
    private LifecycleActivity lifecycleActivity;
    /**
     * Captured by setObscured(true) so that setObscured(false) restarts playback only if it was
     * running when the view was covered.
     */
    private boolean wasPlayingBeforeObscured;
    private VideoViewListener listener;

    /**
     * Set by onPlayerStarted for the active player and cleared on completion or by loadMedia when
     * auto play is not suppressed; resumePlayback, onVisibilityChanged and
     * getLivestreamRetryBackoff branch on it.
     */
    private boolean started;
    public boolean initialized, castActive;
    /**
     * Raised when an ad takes over or resumes; the next selectPlayer that resumes a content player
     * passes it to setSuspended and then clears it.
     */
    private boolean deferredSwitch;
    /**
     * Accumulates critical player errors through |= and is cleared only by loadMedia when auto
     * play is not suppressed; onClick and afterCompletion branch on it.
     */
    private boolean hasError;
    boolean loadingShown;
    /**
     * Volatile because the progress thread reads it while lifecycle callbacks write it on the UI
     * thread.
     */
    private volatile boolean paused;
    /**
     * Tracks whether the content player is in a buffering or paused state; setPlayerLoading clears
     * it only once the player reports playing.
     */
    private boolean buffering;
    private boolean obscured;
    private boolean resumeAfterVisible;
    /**
     * True when the cast receiver plays this holder's content id; a play tap while casting loads
     * onto the receiver only when this is false.
     */
    private boolean currentlyCasted;
    boolean showingError;

    /**
     * Set in onPause when playback is handed to the background audio service; the next
     * onServiceConnected uses it to copy the service position back into the player.
     */
    private boolean pendingRebind;
    private Intent serviceIntent;
    /**
     * serviceStarted pairs one AudioService.retain and startService with one release in
     * unbindAudioService; serviceBound covers a bind whose connection has not arrived yet.
     */
    private boolean serviceStarted;
    private boolean serviceBound;
    private boolean audioServiceEnabled;

    public MediaHolder mediaHolder;
    /** Size caps of the player frame outside fullscreen; -1 means no cap. */
    public int maxWidth = -1;
    public int maxHeight = -1;
    /**
     * When true, loadMedia keeps the previous per-item state, loadCurrent forces auto play off and
     * onReady does not start playback; the first tap on the play overlay clears it.
     */
    public boolean suppressAutoPlay;
    private boolean autoPlay;
    /**
     * Consumed once by tryPrerollAd: a true value skips exactly one preroll and is then reset.
     */
    private boolean skipPreroll;
    PlaybackTracker playbackTracker;

    /**
     * Livestream watch-time counters: the progress thread adds played milliseconds and sends a
     * progress event each time the total passes five minutes.
     */
    private int milestoneCount;
    private int milestoneElapsedMs;

    public static final int NO_INDEX = -1;
    /**
     * Player slot to return to after an ad; getCurrentNonAdPlayer reads it while the ad slot is
     * active. NO_INDEX equals PLAYER_TYPE_UNKNOWN, so it maps to no player.
     */
    int resumeIndex = NO_INDEX;
    /**
     * Position key of the ad break that requested the current ad, 0 for a preroll; passed to
     * ComScoreTracker and reset to 0 when the ad slot is left.
     */
    int adBreakIndex;
    private boolean hasNextVideo;

    /**
     * Last receiver position reported while this content is cast; onCastStateChanged seeks the
     * local player there when casting ends.
     */
    private long castPositionMs;
    /**
     * Set for non-native media; setCastListenersEnabled then ignores enable requests so casting
     * stays off for that item.
     */
    private boolean castDisabled;

    // Interval between video stats pings (milliseconds)
    private int seekLogIntervalMs;
    /**
     * Position in ms at which the last periodic stats pixel was sent; a pixel goes out once
     * playback moves seekLogIntervalMs past it or jumps behind it.
     */
    private long lastLoggedPosition;
    /**
     * One view pixel per content id: loadMedia resets it only when the content id changes, and a
     * replay tap resets it for a new view.
     */
    private boolean pixelSent;
    private StatsPixel.Builder pixelBuilder;
    private StatsPixel.ResumeState resumeState;

    /**
     * Keys are ad break positions in ms taken from AdPod.durationMs, values record whether that
     * break has fired; keys stay sorted ascending, and a duplicate position collapses into one
     * entry.
     */
    private SparseBooleanArray adBreakFlags;
    /**
     * Position in ms of the next break to trigger, or NO_INDEX when none is ahead.
     */
    private int nextAdBreak;

    /**
     * elapsedRealtime at which the position stopped moving during playback, 0 when not stalled;
     * postLoadingState resets it once loading clears.
     */
    long stallStartMs;
    /**
     * Time of the last stall report, so reports are spaced more than five seconds apart.
     */
    private long stallReportMs;

    public final static int PLAYER_TYPE_UNKNOWN = -1; // No active player

    public final static int PLAYER_TYPE_VIDEO_FILE = 0; // Native video file player
    public final static int PLAYER_TYPE_YOU_TUBE = 1; // YouTube player
    public final static int PLAYER_TYPE_EMBED = 2; // Web embed player
    public final static int PLAYER_TYPE_ADVERTISEMENT = 3; // Ad player
    /**
     * Index into players or PLAYER_TYPE_UNKNOWN; selectPlayer is the only method that changes it.
     */
    private int activePlayerIndex = PLAYER_TYPE_UNKNOWN;
    public int selectedIndex = -1;
    public int requestedIndex = -1;
    /**
     * One slot per player type constant, so the length is PLAYER_TYPE_ADVERTISEMENT + 1 = 4;
     * createPlayer fills a slot on first use and the instance is reused across loads.
     */
    private final VideoPlayback[] players = new VideoPlayback[PLAYER_TYPE_ADVERTISEMENT + 1];

    public AnalyticsTracker.PendingEvent pendingEvent;
    public VideoViewPlayerFrame playerFrame;
    public MediaOverlays overlays;
    /**
     * Ordered left, top, right, bottom; setMarginsVisible shows them only in fullscreen.
     */
    private View[] outMargins;

    /**
     * topContent says this view is the foreground content; pausedWhileTop remembers that onPause
     * took that status away so onResume can give it back.
     */
    private boolean topContent;
    private boolean pausedWhileTop;

    /**
     * Retry timer for livestream previews; created lazily by getLivestreamRetryBackoff and
     * discarded on each start so the next one picks the right retry action.
     */
    BackoffTimer livestreamBackoff;

    /**
     * Built lazily the first time a next video is announced and kept afterwards;
     * onInterceptTouchEvent also checks hasNextVideo.
     */
    private GestureDetectorCompat swipeDetector;
    private int swipeMinDistance;

    /**
     * Non-null only between onServiceConnected and an unbind or disconnect.
     */
    private AudioService audioService;

    public VideoView(@NonNull Context context) {
        super(context);
        setUpViews(context);
    }

    public VideoView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpViews(context);
    }

    public VideoView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpViews(context);
    }

    public static void resetSessionCount() {
        viewSessionCount = 0;
    }

    /**
     * Shared by all constructors: inflates the layout into this view, routes the play, replay,
     * resume, restart, preview and root views to onClick, and gathers the overlay views for
     * MediaOverlays.
     */
    private void setUpViews(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.video, this, true);
        playerFrame = findViewById(R.id.video_player_frame);
        playerFrame.setVideoView(this);
        playerFrame.setOnClickListener(this);
        DownloadedImageView previewImage = findViewById(R.id.video_preview_image);
        previewImage.setOnClickListener(this);

        View playButtonView = findViewById(R.id.video_button_play);
        playButtonView.setOnClickListener(this);
        View replayButtonView = findViewById(R.id.video_button_replay);
        replayButtonView.setOnClickListener(this);
        findViewById(R.id.resume_media).setOnClickListener(this);
        findViewById(R.id.start_from_beginning).setOnClickListener(this);
        findViewById(R.id.video_root).setOnClickListener(this);

        // Collected so fullscreen can show the frame margins and windowed mode can hide them.
        outMargins = new View[4];
        outMargins[0] = findViewById(R.id.video_margin_left);
        outMargins[1] = findViewById(R.id.video_margin_top);
        outMargins[2] = findViewById(R.id.video_margin_right);
        outMargins[3] = findViewById(R.id.video_margin_bottom);

        MediaOverlays.Views overlayViews = new MediaOverlays.Views();
        overlayViews.overlayRoot = findViewById(R.id.video_overlay_frame);
        overlayViews.thumbnailView = previewImage;
        overlayViews.endCardContainer = findViewById(R.id.end_card_frame);
        overlayViews.countdownView = findViewById(R.id.livestream_countdown);
        overlayViews.playButton = playButtonView;
        overlayViews.replayButton = replayButtonView;
        overlayViews.errorText = findViewById(R.id.video_text_overlay);
        overlayViews.loadingSpinner = findViewById(R.id.video_loading_image);
        overlayViews.progressText = findViewById(R.id.video_loading_percent);
        overlayViews.controlsBar = findViewById(R.id.video_blackout_overlay);
        overlayViews.resumeButton = findViewById(R.id.resume_media_overlay);
        overlayViews.embedDisabledView = findViewById(R.id.embed_disabled_message);
        overlayViews.youTubeErrorView = findViewById(R.id.youtube_error_end_card);
        overlayViews.stateListener = this;

        overlays = new MediaOverlays(overlayViews);

        // Apply this after views from which we have listeners are set up
        super.setPhoneFullscreenAnimated(phoneFullscreenAnimated);

        // Read once per view; changing the feature later does not affect an existing view.
        audioServiceEnabled = AppFeatures.instance.audioServiceEnabled;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        serviceIntent = new Intent(BaseApplication.getInstance(), AudioService.class);

        // Shared pixel builder: setMedia fills the per-content fields, and onPlayerStarted and the
        // progress thread set the position before each send.
        pixelBuilder = new StatsPixel.Builder()
            .setHasContent(true)
            .setContentIdRequired()
            .setContentType(Content.Type.VIDEO)
            .setCommentCount((Integer) null)
            .setIncludeViewport()
            .setPixelType(StatsPixel.PixelType.VIDEO);

        playbackTracker = new PlaybackTracker();
        resumeState = new StatsPixel.ResumeState();
    }

    /**
     * Initialize this video view.
     *
     * @param activity The owning Activity.
     * @param lifecycle A lifecycle-enabled wrapper for the owning Activity.
     * @param listener A {@link VideoViewListener} instance, or null. This will be stored for callbacks from this VideoView.
     */
    public final void initialize(Activity activity, @NonNull LifecycleActivity lifecycle, VideoViewListener listener) {
        if (Logger.debug) {
            if (initialized) {
                Logger.error(TAG, "Initialize called more than once");
            }
            if (activity == null) {
                Logger.error(TAG, "Activity cannot be null");
            }
        }
        // A view starts as top content, so setTopContent(true) does nothing until the view has
        // been moved out of the foreground.
        topContent = true;
        initialized = true;
        this.activity = activity;
        lifecycleActivity = lifecycle;
        this.listener = listener;

        // Phones go fullscreen only in landscape; tablet layouts may also go fullscreen in
        // portrait.
        setLandscapeOnlyFullscreen(!isTabletLayout());

        // The flag keeps registration to one per view; onAttachedToWindow and onDetachedFromWindow
        // keep it in step with window attachment.
        if (!listeningToLifecycle) {
            lifecycle.registerCallbacks(this);
            listeningToLifecycle = true;
        }
    }

    /**
     * Load video media from the given {@link MediaHolder} object.
     */
    public final void loadVideo(@NonNull MediaHolder mediaHolder) {
        // Uses the holder's own autoPlay flag; loadMedia takes an explicit one.
        loadMedia(mediaHolder, mediaHolder.autoPlay);
    }

    /**
     * Resets per-item state, applies the cast rules for the media type, then either hands the item
     * to the cast receiver or dispatches on its play type to a player, the detail fetch or the
     * error path. A null holder throws at once.
     */
    public final void loadMedia(MediaHolder mediaHolder, boolean autoplay) {
        if (mediaHolder == null) {
            throw new NullPointerException("Cannot load video. MediaHolder is null");
        }
        // Non-native media cannot be cast: listeners are dropped and castActive is forced false so
        // a local player is used.
        if (!mediaHolder.isNativeMedia()) {
            setCastListenersEnabled(false);
            castDisabled = true;
            castActive = false;
        } else {
            castDisabled = false;
            setCastListenersEnabled(true);
        }
        // Fresh means no current holder or a different content id; reloading the same content
        // keeps pixelSent so its view pixel is not sent twice.
        boolean fresh = (this.mediaHolder == null || mediaHolder.getContentId() != this.mediaHolder.getContentId());
        if (fresh) {
            pixelSent = false;
        }
        setMedia(mediaHolder, fresh);
        // With auto play suppressed, per-item state such as started, errors, ad flags, milestones
        // and overlay setup carries over from the previous load.
        if (!suppressAutoPlay) {
            resumeIndex = NO_INDEX;
            started = hasError = deferredSwitch = false;
            adBreakFlags = null;
            nextAdBreak = NO_INDEX;

            overlays.init(this.mediaHolder.isScheduled());

            milestoneCount = milestoneElapsedMs = 0;
        }
        setThumbnail(mediaHolder.durationText);
        boolean livestream = mediaHolder.isScheduled();
        // While casting non-live media no local player is loaded: the overlay goes to READY,
        // details load, and the play button depends on whether the receiver already shows this
        // content.
        if (castActive && !livestream) {
            overlays.applyOverlayState(MediaOverlays.OverlayState.READY, null);
            mediaHolder.loadDetails(this, false);
            setCurrentlyCasted(mediaHolder.getContentId() == CastManager.getInstance().getActiveContentId());
        } else {
            // A livestream never auto plays here; the countdown calls onCountdownFinished, which
            // reloads with auto play once the start time is reached.
            if (livestream) {
                autoplay = false;
                Date date = mediaHolder.content.livestreamDate;
                overlays.startCountdown(date, this);
            }
            // Computed even for livestreams, since DETAIL_NEEDED still has to trigger the detail
            // fetch during the countdown.
            MediaHolder.MediaPlayType type = mediaHolder.getPlayType(this);
            // If the video is a livestream, don't load any player until the countdown is complete
            if (!livestream || type == MediaHolder.MediaPlayType.DETAIL_NEEDED) {
                switch (type) {
                    case NATIVE_MULTI_RESOLUTION:
                        loadMultiResolution(autoplay);
                        break;
                    case NATIVE_SINGLE_RESOLUTION:
                        if (this.mediaHolder != null && !TextUtils.isEmpty(this.mediaHolder.title)) {
                            if (Logger.debug) {
                                Logger.info(TAG, "Load video: " + this.mediaHolder.title);
                                if (!initialized) {
                                    Logger.error(TAG, "loadVideo called before initialized");
                                }
                            }
                            loadSingleResolution(autoplay);
                        }
                        break;
                    case YOUTUBE_NATIVE:
                        if (this.mediaHolder != null && !TextUtils.isEmpty(this.mediaHolder.content.embedId)) {
                            if (Logger.debug) {
                                Logger.info(TAG, "Load YouTube video: " + this.mediaHolder.content.embedId);
                                if (!initialized) {
                                    Logger.error(TAG, "loadYouTubeVideo called before initialized");
                                }
                            }
                            final VideoPlayback player = selectPlayer(PLAYER_TYPE_YOU_TUBE, true);
                            player.release(); // Make sure that this re-initializes the underlying player
                            player.loadMedia(this.mediaHolder, autoplay);
                        }
                        break;
                    case YOUTUBE_EMBED:
                        if (this.mediaHolder != null && !TextUtils.isEmpty(this.mediaHolder.content.embedId)) {
                            if (Logger.debug) {
                                Logger.info(TAG, "Load Embedded YouTube video: " + this.mediaHolder.content.embedId);
                                if (!initialized) {
                                    Logger.error(TAG, "loadEmbeddedYouTubeVideo called before initialized");
                                }
                            }
                            final VideoPlayback player = selectPlayer(PLAYER_TYPE_EMBED, true);
                            player.loadMedia(this.mediaHolder, autoplay);
                        }
                        break;
                    case NON_YOUTUBE_EMBED:
                        if (this.mediaHolder != null && !TextUtils.isEmpty(this.mediaHolder.content.embedVideoCode)) {
                            if (Logger.debug) {
                                Logger.info(TAG, "Load Embedded video: " + this.mediaHolder.content.embedVideoCode);
                                if (!initialized) {
                                    Logger.error(TAG, "loadEmbeddedVideo called before initialized");
                                }
                            }
                            // Embeds need KitKat or newer; older devices get the EMBED_DISABLED
                            // overlay and no player.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                suppressAutoPlay = false;
                                overlays.applyOverlayState(MediaOverlays.OverlayState.NONE, MediaOverlays.PlayButtonState.NONE);
                                VideoPlayback player = selectPlayer(PLAYER_TYPE_EMBED, true);
                                player.loadMedia(this.mediaHolder, autoplay);
                            } else {
                                overlays.applyOverlayState(MediaOverlays.OverlayState.EMBED_DISABLED, MediaOverlays.PlayButtonState.NONE);
                            }
                        }
                        break;
                    // The requested auto play is stored so that playCurrent, called from onReady
                    // once details arrive, reuses it.
                    case DETAIL_NEEDED:
                        // Setting loading states as a side effect
                        setLoading(true);
                        this.autoPlay = autoplay;
                        break;
                    case DETAIL_ERROR:
                        onError();
                        break;
                    default:
                        break;
                }
                // A seekable player is locked during a livestream countdown; onCountdownFinished
                // unlocks it.
                final VideoPlayback current = getCurrentNonAdPlayer();
                if (current != null && current.supportsSeek()) {
                    current.setControlsLocked(livestream);
                }
            }
        }
    }

    /**
     * Load the given multi-resolution video.
     *
     * @see #loadSingleResolution(boolean)
     */
    private void loadMultiResolution(boolean autoPlay) {
        // Proceeds only when the content has at least one media file; the files are just logged,
        // and the load itself goes through loadSingleResolution.
        SparseArray<VideoVersion> videoFiles = null;
        if (mediaHolder != null) {
            videoFiles = mediaHolder.content.mediaFiles;
        }
        if (videoFiles != null && videoFiles.size() != 0) {
            if (Logger.debug) {
                Logger.info(TAG, "Load video:");
                for (int x = 0; x < videoFiles.size(); x++) {
                    Logger.info(TAG, "   " + videoFiles.keyAt(x) + ": " + videoFiles.valueAt(x));
                }
                if (!initialized) {
                    Logger.error(TAG, "loadVideo called before initialized");
                }
            }
            loadSingleResolution(autoPlay);
        }
    }

    /**
     * Binds the audio service, then either starts a preroll or loads the file player, and finally
     * registers the item's ad breaks.
     */
    private void loadSingleResolution(boolean autoPlay) {
        bindAudioService();
        // Load pre-roll considering Video content type and User member type
        if (autoPlay && tryPrerollAd()) {
            // Overrides the slot showAd recorded, because the file player may not be active yet;
            // the ad's end returns to the file player.
            resumeIndex = PLAYER_TYPE_VIDEO_FILE;
        } else {
            VideoPlayback fileController = selectPlayer(PLAYER_TYPE_VIDEO_FILE, true);
            fileController.loadMedia(mediaHolder, autoPlay);
        }
        // setAdBreaks ignores a null or empty list, leaving the breaks that loadMedia cleared.
        setAdBreaks(mediaHolder.playableItems);
    }

    /**
     * Called for each new load, on replay and when becoming top content; it releases any previous
     * binding before binding again.
     */
    private void bindAudioService() {
        // AudioService.retain and startService run once per serviceStarted cycle. They are
        // balanced by release in unbindAudioService, which stops the service only when release
        // returns true. Casting, scheduled media and media without an audioUrl get no binding. A
        // bind still waiting for its connection is kept, so the connection's pendingRebind
        // handoff is not lost.
        if (audioServiceEnabled && (audioService != null || !serviceBound)) {
            // Releases any previous binding first, so every bind below starts from a fresh retain.
            unbindAudioService();
            if (!castActive && mediaHolder != null && !mediaHolder.isScheduled() && !TextUtils.isEmpty(mediaHolder.displayName)) {
                if (!serviceStarted) {
                    AudioService.retain();
                    activity.startService(serviceIntent);
                    serviceStarted = true;
                }
                activity.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                serviceBound = true;
            }
        }
    }

    /**
     * Handles both a fresh bind and the return from background audio, told apart by pendingRebind.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((AudioService.LocalBinder) service).getService();
            // Back from background: the service's state is copied into the player. A paused
            // position above zero seeks and stays paused; a playing service seeks to its position
            // and plays; otherwise the item is treated as finished.
            if (pendingRebind) {
                audioService.stopBackground();
                pendingRebind = false;
                final VideoPlayback player = getActivePlayer();
                if (player != null) {
                    final long pausedPosition = audioService.pausedPosition;
                    if (pausedPosition > 0) {
                        player.seekTo(pausedPosition);
                        player.pause();
                    } else if (audioService.isPlaying()) {
                        player.seekTo(audioService.getCurrentPosition());
                        player.play();
                    } else {
                        onPlayerCompleted(player);
                    }
                }
                // onPlayerCompleted above unbinds and clears audioService, so it may already be
                // null here.
                if (audioService != null) {
                    audioService.pause(true);
                }
            } else if (mediaHolder != null) {
                final String mediaUrl = mediaHolder.displayName;
                if (!TextUtils.isEmpty(mediaUrl) && !mediaUrl.equalsIgnoreCase(audioService.sourceUrl)) {
                    audioService.play(mediaUrl, false, null, mediaHolder.content.title,
                        mediaHolder.content.id, mediaHolder.isPreview() ? "video_play_live" : "video");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Acts only for a preroll or a selected ad. The resume slot is recorded at once; the switch to
     * the ad player runs on the UI thread because mid-roll breaks are raised by the progress
     * thread.
     */
    final void showAd(final int index, final boolean preRoll, final boolean selectedAd) {
        if (preRoll || selectedAd) {
            resumeIndex = activePlayerIndex;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Makes the content player resume with the deferred flag when selectPlayer
                    // later switches back to it.
                    deferredSwitch = true;
                    setLoading(true);
                    final VideoPlayback player = getActivePlayer();
                    if (player != null) {
                        player.setSuspended(true, false);
                        player.setControlsLocked(true);
                        player.detachPlayer();
                    }
                    // Cleared here as well as in selectPlayer, which recomputes it only when the
                    // active slot changes.
                    overlays.suppressed = false;
                    adBreakIndex = index;
                    if (listener != null) {
                        listener.onAdStateChanged(false);
                    }

                    // 0 when the ad is not a selected one; otherwise the string resource of the
                    // movie or general ad unit.
                    int selectedAdUnit = 0;

                    if (selectedAd) {
                        if (mediaHolder.videoSubType == Content.VideoSubType.MOVIE) {
                            selectedAdUnit = R.string.ad_unit_movie;
                        } else {
                            selectedAdUnit = R.string.ad_unit;
                        }
                    }

                    // createPlayer puts only an ImaVideoAdPlayer in the ad slot, so this cast
                    // matches what it builds.
                    final ImaVideoAdPlayer adPlayer = (ImaVideoAdPlayer) selectPlayer(PLAYER_TYPE_ADVERTISEMENT, false);
                    adPlayer.requestAdBreak(preRoll, selectedAdUnit, mediaHolder);
                }
            });
        }
    }

    /**
     * Reload the last loaded video with the stored auto-play and pre-roll settings.
     */
    public final void playCurrent() {
        loadCurrent(autoPlay, skipPreroll);
    }

    /**
     * Stores both flags as the defaults reused by playCurrent. Despite its name, prerollOkay is
     * stored into skipPreroll, so loadCurrent(true, true) auto plays and skips one preroll.
     */
    private void loadCurrent(boolean forcePlay, boolean prerollOkay) {
        if (mediaHolder != null) {
            // suppressAutoPlay overrides the stored value for this load only, e.g. forcePlay true
            // with suppression on loads without playing.
            autoPlay = forcePlay;
            skipPreroll = prerollOkay;
            loadMedia(mediaHolder, forcePlay && suppressAutoPlay == false);
        }
    }

    /**
     * Returns 0 when no player is active; while an ad plays it is the ad's duration.
     */
    public long getVideoDuration() {
        long duration = 0;
        final int index = activePlayerIndex;
        if (index != PLAYER_TYPE_UNKNOWN) {
            final VideoPlayback player = players[index];
            if (player != null) {
                duration = player.getDuration();
            }
        }
        return duration;
    }

    public final void addProgressListener(PlaybackTracker.ProgressListener listener) {
        synchronized (playbackTracker.listeners) { playbackTracker.listeners.add(listener); }
    }

    public void setThumbnail(String thumbUrl) {
        overlays.setThumbnail(thumbUrl);
    }

    /**
     * True shows a replay button on completion instead of the end card; onClick also skips its end
     * card check when set.
     */
    public void setShowReplayIconOnComplete(boolean showReplayIconOnComplete) {
        overlays.noEndCard = showReplayIconOnComplete;
    }

    /**
     * Passes the flag to the active player and, the first time it is true, builds a fling detector
     * that reacts to left swipes.
     */
    public void setHasNextVideo(boolean hasNextVideo) {
        this.hasNextVideo = hasNextVideo;
        final VideoPlayback activePlayer = getActivePlayer();
        if (activePlayer != null) {
            activePlayer.setHasNext(hasNextVideo);
        }
        if (hasNextVideo && swipeDetector == null) {
            swipeMinDistance = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.video_swipe_distance_min);

            swipeDetector = new GestureDetectorCompat(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    boolean consumed = false;
                    VideoPlayback player = getActivePlayer();
                    if (player != null) {
                        // Speed in px per ms from the down time until now. Example: a 300 px swipe
                        // over 400 ms gives 0.75, above the 0.6 threshold; xDiff is positive when
                        // the finger moved left.
                        long timeDelta = SystemClock.uptimeMillis() - e1.getDownTime();
                        float xDiff = e1.getX() - e2.getX();
                        float xVelocity = Math.abs(xDiff / timeDelta);
                        if (xDiff > swipeMinDistance && xVelocity > .6f) {
                            // Swipes are ignored during ads and on the end card.
                            if (activePlayerIndex != PLAYER_TYPE_ADVERTISEMENT && !overlays.isInState(MediaOverlays.OverlayState.END_CARD)) {
                                // When setPlaybackSpeed returns false the swipe pauses playback
                                // and asks the listener for an ad with swipe set; only then is the
                                // fling consumed.
                                if (!player.setPlaybackSpeed(e1.getRawY())) {
                                    player.pause();
                                    notifyAd(true);
                                    consumed = true;
                                }
                            }
                        }
                    }
                    return consumed;
                }
            });
        }
    }

    /**
     * Records every pod position as unplayed, then picks the next break from the current playhead.
     */
    public void setAdBreaks(List<AdPod> adBreaks) {
        if (adBreaks != null && !adBreaks.isEmpty()) {
            adBreakFlags = new SparseBooleanArray();
            for (final AdPod adPod : adBreaks) {
                adBreakFlags.put(adPod.durationMs, false);
            }
            updateNextAdBreak(NO_INDEX, false);
        }
    }

    /**
     * seekTo below 0 means use the content player's current position. Example with breaks 30000,
     * 60000 and 90000: 45000 forward gives 60000, backwards gives 30000; 60000 forward gives
     * 90000, since an equal position counts as passed; 95000 forward gives NO_INDEX and backwards
     * 90000.
     */
    final void updateNextAdBreak(long seekTo, boolean backwards) {
        if (adBreakFlags != null) {
            final VideoPlayback player = getCurrentNonAdPlayer();
            if (seekTo < 0 && player != null) {
                seekTo = player.getCurrentPosition();
            }
            // A position of 0 or less, such as a fresh load, picks the first break; adBreakFlags
            // is built only from a non-empty list, so keyAt(0) exists.
            if (seekTo > 0) {
                final int count = adBreakFlags.size();
                nextAdBreak = NO_INDEX;
                for (int i = 0; i < count; i++) {
                    final int time = adBreakFlags.keyAt(i);
                    if (seekTo < time) {
                        if (backwards && i > 0) {
                            nextAdBreak = adBreakFlags.keyAt(i - 1);
                        } else {
                            nextAdBreak = time;
                        }
                        break;
                    }
                }
                // Playhead is past all ads
                if (backwards && nextAdBreak < 0) {
                    if (count > 0) {
                        nextAdBreak = adBreakFlags.keyAt(count - 1);
                    }
                }
            } else {
                nextAdBreak = adBreakFlags.keyAt(0);
            }
        }
    }

    /**
     * Attempt playback of the desired preRoll AD.
     *
     * @return True if preroll ad being loaded.
     */
    private boolean tryPrerollAd() {
        boolean preRollAd = false;
        // Debug settings can force prerolls with "always" or "never"; other values fall back to
        // the normal policy.
        if (skipPreroll) {
            skipPreroll = false;
        } else {
            final boolean adsEnabled = AppFeatures.instance.adsEnabled;
            final boolean prerollAd;
            if (DebugPreferenceFragment.isDebugSettingsEnabled()) {
                String value = DebugPreferenceFragment.MultipleChoicePreference.PREROLL_FREQUENCY.get();
                if (value.equalsIgnoreCase("always")) {
                    prerollAd = true;
                } else if (value.equalsIgnoreCase("never")) {
                    prerollAd = false;
                } else {
                    prerollAd = shouldPlayPrerollAd();
                }
            } else {
                prerollAd = shouldPlayPrerollAd();
            }
            // adsEnabled becomes showAd's preRoll flag and the policy result its selectedAd flag;
            // at least one is true here, so showAd does act and true is returned.
            if (adsEnabled || prerollAd) {
                showAd(0, adsEnabled, prerollAd);
                preRollAd = true;
            }
        }
        return preRollAd;
    }

    /**
     * Only non-subscribers watching unlocked, non-premium content qualify.
     */
    private boolean shouldPlayPrerollAd() {
        boolean prerollAd = !LoginSession.isSubscriber() && !mediaHolder.content.isPremium() && !mediaHolder.content.locked;
        if (prerollAd) {
            // Movies and policy value 1 get a preroll; values 2 and 3 defer to AdFrequencyLimiter;
            // any other value gets none.
            int prerollPolicy = mediaHolder.content.prerollAllowed;
            prerollAd = mediaHolder.videoSubType == Content.VideoSubType.MOVIE || prerollPolicy == 1;

            if (!prerollAd) {
                prerollAd = (prerollPolicy == 2 || prerollPolicy == 3) && AdFrequencyLimiter.shouldPlayPreroll();
            }
        }
        return prerollAd;
    }

    /**
     * Keeps the margins in step with fullscreen whenever new layout params are applied.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        setMarginsVisible(isFullscreen());
    }

    private void setMarginsVisible(boolean fullscreen) {
        if (playerFrame != null) {
            int visibility = fullscreen ? VISIBLE : GONE;
            for (View v : outMargins) {
                if (v != null) {
                    v.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Returns 0 when no media is loaded.
     */
    public int getContentId() {
        int contentId = 0;
        if (mediaHolder != null) {
            contentId = mediaHolder.getContentId();
        }
        return contentId;
    }

    @Nullable
    public VideoPlayback getActivePlayer() {
        final int index = activePlayerIndex;
        return index == PLAYER_TYPE_UNKNOWN ? null : players[index];
    }

    /**
     * During an ad this resolves the slot saved in resumeIndex, creating that player if missing;
     * NO_INDEX yields null.
     */
    @Nullable
    protected VideoPlayback getCurrentNonAdPlayer() {
        int index = activePlayerIndex;
        if (index == PLAYER_TYPE_ADVERTISEMENT) {
            index = resumeIndex;
        }
        return createPlayer(index);
    }

    /**
     * While casting the slot is forced to UNKNOWN, so this returns null. Switching slots releases
     * the previous player and, when leaving the ad slot, tells the listener the ad ended and
     * resets adBreakIndex.
     */
    @Nullable
    final VideoPlayback selectPlayer(int index, boolean skipResume) {
        // No local player while casting
        if (castActive) {
            index = PLAYER_TYPE_UNKNOWN;
        }
        if (index != activePlayerIndex) {
            final int previous = activePlayerIndex;
            activePlayerIndex = index;

            // YouTube and embed players draw their own UI
            overlays.suppressed = (activePlayerIndex == PLAYER_TYPE_YOU_TUBE || activePlayerIndex == PLAYER_TYPE_EMBED);

            if (previous != PLAYER_TYPE_UNKNOWN) {
                final VideoPlayback priorPlayer = players[previous];
                if (priorPlayer != null) {
                    priorPlayer.release();
                }
                if (previous == PLAYER_TYPE_ADVERTISEMENT) {
                    if (listener != null) {
                        listener.onAdStateChanged(false);
                    }
                    adBreakIndex = 0;
                }
            }
        }
        VideoPlayback videoPlayback = getActivePlayer();
        if (videoPlayback == null) {
            videoPlayback = createPlayer(activePlayerIndex);
        } else if (!skipResume && activePlayerIndex != PLAYER_TYPE_ADVERTISEMENT) {
            videoPlayback.setSuspended(false, deferredSwitch);
            deferredSwitch = false;
        }
        // Every returned player gets the current next-video flag, including newly created ones.
        if (videoPlayback != null) {
            videoPlayback.setHasNext(hasNextVideo);
        }
        return videoPlayback;
    }

    /**
     * Returns the cached player for the slot or builds one, storing it for reuse;
     * PLAYER_TYPE_UNKNOWN and NO_INDEX yield null.
     */
    @SuppressLint("SwitchIntDef")
    @Nullable
    private VideoPlayback createPlayer(int index) {
        VideoPlayback basePlayer = null;
        if (index != PLAYER_TYPE_UNKNOWN) {
            if (players[index] != null) {
                basePlayer = players[index];
            } else {
                switch (index) {
                    case PLAYER_TYPE_YOU_TUBE:
                        basePlayer = new YouTubeController(activity, this);
                        break;
                    case PLAYER_TYPE_EMBED:
                        basePlayer = new EmbedPlayer(activity, this);
                        break;
                    case PLAYER_TYPE_VIDEO_FILE:
                        // The EXPERIMENTAL_PLAYER debug flag picks ExoVideoPlayer over
                        // VideoResolutionPlayer.
                        if (DebugPreferenceFragment.BooleanPreference.EXPERIMENTAL_PLAYER.get()) {
                            basePlayer = new ExoVideoPlayer(activity, this);
                        } else {
                            basePlayer = new VideoResolutionPlayer(activity, this);
                            // On phones with landscape auto fullscreen the file player's own
                            // fullscreen control is off, since rotation drives fullscreen.
                            if (autoFullscreenInLandscape && !Utils.isTabletDisplay()) {
                                basePlayer.setFullscreenEnabled(false);
                            }
                        }
                        break;
                    case PLAYER_TYPE_ADVERTISEMENT:
                        basePlayer = new ImaVideoAdPlayer(activity, this);
                        break;
                    default:
                        break;
                }
                players[index] = basePlayer;
            }
        }

        return basePlayer;
    }

    /**
     * Errors from an inactive player are ignored; with no active player any player's error is
     * accepted.
     */
    protected final void onPlayerError(VideoPlayback player, String message, boolean critical) {
        final VideoPlayback activePlayer = getActivePlayer();
        if (player != null && (activePlayer == null || player == activePlayer)) {
            Logger.warn(TAG, player.getClass().getSimpleName() + " player error: " + message);
            hasError |= critical;
            // Content that needs YouTube gets the YouTube error card, except when a
            // YouTubeController reports it is using its fallback.
            if (PlaybackSupport.needsYouTubePlayer(mediaHolder.content)) {
                if (!(player instanceof YouTubeController) || !((YouTubeController) player).useFallback) {
                    overlays.setOverlayState(MediaOverlays.OverlayState.YOU_TUBE_ERROR);

                    if (listener != null) {
                        listener.onYouTubeError();
                    }
                }
            } else if (mediaHolder != null && mediaHolder.isPreview()) {
                getLivestreamRetryBackoff().scheduleNext();
            } else {
                // Without a message: no critical error yet gives the load error; otherwise the
                // play-next text when a next video exists, else the generic text. Example:
                // critical with a next video gives video_error_play_next.
                if (message == null) {
                    final int messageId = !hasError ? R.string.video_load_error : hasNextVideo ?
                        R.string.video_error_play_next : R.string.video_error_generic;
                    message = BaseApplication.getAppResources().getString(messageId);
                }
                // An error already on screen is left as is.
                if (!showingError) {
                    setPlayerLoading(player, false);
                    showErrorMessage(message);
                }
            }
        }
    }

    /**
     * Taps are ignored during a countdown or while loading.
     */
    @Override
    public void onClick(@NonNull View view) {
        if (!overlays.isInState(MediaOverlays.OverlayState.COUNTDOWN, MediaOverlays.OverlayState.LOADING)) {
            final int viewId = view.getId();
            // Marks the resume in the view pixel, then resumes either on the receiver or locally:
            // reload with auto play, skip one preroll and seek to the saved second, converted to
            // ms.
            if (viewId == R.id.resume_media) {
                resumeState.resumePosition = 1;
                AnalyticsTracker.sendEvent("video", "resume");
                if (castActive) {
                    overlays.setOverlayState(MediaOverlays.OverlayState.READY);
                    castLoad(resumeSeconds * 1000);
                } else {
                    loadCurrent(true, true);
                    final VideoPlayback player = getActivePlayer();
                    if (player != null) {
                        player.seekTo(resumeSeconds * 1000);
                    }
                }
            } else if (viewId == R.id.start_from_beginning) {
                AnalyticsTracker.sendEvent("video", "start_from_beginning");
                if (castActive) {
                    overlays.setOverlayState(MediaOverlays.OverlayState.READY);
                    castLoad(0);
                } else {
                    loadCurrent(true, false);
                }
            } else if (viewId == R.id.video_root) {
                // Tapping the video surface toggles play and pause.
                final VideoPlayback player = getActivePlayer();
                if (player != null) {
                    player.togglePlayback();
                }
            } else {
                // Any other view (play, replay, preview image or frame): casting loads onto the
                // receiver only if it does not already show this content.
                if (castActive) {
                    if (!currentlyCasted) {
                        castLoad(0);
                    }
                } else if (showingError) {
                    // A shown error retries with the stored preroll choice; an unshown critical
                    // error moves to the next video or retries without a preroll.
                    setLoading(true);
                    retryPlayback(skipPreroll);
                } else if (hasError) {
                    if (hasNextVideo) {
                        if (listener != null) {
                            listener.onPlayNext();
                        }
                        afterCompletion();
                    } else {
                        retryPlayback(true);
                    }
                } else {
                    // Resuming from an overlay-only state (end card, ad fired, etc)

                    if (suppressAutoPlay) {
                        // First tap after suppressed auto play loads and starts the item and sends
                        // any pending analytics event.
                        suppressAutoPlay = false;
                        loadCurrent(true, skipPreroll);

                        // If an event was pending, send it immediately
                        if (pendingEvent != null) {
                            pendingEvent.send();
                            pendingEvent = null;
                        }
                    } else {
                        // Returns early unless the end card is turned off, or the end card is
                        // visible while the state is not END_CARD.
                        if (!overlays.noEndCard && (overlays.isInState(MediaOverlays.OverlayState.END_CARD) || !overlays.isEndCardVisible())) {
                            return;
                        }
                        // A replay counts as a new view, so the pixel may be sent again;
                        // completion unbound the audio service, so it is bound again.
                        pixelSent = false;
                        resumePlayback(true);
                        bindAudioService();
                    }
                }
            }
        }
    }

    /**
     * A listener owns retries; without one the current item is reloaded with auto play.
     */
    private void retryPlayback(boolean skipPreroll) {
        if (listener != null) {
            listener.onRetry();
        } else {
            loadCurrent(true, skipPreroll);
        }
    }

    /**
     * Starts a player that is not playing. A playing player that cannot seek is paused and shows
     * the play button instead.
     */
    final void resumePlayback(boolean auto) {
        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            if (!player.isPlaying()) {
                overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
                boolean playerLoaded = true;
                // A never-started player with auto set is reloaded, and loadCurrent handles
                // playback, so play is skipped. A manual start restarts from zero and may start a
                // preroll; YouTube and ad players are left alone.
                if (!started) {
                    if (auto) {
                        playerLoaded = false;
                        loadCurrent(true, true);
                    } else if (activePlayerIndex != PLAYER_TYPE_YOU_TUBE && activePlayerIndex != PLAYER_TYPE_ADVERTISEMENT) {
                        player.seekTo(0);
                        tryPrerollAd();
                    }
                }
                // The ad slot is not played from here.
                if (playerLoaded && activePlayerIndex != PLAYER_TYPE_ADVERTISEMENT) {
                    try {
                        player.play();
                    } catch (IllegalStateException e) {
                        // Handle edge case where YouTube player isn't ready
                        if (activePlayerIndex == PLAYER_TYPE_YOU_TUBE) {
                            // A YouTube player that is not ready is replaced with a new controller
                            // in its slot, so the next use gets a fresh instance.
                            final YouTubeController youTubeController = new YouTubeController(activity, this);
                            players[activePlayerIndex] = youTubeController;
                        }
                    }
                }
            } else if (!player.supportsSeek()) {
                player.pause();
                overlays.applyOverlayState(MediaOverlays.OverlayState.NONE, MediaOverlays.PlayButtonState.PLAY);
            }
        }
    }

    /**
     * Pause the active player.
     */
    public final void pausePlayback() {
        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Playback that is no longer enabled pauses.
     */
    public final void setPlaybackEnabled(boolean enabled) {
        // Re-enabling does not resume playback.
        if (!enabled) {
            pausePlayback();
        }
    }

    public void setLoading(boolean loading) {
        // Clears any shown error state
        showingError = false;
        overlays.setLoading(loading);
    }

    private void showErrorMessage(String errorMessage) {
        Logger.warn(TAG, "Show error: " + errorMessage);
        // While showingError is true, setPlayerLoading does nothing and onPlayerError keeps the
        // shown message, until setLoading or a player start clears it.
        showingError = true;
        overlays.showError(errorMessage);
    }

    public final void showLoadError() {
        showErrorMessage(BaseApplication.getAppResources().getString(R.string.video_load_error));
    }

    /**
     * Sets loading state for a specific player.
     *
     * @param player  The player for which to apply the loading state. Does nothing if this is not the active player.
     * @param loading True if loading, false for loaded.
     */
    protected final void setPlayerLoading(@NonNull VideoPlayback player, boolean loading) {
        // Ignored for inactive players and while an error is shown.
        if (player == getActivePlayer() && !showingError) {
            loadingShown = false;

            // Progress restarts at 0 only when entering the loading state.
            if (loading && !overlays.isInState(MediaOverlays.OverlayState.LOADING)) {
                overlays.setProgress(0);
            }
            setLoading(loading);

            // Buffering is tracked only after the start, with a listener set, and outside ads;
            // leaving loading clears it only once the player reports playing.
            if (listener != null && started && loading != buffering) {
                if (activePlayerIndex != PLAYER_TYPE_ADVERTISEMENT) {
                    if (loading) {
                        buffering = true;
                    } else if (player.isPlaying()) {
                        buffering = false;
                    }
                }
            }
        }
    }

    /**
     * Called from the progress thread and run on the UI thread. It locks on the player, the same
     * lock the progress loop holds, and skips repeated states so stall polls do not keep resetting
     * the overlay.
     */
    private void postLoadingState(final VideoPlayback player, final boolean loading) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (player) {
                    if (loading != loadingShown) {
                        setPlayerLoading(player, loading);
                        loadingShown = loading;
                        // Once loading clears, the stall timer and the livestream retry count
                        // start over.
                        if (!loading) {
                            stallStartMs = 0;
                            // Reset backoff once playback progresses
                            if (livestreamBackoff != null) {
                                livestreamBackoff.attempt = 0;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Ignored for inactive players. source 0 skips the view pixel. An ad start notifies the
     * listener and trackers; a content start sends analytics, the view pixel and starts the
     * progress thread.
     */
    protected final void onPlayerStarted(@NonNull VideoPlayback player, int source) {
        if (player == getActivePlayer()) {
            showingError = false;
            started = true;

            playbackTracker.reset();
            // A new timer is made after started is set, so later livestream retries reload the
            // player instead of fetching details.
            if (mediaHolder != null && mediaHolder.isPreview()) {
                livestreamBackoff = null;
                getLivestreamRetryBackoff();
            }
            buffering = false;
            overlays.reset();
            final long duration = getVideoDuration();

            if (activePlayerIndex == PLAYER_TYPE_ADVERTISEMENT) {
                if (listener != null) {
                    listener.onAdStateChanged(true);
                }

                // Bumper ads are not reported to ComScoreTracker as prerolls.
                if (!((ImaVideoAdPlayer) player).bumper) {
                    ComScoreTracker.getInstance().onPreRoll(mediaHolder, duration, adBreakIndex);
                }
                EasyTrackerWorker.setUxActive(true);
            } else {
                final String category = playbackTracker.analyticsCategory;

                // Each content start raises the preroll count, which a completed ad resets.
                AdFrequencyLimiter.incrementPrerollCount();
                AnalyticsTracker.sendEvent(category, activePlayerIndex == PLAYER_TYPE_YOU_TUBE ? "youtube_start" : "start", playbackTracker.analyticsLabel);
                // Sent for views 1 to 10, then 15, 20, 25 and so on.
                if (++viewSessionCount <= 10 || viewSessionCount % 5 == 0) {
                    AnalyticsTracker.sendEvent(category, "vv_session", String.valueOf(viewSessionCount));
                }
                // Example: a 90000 ms video is tagged 120_under; an unknown duration of 0 sends
                // nothing.
                String lengthTag = VideoLengthTracker.tagFor(duration);
                if (!TextUtils.isEmpty(lengthTag)) {
                    AnalyticsTracker.sendEvent(category, "vv_length", lengthTag);
                }

                ComScoreTracker.getInstance().onPlaybackStart(mediaHolder, duration);

                // An empty app type disables the view pixel.
                final String statsAppType = activity.getString(R.string.view_tracking_app_type);
                if (TextUtils.isEmpty(statsAppType)) {
                    Logger.error(TAG, "No string resource named view_tracking_app_type. This should be added for tracking the video views.");
                } else if (!pixelSent && source != 0) {
                    // Only send video view pixel when video first starts
                    pixelSent = true;
                    // The pixel position is in whole seconds, e.g. 12500 ms becomes 12.
                    final StatsPixel.Builder builder = pixelBuilder.setPosition((int) (player.getCurrentPosition() / 1000));
                    builder.params.resumeState = resumeState;
                    builder.send();

                    // Livestream previews use the default poll interval; others derive it from the
                    // duration.
                    if (mediaHolder.isPreview()) {
                        seekLogIntervalMs = (int) StatsPixel.getDefaultPollInterval();
                    } else {
                        seekLogIntervalMs = (int) StatsPixel.getPollInterval(duration);
                    }
                    lastLoggedPosition = player.getCurrentPosition();
                }

                startProgressThread();
                if (listener != null) {
                    listener.onPlaybackStarted();
                }
            }
        }
    }

    /**
     * Relayouts the frame only when the size changes.
     */
    protected final void setPlayerSize(int width, int height) {
        final VideoViewPlayerFrame frame = playerFrame;
        if (width != frame.width || height != frame.height) {
            frame.width = width;
            frame.height = height;
            frame.requestLayout();
        }
    }

    /**
     * Only the active player can change fullscreen.
     */
    protected final void onPlayerFullscreenChanged(VideoPlayback player, boolean fullscreen) {
        if (player == getActivePlayer()) {
            applyFullscreen(fullscreen, true);
        }
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        applyFullscreen(fullscreen, false);
    }

    /**
     * Does nothing if the state already matches. Changes from outside a player are passed to a
     * YouTubeController, which manages its own fullscreen; changes reported by a player are not
     * echoed back.
     */
    private void applyFullscreen(boolean fullscreen, boolean fromPlayer) {
        if (isFullscreen() != fullscreen) {
            setMarginsVisible(fullscreen);

            super.setFullscreen(fullscreen);

            if (!fromPlayer) {
                VideoPlayback player = getActivePlayer();
                if (player instanceof YouTubeController) {
                    player.onFullscreenChanged(fullscreen);
                }
            }
        }
    }

    /**
     * A pause counts as buffering, stops the progress thread and the playback tracking; a player
     * that cannot seek shows the play button overlay.
     */
    protected final void onPlayerPaused(@NonNull VideoPlayback player) {
        if (player == getActivePlayer()) {
            buffering = true;

            if (activePlayerIndex == PLAYER_TYPE_ADVERTISEMENT) {
                EasyTrackerWorker.setUxActive(false);
            }
            stopProgressThread();
            if (!player.supportsSeek()) {
                overlays.applyOverlayState(MediaOverlays.OverlayState.NONE, MediaOverlays.PlayButtonState.PLAY);
            }
            ComScoreTracker.getInstance().onPlaybackStop(false);
        }
    }

    /**
     * An ad resume marks the switch back as deferred; a content resume restarts progress tracking
     * only after the first start.
     */
    protected final void onPlayerResumed(VideoPlayback player) {
        if (player == getActivePlayer()) {
            buffering = false;
            if (activePlayerIndex == PLAYER_TYPE_ADVERTISEMENT) {
                EasyTrackerWorker.setUxActive(true);
            }
            overlays.reset();

            if (activePlayerIndex == PLAYER_TYPE_ADVERTISEMENT) {
                deferredSwitch = true;
            } else if (started) {
                startProgressThread();
                ComScoreTracker.getInstance().onPlaybackStart(mediaHolder, getVideoDuration());
            }
        }
    }

    /**
     * Completion clears started and autoPlay. A finished ad only resets the preroll count here.
     * Finished content goes to READY, unbinds audio, sends the end event unless it is a preview,
     * stops the progress thread, notifies the listener and shows the end card.
     */
    protected final void onPlayerCompleted(@NonNull VideoPlayback player) {
        if (player == getActivePlayer()) {
            started = autoPlay = false;
            overlays.clearEndCard();

            if (activePlayerIndex == PLAYER_TYPE_ADVERTISEMENT) {
                AdFrequencyLimiter.resetPrerollCount();
            } else {
                ComScoreTracker.getInstance().onPlaybackStop(true);

                // With the end card off, the replay button is shown instead.
                MediaOverlays.PlayButtonState endCardButtonState = overlays.noEndCard ? MediaOverlays.PlayButtonState.REPLAY : MediaOverlays.PlayButtonState.NONE;

                overlays.applyOverlayState(MediaOverlays.OverlayState.READY, endCardButtonState);

                unbindAudioService();
                if (!mediaHolder.isPreview()) {
                    AnalyticsTracker.sendEvent("video", "end");
                    playbackTracker.onStart();
                }
                stopProgressThread();
                if (listener != null) {
                    listener.onPlaybackCompleted();
                }
                // Just in case this is in buffering state for some reason
                setPlayerLoading(player, false);
                afterCompletion();
            }
        }
    }

    /**
     * Ad requests from this view use ad unit 0 and report whether the view is fullscreen.
     */
    final void notifyAd(boolean swipe) {
        overlays.clearEndCard();
        if (listener != null) {
            listener.showAd(0, isFullscreen(), swipe);
        }
    }

    /**
     * Leaves fullscreen with an animation when on a tablet or without landscape auto fullscreen;
     * otherwise the listener is told to exit at once.
     */
    public final void toggleFullscreenPlayer() {
        if (isFullscreen() && (!!Utils.isTabletDisplay() || !autoFullscreenInLandscape)) {
            // Makes onAnimationEnd notify the listener once the exit animation finishes.
            closeFullscreenPlayer = true;
            setPhoneFullscreenAnimated(true);
            setFullscreen(false);

            // Only the superclass flag is turned off again; the shared static value stays true for
            // new views.
            super.setPhoneFullscreenAnimated(false);
        } else {
            setPhoneFullscreenAnimated(false);
            if (listener != null) {
                listener.onFullscreenExit();
            }
        }
    }

    /**
     * Also stored in the static field, so views created later start with the same setting.
     */
    @Override
    public void setPhoneFullscreenAnimated(boolean animated) {
        phoneFullscreenAnimated = animated;
        super.setPhoneFullscreenAnimated(animated);
    }

    /**
     * Reports the fullscreen exit once, after the animation started by toggleFullscreenPlayer has
     * ended.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        if (!isFullscreen() && closeFullscreenPlayer) {
            closeFullscreenPlayer = false;
            if (listener != null) {
                listener.onFullscreenExit();
            }
        }
    }

    /**
     * The player's own fullscreen control is on unless a phone rotates into fullscreen
     * automatically.
     */
    @Override
    public void setAutoFullscreenInLandscape(boolean autofullscreen) {
        super.setAutoFullscreenInLandscape(autofullscreen);
        VideoPlayback player = getActivePlayer();
        if (player != null) {
            player.setFullscreenEnabled(!autofullscreen || !!Utils.isTabletDisplay());
        }
    }

    /**
     * Applies the end card (skipped after an error) and restores the phone fullscreen animation
     * for the next exit.
     */
    private void afterCompletion() {
        // Show the end card unless an error occurred
        if (!hasError) {
            overlays.updateEndCard();
        }
        setPhoneFullscreenAnimated(!!Utils.isTabletDisplay() || !autoFullscreenInLandscape);
    }

    /**
     * Marks the view paused, hands playback to background audio or unbinds, and gives up top
     * content status.
     */
    @Override
    public void onPause(@NonNull Activity activity, Fragment fragment) {
        paused = true;
        if (audioService != null) {
            VideoPlayback player = getCurrentNonAdPlayer();
            // A fragment being removed means the content is gone, so no background audio is
            // started.
            boolean finished = (fragment != null && fragment.isRemoving());

            // Counts as playing when an ExoVideoPlayer is playing or a VideoFilePlayerBase is
            // ready, and the content is not locked.
            boolean playing = ((player instanceof ExoVideoPlayer && player.isPlaying()) ||
                (player instanceof VideoFilePlayerBase && ((VideoFilePlayerBase) player).isPlayerReady()))
                && mediaHolder != null && !mediaHolder.content.locked;

            // Background audio needs the user preference. The service gets the current position
            // and a notification target, and pendingRebind tells the next connection to copy the
            // position back.
            if (!finished && playing && AppPreferences.isBackgroundAudio()) {
                audioService.resumeAt(player.getCurrentPosition());
                audioService.startBackground(getNotificationIntentClass());
                pendingRebind = true;
                // Unbinds without calling release, so the service stays started and serviceStarted
                // keeps its value.
                AudioService.unbindSafely(activity, audioService, audioServiceConnection);
                serviceBound = false;
                audioService = null;
            } else {
                unbindAudioService();
            }
        }
        // pausedWhileTop is set first so that setTopContent(false) does not unbind the audio
        // service again.
        if (topContent) {
            pausedWhileTop = true;
            setTopContent(false);
        }
        super.onPause(activity, fragment);
    }

    /**
     * Without window focus the view stays paused; onWindowFocusChanged calls onResume again once
     * focus arrives.
     */
    @Override
    public void onResume(@NonNull Activity activity, Fragment fragment) {
        super.onResume(activity, fragment);
        paused = !windowFocused;
        if (!paused && pausedWhileTop) {
            pausedWhileTop = false;
            setTopContent(true);
        }
        // With a loaded file player the service is bound directly, so onServiceConnected can
        // restore a pending background position; otherwise bindAudioService does a full bind.
        if (audioServiceEnabled && windowFocused && audioService == null && topContent) {
            final VideoPlayback player = getCurrentNonAdPlayer();
            if ((player instanceof ExoVideoPlayer) || (player instanceof VideoFilePlayerBase && ((VideoFilePlayerBase) player).isPlayerReady())) {
                activity.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                serviceBound = true;
            } else {
                bindAudioService();
            }
        }
    }

    /**
     * Does nothing if unchanged. While casting only the cast marker is updated; otherwise the
     * audio binding, overlays, player and surface follow the new status.
     */
    @Override
    public void setTopContent(boolean topContent) {
        if (topContent != this.topContent) {
            this.topContent = topContent;
            setCastListenersEnabled(topContent);

            if (castActive) {
                setCurrentlyCasted(mediaHolder != null && mediaHolder.getContentId() == CastManager.getInstance().getActiveContentId());
            } else {
                // Losing top status after onPause leaves the audio binding to onPause.
                if (!topContent) {
                    if (!pausedWhileTop) {
                        unbindAudioService();
                    }
                } else if (activePlayerIndex != PLAYER_TYPE_UNKNOWN) {
                    bindAudioService();
                }
                if (mediaHolder != null) {
                    final VideoPlayback player = getActivePlayer();
                    // A countdown is paused and resumed instead of touching the player.
                    if (overlays.isInState(MediaOverlays.OverlayState.COUNTDOWN)) {
                        overlays.applyPauseState(!topContent);
                    } else if (topContent) {
                        // Coming back outside READY and END_CARD reloads the player; embeds and
                        // missing players get a full reload.
                        if (!overlays.isInState(MediaOverlays.OverlayState.READY, MediaOverlays.OverlayState.END_CARD)) {
                            if (player != null && activePlayerIndex != PLAYER_TYPE_EMBED) {
                                player.reload();
                                // Plays again if it was playing before, unless a pending rebind
                                // will set the playback state from the audio service.
                                if (autoPlay && !pendingRebind) {
                                    player.play();
                                }
                            } else {
                                loadCurrent(true, true);
                            }
                        }
                    } else {
                        if (player != null) {
                            // Records whether to play on return: an ad in progress, playback, or
                            // an error overlay all count.
                            autoPlay = activePlayerIndex == PLAYER_TYPE_ADVERTISEMENT ||
                                player.isPlaying() || overlays.isInState(MediaOverlays.OverlayState.ERROR);
                            player.detachPlayer();
                        }
                        if (!overlays.isInState(MediaOverlays.OverlayState.END_CARD, MediaOverlays.OverlayState.READY)) {
                            overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
                        }
                        ComScoreTracker.getInstance().onPlaybackStop(false);
                    }
                    setVideoSurfaceHidden(!topContent);
                }
            }
        }
    }

    /**
     * Releases the active player, cast listeners and progress listeners when the view leaves its
     * host.
     */
    @Override
    public void onDetach() {
        topContent = false;
        unbindAudioService();
        setFullscreen(false);
        setContentWindowed(false);
        if (activePlayerIndex == PLAYER_TYPE_EMBED) {
            pausePlayback();
        }
        setCastListenersEnabled(false);
        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            player.release();
        }
        playbackTracker.clearListeners();
        ComScoreTracker.getInstance().onPlaybackStop(true);
    }

    /**
     * onIdle runs first for any change. With landscape auto fullscreen, portrait exits fullscreen
     * and landscape enters it without animation; other orientations change nothing.
     */
    @Override
    public void onConfigurationChanged(Activity activity, Fragment fragment, @NonNull Configuration newConfig) {
        VideoPlayback activePlayer = getActivePlayer();
        if (activePlayer != null) {
            activePlayer.onIdle();
        }
        // With no activity and no visible fragment, the superclass handles the change.
        if (activity == null && (fragment == null || !fragment.isVisible())) {
            super.onConfigurationChanged(activity, fragment, newConfig);
        } else if (autoFullscreenInLandscape) {
            setPhoneFullscreenAnimated(false);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setFullscreen(false);
                if (activePlayer != null) {
                    activePlayer.setFullscreenEnabled(true);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setFullscreen(true);
                if (activePlayer != null) {
                    activePlayer.setFullscreenEnabled(false);
                }
            }
        }
    }

    /**
     * True detaches the active player; false reloads it.
     */
    public void setSuspended(boolean suspended) {
        VideoPlayback videoPlayback = getActivePlayer();
        if (videoPlayback != null) {
            if (suspended) {
                videoPlayback.detachPlayer();
            } else {
                videoPlayback.reload();
            }
        }
    }

    /**
     * Releases the active player, then removes its views from the frame.
     */
    @Override
    public void onDestroy(Activity activity, Fragment fragment) {
        setContentWindowed(false);
        stopProgressThread();
        ComScoreTracker.getInstance().onPlaybackStop(false);

        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            player.release();
        }
        if (playerFrame != null) {
            playerFrame.removeAllViews();
        }
        super.onDestroy(activity, fragment);
    }

    /**
     * Registers lifecycle callbacks again when the view returns to a window after initialize.
     */
    @Override
    public void onAttachedToWindow() {
        if (lifecycleActivity != null && !listeningToLifecycle) {
            lifecycleActivity.registerCallbacks(this);
            listeningToLifecycle = true;
        }
        super.onAttachedToWindow();
    }

    /**
     * Registration is dropped when leaving the window, so a detached view receives no lifecycle
     * calls.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (lifecycleActivity != null && listeningToLifecycle) {
            lifecycleActivity.unregisterCallbacks(this);
            listeningToLifecycle = false;
        }
    }

    /**
     * windowFocused starts true so that the first onResume counts as focused.
     */
    private boolean closeFullscreenPlayer = false, windowFocused = true;

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus != windowFocused) {
            Logger.info(TAG, "Window focus changed: " + hasWindowFocus);
            windowFocused = hasWindowFocus;
            // Regaining focus while paused replays onResume without a fragment.
            if (paused && hasWindowFocus) {
                onResume(activity, null);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Covering pauses the player and records its state; uncovering plays again only if it had been
     * playing.
     */
    public void setObscured(boolean obscured) {
        if (this.obscured != obscured) {
            this.obscured = obscured;
            setDialogHidden(obscured);
            final VideoPlayback player = getActivePlayer();
            if (player != null) {
                if (obscured) {
                    wasPlayingBeforeObscured = player.isPlaying();
                    player.pause();
                } else if (wasPlayingBeforeObscured) {
                    player.play();
                }
            }
        }
    }

    /**
     * Host callbacks. onAdStateChanged(false) fires when an ad is requested or its slot is left
     * and true when an ad starts; showAd comes from notifyAd with ad unit 0.
     */
    public interface VideoViewListener {
        void showAd(int adUnit, boolean fullscreen, boolean swipe);

        void onAdStateChanged(boolean playing);

        void onRetry();

        void onYouTubeError();

        void onPlaybackStarted();

        void onFullscreenExit();

        void onPlayNext();

        void onPlaybackCompleted();
    }

    /**
     * Polls the content player every 500 ms on a background thread while it plays, driving the
     * loading overlay, progress tracking, livestream milestones, ad breaks, periodic pixels and
     * stall reports.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The type is captured once, so a slot change during the loop does not change the
            // YouTube stall check.
            final int activePlayerType = activePlayerIndex;

            final VideoPlayback activePlayer = getCurrentNonAdPlayer();
            long lastPosition = 0;

            // The loop follows the player chosen at start; during an ad that is the resume slot's
            // player.
            while (activePlayer != null && activePlayer.isPlaying()) {
                // While paused the loop keeps sleeping but does no work.
                if (!paused) {
                    try {
                        final long mediaTime = activePlayer.getCurrentPosition();
                        final long durationVideo = activePlayer.getDuration();

                        // Active while more than 1 s remains, or for an unknown duration once
                        // playback has moved. Example: duration 60000 and position 59500 fail the
                        // first test, so the completion branch below runs instead.
                        if (mediaTime < durationVideo - 1000 || durationVideo <= 0 && mediaTime > 0) {
                            final long progressDelta = mediaTime - lastPosition;
                            synchronized (activePlayer) {
                                if (mediaTime != lastPosition) {
                                    postLoadingState(activePlayer, false);

                                    boolean preview = (mediaHolder != null && mediaHolder.isPreview());
                                    // Outside previews, a step backwards or over 1250 ms, more
                                    // than twice the 500 ms poll, is logged as a position jump.
                                    boolean logPosition = (!preview) && (progressDelta < 0 || progressDelta > 1250);
                                    playbackTracker.onProgress(mediaTime, durationVideo, progressDelta, logPosition, mediaHolder);

                                    if (preview) {
                                        milestoneElapsedMs += progressDelta;
                                        // Example: after five minutes played, "video progress-5"
                                        // is sent, then "video progress-10".
                                        final int RESTART_INTERVAL = 5 * 60000; // 5 minutes in milliseconds
                                        if (milestoneElapsedMs > RESTART_INTERVAL) {
                                            milestoneCount++;
                                            String eventTag = "video progress-" + milestoneCount * (RESTART_INTERVAL / 60000); // Minutes watched
                                            AnalyticsTracker.sendEvent(playbackTracker.analyticsCategory, eventTag, playbackTracker.analyticsLabel);
                                            milestoneElapsedMs = 0;
                                        }
                                    }

                                    // While controls are shown, ad breaks and periodic pixels
                                    // wait.
                                    boolean startAutoAd = !activePlayer.isControlsShown();
                                    // Ad breaks
                                    if (startAutoAd && nextAdBreak >= 0 && mediaTime >= nextAdBreak) {
                                        // Each break fires once. Example: next break 60000 and
                                        // position 60400 shows the ad, and the next break moves to
                                        // the following key.
                                        if (!adBreakFlags.get(nextAdBreak)) {
                                            adBreakFlags.put(nextAdBreak, true);
                                            showAd(nextAdBreak, false, true);
                                        }
                                        updateNextAdBreak(mediaTime, false);
                                    }
                                    // A pixel goes out each interval of playback or after a
                                    // backward jump.
                                    if (startAutoAd && (mediaTime >= lastLoggedPosition + seekLogIntervalMs || mediaTime < lastLoggedPosition)) {
                                        lastLoggedPosition = mediaTime;
                                        pixelBuilder.setPosition((int) (mediaTime / 1000)).send();
                                    }
                                } else if (activePlayerType != PLAYER_TYPE_YOU_TUBE && mediaTime > 0 && activePlayer.isPlaying()) {
                                    // Position has not moved while playing: report the stall
                                    if (stallStartMs <= 0) {
                                        // The first unmoved poll starts the timer; later ones
                                        // report every 5 s or more with the stall length so far.
                                        stallStartMs = SystemClock.elapsedRealtime();
                                        stallReportMs = stallStartMs;
                                    } else if (stallStartMs > 0) {
                                        final long elapsedTime = SystemClock.elapsedRealtime();
                                        if (elapsedTime - stallReportMs > 5000) {
                                            stallReportMs = elapsedTime;
                                            activePlayer.onProgressUpdate(mediaTime, elapsedTime - stallStartMs);
                                        }
                                    }
                                    // The loading overlay is requested once rather than on every
                                    // stalled poll.
                                    if (!overlays.isInState(MediaOverlays.OverlayState.LOADING)) {
                                        postLoadingState(activePlayer, true);
                                    }
                                }
                                lastPosition = mediaTime;
                            }
                        } else if (started && mediaTime > 0 && durationVideo > 0 && activePlayer instanceof VideoResolutionPlayer) {
                            // Near the end, VideoResolutionPlayer is finished explicitly on the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((VideoResolutionPlayer) activePlayer).onCompletion(null);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Errors are logged and polling continues.
                        Logger.warn(TAG, "Error updating progress", e);
                    }
                }
                // The sleep sets the poll period; an interrupt from stopProgressThread only cuts
                // it short.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            // Any loading state left when playback stops is cleared.
            if (activePlayer != null) {
                // Just in case there's an unresolved loading state
                postLoadingState(activePlayer, false);
            }
            // The field is cleared only if it still points at this thread, so a newer thread
            // started meanwhile is not interrupted.
            synchronized (VideoView.this) {
                if (progressThread == Thread.currentThread()) {
                    stopProgressThread();
                }
            }
        }
    };

    /**
     * Last visibility applied by onVisibilityChanged, so repeated calls with the same value do
     * nothing.
     */
    private boolean windowVisible = true;

    /**
     * Applies only on N or newer and for file players: hiding detaches the player, showing reloads
     * it after the first start and plays if it was playing.
     */
    public final void onVisibilityChanged(boolean visible) {
        final VideoPlayback player = getActivePlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && windowVisible != visible && player instanceof VideoFilePlayerBase) {
            windowVisible = visible;
            if (!visible) {
                // Cache state here because the value will be unset when window is not visible
                resumeAfterVisible = player.isPlaying() || ((VideoFilePlayerBase) player).targetState == 3;
                player.detachPlayer();
            } else if (started) {
                player.reload();
                if (resumeAfterVisible) {
                    player.play();
                }
            }
        }
    }

    /**
     * At most one progress thread runs; creation is guarded by the same lock stopProgressThread
     * and the loop's exit use.
     */
    private void startProgressThread() {
        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            synchronized (VideoView.this) {
                if (progressThread == null) {
                    progressThread = new Thread(progressRunnable);
                    progressThread.start();
                }
            }
        }
    }

    private Thread progressThread;

    /**
     * Clearing the field lets the next startProgressThread create a new thread.
     */
    private void stopProgressThread() {
        synchronized (VideoView.this) {
            if (progressThread != null) {
                progressThread.interrupt();
                progressThread = null;
            }
        }
    }

    /**
     * Set surface hidden for active media playback. Does nothing if no player is active.
     */
    public void setVideoSurfaceHidden(boolean hidden) {
        // A negative index means no active player.
        if (players != null && activePlayerIndex >= PLAYER_TYPE_VIDEO_FILE) {
            VideoPlayback player = players[activePlayerIndex];
            if (player != null) {
                player.setSurfaceHidden(hidden);
            }
        }
    }

    /**
     * Undoes bindAudioService whether the connection has arrived or not. The service is paused,
     * and stopped when release returns true; clearing serviceStarted makes the next bind retain
     * again.
     */
    private void unbindAudioService() {
        if (audioService != null || serviceBound) {
            pendingRebind = false;
            if (audioService != null) {
                audioService.pause(true);
                AudioService.unbindSafely(activity, audioService, audioServiceConnection);
            } else {
                activity.unbindService(audioServiceConnection);
            }
            serviceBound = false;
            if (serviceStarted) {
                if (AudioService.release()) {
                    activity.stopService(serviceIntent);
                }
                serviceStarted = false;
            }
            audioService = null;
        }
    }

    private Class<? extends Activity> getNotificationIntentClass() {
        return activity != null ? activity.getClass() : null;
    }

    /**
     * Shows the active player's controls after the window swap.
     */
    @Override
    public void onSwappingWindows(boolean atomic) {
        super.onSwappingWindows(atomic);
        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            player.showControls();
        }
    }

    /**
     * Saved resume position in seconds, set in onReady and multiplied by 1000 for seeks.
     */
    private long resumeSeconds;

    public void setEndCard(View endCard) {
        overlays.setEndCardView(endCard);
    }

    /**
     * Casting loads the livestream on the receiver; otherwise the player locked for the countdown
     * is unlocked and reloaded with auto play and the stored preroll choice.
     */
    @Override
    public void onCountdownFinished() {
        if (castActive) {
            overlays.applyOverlayState(MediaOverlays.OverlayState.READY, null);
            castLoad(0);
        } else {
            VideoPlayback player = getCurrentNonAdPlayer();
            if (player != null && player.supportsSeek()) {
                player.setControlsLocked(false);
            }
            loadCurrent(true, skipPreroll);
        }
    }

    /**
     * Overlay changes can alter the dialog layout, so it is updated.
     */
    @Override
    public final void onOverlayStateChanged() {
        updateDialogLayout(true);
    }

    /**
     * Runs after details load, on the UI thread and only for top content in a live activity. A
     * saved position offers a resume choice unless the receiver already shows this content;
     * otherwise playback starts unless suppressed.
     */
    @Override
    public final void onReady() {
        if (topContent && Utils.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resumeSeconds = PlaybackTracker.getResumePosition(mediaHolder);
                    if (resumeSeconds > 0 && mediaHolder.getContentId() != CastManager.getInstance().getActiveContentId()) {
                        setControlsLocked(true);
                        overlays.setOverlayState(MediaOverlays.OverlayState.RESUME_MEDIA);
                    } else if (!suppressAutoPlay) {
                        playCurrent();
                    }
                }
            });
        }
    }

    /**
     * Livestream previews retry through the backoff timer; other items show the load error on the
     * UI thread.
     */
    @Override
    public final void onError() {
        if (activity != null && !activity.isFinishing()) {
            if (mediaHolder != null && mediaHolder.isPreview()) {
                getLivestreamRetryBackoff().scheduleNext();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadError();
                    }
                });
            }
        }
    }

    /**
     * Previews pass Long.MAX_VALUE instead of the given position. The cast URL is chosen once and
     * cached on the holder.
     */
    private void castLoad(long positionMs) {
        if (mediaHolder != null) {
            final long position = mediaHolder.isPreview() ? Long.MAX_VALUE : positionMs;
            final CastManager castManager = CastManager.getInstance();
            final int contentId = mediaHolder.getContentId();
            final MediaHolder holder = mediaHolder;
            if (holder.castUrl == null) {
                // Multi-resolution picks the file with bitrate 0; otherwise the highest. Example:
                // 800 and 1500 give 1500, while a 0 entry wins wherever it appears.
                if (holder.playType == MediaHolder.MediaPlayType.NATIVE_MULTI_RESOLUTION) {
                    // Prefer the adaptive (bitrate 0) file, else the highest bitrate
                    VideoVersion best = null;
                    SparseArray<VideoVersion> files = holder.content.mediaFiles;
                    for (int i = 0; i < files.size(); i++) {
                        VideoVersion version = files.valueAt(i);
                        if (version != null) {
                            if (version.bitRate == 0) {
                                holder.castUrl = version.url;
                                break;
                            }
                            if (best == null || best.bitRate < version.bitRate) {
                                best = version;
                            }
                        }
                    }
                    if (TextUtils.isEmpty(holder.castUrl) && best != null) {
                        holder.castUrl = best.url;
                    }
                } else {
                    // Other play types use the holder's title field as the cast URL.
                    holder.castUrl = holder.title;
                }
            }
            castManager.loadMedia(contentId, holder.castUrl, position, mediaHolder.content.title, mediaHolder.durationText, mediaHolder.content.locked);
            setCurrentlyCasted(true);
        }
    }

    /**
     * Disabling always removes the three listeners; enabling is skipped for non-native media and
     * syncs state at once through onCastStateChanged.
     */
    public final void setCastListenersEnabled(boolean enabled) {
        if (!enabled || !castDisabled) {
            final CastManager castManager = CastManager.getInstance();
            if (enabled) {
                castManager.addListener((CastManager.CastSessionListener) this);
                castManager.addListener((CastManager.CastStateListener) this);
                castManager.addListener((CastManager.CastMetadataListener) this);
                onCastStateChanged(castManager.isConnected());
            } else {
                castManager.removeListener((CastManager.CastSessionListener) this);
                castManager.removeListener((CastManager.CastStateListener) this);
                castManager.removeListener((CastManager.CastMetadataListener) this);
            }
        }
    }

    /**
     * The play button is hidden when the receiver already shows this content, except during a
     * countdown.
     */
    public void setCurrentlyCasted(boolean currentlyCasted) {
        this.currentlyCasted = currentlyCasted;
        if (!overlays.isInState(MediaOverlays.OverlayState.COUNTDOWN)) {
            overlays.setPlayButtonState(currentlyCasted ? MediaOverlays.PlayButtonState.NONE : MediaOverlays.PlayButtonState.PLAY);
        }
    }

    /**
     * Acts only on a change. Ending a cast reloads locally: without this content on the receiver,
     * no auto play and a resume offer; with it, auto play from the receiver's last position.
     * Starting a cast hands playback to the receiver and tears down the local player.
     */
    @Override
    public final void onCastStateChanged(boolean castActive) {
        if (this.castActive != castActive) {
            this.castActive = castActive;
            if (!castActive) {
                if (!currentlyCasted) {
                    loadCurrent(false, false);
                    if (resumeSeconds > 0) {
                        setControlsLocked(true);
                        overlays.setOverlayState(MediaOverlays.OverlayState.RESUME_MEDIA);
                    }
                } else {
                    loadCurrent(true, true);
                    final VideoPlayback player = getActivePlayer();
                    if (player != null) {
                        player.seekTo(castPositionMs);
                    }
                }
            } else {
                final VideoPlayback player = getActivePlayer();
                if (player != null && player.isPlaying()) {
                    castLoad(player.getCurrentPosition());
                } else {
                    setCurrentlyCasted(mediaHolder != null && mediaHolder.getContentId() == CastManager.getInstance().getActiveContentId());
                }
                // castActive is already true, so selectPlayer forces the slot to UNKNOWN and
                // releases the detached player.
                setFullscreen(false);
                setSuspended(true);
                selectPlayer(PLAYER_TYPE_UNKNOWN, false);
                unbindAudioService();
                resumeIndex = NO_INDEX;
                skipPreroll = false;
                if (!overlays.isInState(MediaOverlays.OverlayState.COUNTDOWN, MediaOverlays.OverlayState.RESUME_MEDIA)) {
                    overlays.applyOverlayState(MediaOverlays.OverlayState.READY, null);
                }
            }
        }
    }

    /**
     * Updates the cast marker from the receiver's content id.
     */
    @Override
    public final void onMediaInfoChanged(int contentId, String url, String title, String imageUrl, long position) {
        setCurrentlyCasted(mediaHolder != null && mediaHolder.getContentId() == contentId);
    }

    @Override
    public final void onDisconnected() {
    }

    /**
     * Positions are kept only while this content is on the receiver.
     */
    @Override
    public final void onProgressUpdated(long positionMs) {
        if (currentlyCasted) {
            castPositionMs = positionMs;
        }
    }

    @Override
    public final void onPlayStateChanged(boolean playing) {
    }

    /**
     * The retry action is fixed when the timer is created: before the first start it fetches
     * details again; after it, it reloads the player. Both run only for top content.
     */
    @NonNull
    private BackoffTimer getLivestreamRetryBackoff() {
        if (livestreamBackoff == null) {
            if (!started) {
                livestreamBackoff = new BackoffTimer(new Runnable() {
                    @Override
                    public void run() {
                        if (topContent) {
                            mediaHolder.loadDetails(VideoView.this, true);
                        }
                    }
                });
            } else {
                livestreamBackoff = new BackoffTimer(new Runnable() {
                    @Override
                    public void run() {
                        if (topContent) {
                            loadCurrent(true, true);
                        }
                    }
                });
            }
        }
        return livestreamBackoff;
    }

    /**
     * Only file players accept the custom controls listener.
     */
    public void setCustomControlsEventListener(VideoControlsView.ControlsListener eventListener) {
        final VideoPlayback player = getCurrentNonAdPlayer();
        if (player instanceof VideoFilePlayerBase) {
            ((VideoFilePlayerBase) player).setEventListener(eventListener);
        }
    }

    /**
     * Locks or unlocks the active player's controls; does nothing without one.
     */
    public final void setControlsLocked(boolean locked) {
        final VideoPlayback player = getActivePlayer();
        if (player != null) {
            player.setControlsLocked(locked);
        }
    }

    /**
     * Installs the holder and copies its fields into the view pixel and playback tracker; tracker
     * progress is reset only for fresh content.
     */
    public final void setMedia(@NonNull MediaHolder holder, boolean fresh) {
        mediaHolder = holder;
        pixelBuilder.setCommentCount(holder.content instanceof ContentItem ? ((ContentItem) holder.content).commentCount : null)
            .setContentId(holder.getContentId())
            .setRelatedCount(holder.content.locked ? holder.content.id : 0)
            .setContentName(holder.content.title)
            .setLivestream(holder.isPreview());
        final PlaybackTracker tracker = playbackTracker;
        tracker.mediaHolder = holder;
        if (fresh) {
            tracker.reset();
        }
        // Example label: content id 42 titled Clip gives "42-Clip"; locked content adds its id in
        // the middle and uses the alt media category.
        if (mediaHolder.content.locked) {
            String label = mediaHolder.getContentId() + "-" + mediaHolder.content.id + "-" + mediaHolder.content.title;
            playbackTracker.setAnalyticsKeys("video_play_alt_media", label);
        } else {
            String category = mediaHolder.isPreview() ? "video_play_live" : "video";
            String label = mediaHolder.getContentId() + "-" + mediaHolder.content.title;
            playbackTracker.setAnalyticsKeys(category, label);
        }
    }

    /**
     * Touches are intercepted only when a next video exists and the fling detector consumes the
     * gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return hasNextVideo && swipeDetector != null && swipeDetector.onTouchEvent(event);
    }

    public int getActiveVideoType() {
        return activePlayerIndex;
    }

    /**
     * Buckets are checked in order, and the first whose limit is at least the duration wins.
     * Example: 30000 gives 30_under, 30001 gives 120_under, 600000 gives 300_over.
     */
    private enum VideoLengthTracker {
        HALF_MINUTE_UNDER("30_under", 30 * 1000L),
        TWO_MINUTE_UNDER("120_under", 120 * 1000L),
        FIVE_MINUTE_UNDER("300_under", 300 * 1000L),
        FIVE_MINUTE_GREATER("300_over", Integer.MAX_VALUE);

        private final String label;
        private final long maxMillis;

        VideoLengthTracker(String label, long maxMillis) {
            this.label = label;
            this.maxMillis = maxMillis;
        }

        /**
         * A zero or negative duration, or one above Integer.MAX_VALUE ms, yields null.
         */
        public static String tagFor(long duration) {
            String tag = null;
            if (duration > 0) {
                for (VideoLengthTracker value : values()) {
                    if (duration <= value.maxMillis) {
                        tag = value.label;
                        break;
                    }
                }
            }
            return tag;
        }
    }
}
