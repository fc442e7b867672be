/*
 * AudioView is an Android FrameLayout that shows audio playback controls and drives playback
 * through a bound AudioService, keeping the controls, the service, the host lifecycle and a cast
 * session in step. After initialize and loadMedia, onReady either offers a resume overlay or calls
 * startPlayback. That starts and binds the service, and serviceConnection then plays the URL and
 * applies any pendingSeek. Service callbacks such as onPlayStarted start two update paths: a
 * Handler runnable that refreshes the seek bar and time texts each whole second, and a background
 * thread that feeds progress to PlaybackTracker every 500 ms. Lifecycle and cast callbacks release
 * or restart the local player, carrying the position across in pendingSeek and castPosition.
 */
package com.sellalia.common.media.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.analytics.ComScoreTracker;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.media.MediaHolder;
import com.sellalia.common.media.MediaOverlays;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

/**
 * Implements audio playback UI.
 */
public class AudioView
		extends FrameLayout
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ActivityLifecycleListener,
		ActivityContent.LifecycleCallbacks, MediaHolder.ReadyCallback, AudioPlaybackListener,
		CastManager.CastSessionListener, CastManager.CastStateListener, CastManager.CastMetadataListener {

	/**
	 * Created in initialize for the calling thread's Looper; positionUpdater runs on it.
	 */
	private Handler handler;

	private View loadingView;
	private SeekBar seekBar;
	private View playButton;
	private View pauseButton;
	private TextView durationText;
	private TextView positionText;

	private MediaHolder mediaHolder;

	private Activity activity;
	private MediaOverlays overlays;
	/**
	 * detached is set in onPause and cleared in onResume, and onDetach releases only when it is
	 * false. rebindPending marks playback handed to the background in onPause, so the next
	 * onServiceConnected reattaches rather than starting new media.
	 */
	private boolean detached, rebindPending;

	private AudioService audioService;
	private Intent serviceIntent;
	/**
	 * True once this view has called AudioService.retain and started the service; releasePlayer
	 * pairs it with AudioService.release.
	 */
	private boolean serviceStarted;
	/**
	 * Whether playback should run when the service connects; starts as holder.autoPlay and is kept
	 * in step with the buttons by updatePlayButtons.
	 */
	private boolean playing;
	/**
	 * Set when a seek bar touch paused the service, so onStopTrackingTouch resumes only what it
	 * paused.
	 */
	private boolean seekPaused;
	/**
	 * True while the user drags the seek bar; blocks updatePosition and positionUpdater, and makes
	 * onPlaybackPaused ignore pauses.
	 */
	private boolean seeking;

	/**
	 * Last media duration in ms written to durationText; used when no service is bound.
	 */
	private long cachedDuration;

	/**
	 * The running position loop compares itself with this field, so replacing or nulling it ends
	 * the old loop.
	 */
	private volatile Thread positionThread;
	/**
	 * Cleared by stopPositionUpdates so an already posted positionUpdater returns without
	 * rescheduling.
	 */
	private boolean updateScheduled;
	/**
	 * Set once positionUpdater has seen the service playing; after that a paused service ends the
	 * update chain instead of polling.
	 */
	private boolean positionTicking;

	/**
	 * Scale of the seek bar (1000 steps), not the media duration.
	 */
	private long duration;

	private VideoView.VideoViewListener videoCallback;

	/**
	 * Position in ms to seek to once the service connects; zeroed after it is applied.
	 */
	private long pendingSeek;

	private PlaybackTracker.ProgressListener playStats;
	private PlaybackTracker mediaEvents;
	private boolean startReported;
	/**
	 * Attached to every audio pixel; its resumePosition is set to 1 when the user chooses to
	 * resume.
	 */
	private StatsPixel.ResumeState statsPixel;

	/**
	 * Whether the cast manager reports a connection, as last seen by onCastStateChanged.
	 */
	private boolean casting;
	/**
	 * true if the current media is the one being cast.
	 */
	private boolean castActive;

	/**
	 * Resume position of the media in seconds.
	 */
	private long resumePosition;

	/**
	 * Together with the user preference, decides whether onPause moves playing audio to the
	 * background.
	 */
	private boolean backgroundAudio;

	/**
	 * Last position reported by the cast device while the current media is cast.
	 * Used to continue local playback upon stopping the cast session.
	 */
	private long castPosition;

	/**
	 * State that indicates whether this content is in focus,
	 * and should be playing when in foreground.
	 */
	private boolean topContent;
    private String thumbnailUrl;

	/**
	 * Constructors only create the empty frame; initialize must be called before any other method.
	 */
	public AudioView(@NonNull Context context) {
		super(context);
	}

	public AudioView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Builds the player UI (R.layout.audio) and registers with the host's lifecycle. Call once,
	 * then loadMedia.
	 *
	 * @param activity The owning Activity.
	 * @param lifecycle The host whose lifecycle and top-content changes reach this view.
	 * @param listener Told when playback starts and completes, or null.
	 */
	public final void initialize(@NonNull Activity activity, @NonNull LifecycleActivity lifecycle,
			VideoView.VideoViewListener listener) {
		this.activity = activity;
		videoCallback = listener;
		// Handler() binds to the current thread's Looper, so initialize must run on a thread that
		// has one, such as the UI thread.
		handler = new Handler();
		inflate(getContext(), R.layout.audio, this);

		loadingView = findViewById(R.id.audio_controls);
		playButton = findViewById(R.id.video_ctrl_play_btn);
		pauseButton = findViewById(R.id.video_ctrl_pause_btn);
		seekBar = (SeekBar) findViewById(R.id.video_ctrl_seekbar);
		durationText = (TextView) findViewById(R.id.video_ctrl_time_duration);
		positionText = (TextView) findViewById(R.id.video_ctrl_time_position);
		// The seek bar scale; updatePosition maps milliseconds onto it.
		duration = 1000;
		seekBar.setMax((int) duration);
		seekBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		findViewById(R.id.video_ctrl_rewind_btn).setOnClickListener(this);
		findViewById(R.id.resume_media).setOnClickListener(this);
		findViewById(R.id.start_from_beginning).setOnClickListener(this);

		MediaOverlays.Views views = new MediaOverlays.Views();
		views.overlayRoot = findViewById(R.id.video_overlay_frame);
		views.thumbnailView = (DownloadedImageView) findViewById(R.id.video_preview_image);
		views.endCardContainer = (ViewGroup) findViewById(R.id.end_card_frame);
		views.errorText = (TextView) findViewById(R.id.video_text_overlay);
		views.resumeButton = findViewById(R.id.resume_media_overlay);
		views.playButton = findViewById(R.id.video_button_play);
		views.replayButton = findViewById(R.id.video_button_replay);
		views.progressText = (TextView) findViewById(R.id.video_loading_percent);
		views.loadingSpinner = (AnimationImageView) findViewById(R.id.video_loading_image);
		views.playButton.setOnClickListener(this);
		views.replayButton.setOnClickListener(this);
		overlays = new MediaOverlays(views);

		// Built from the application instance so the intent does not hold the activity.
		serviceIntent = new Intent(BaseApplication.getInstance(), AudioService.class);
		backgroundAudio = true;
		statsPixel = new StatsPixel.ResumeState();
		mediaEvents = new PlaybackTracker();
		// Sends the audio pixel at the start and then at the poll interval set in onPlayStarted.
		playStats = new PlaybackTracker.ProgressListener() {
			@Override
			public void onInterval(long positionMs) {
				// The listener can fire before loadMedia has set a holder, so the pixel is skipped
				// then.
				if (mediaHolder != null) {
					StatsPixel.Builder builder = new StatsPixel.Builder()
							.setHasContent(true)
							.setSiteId(mediaHolder.content.siteId)
							.setContentId(mediaHolder.getContentId()).setContentIdRequired()
							.setContentType(Content.Type.AUDIO)
							.setContentName(mediaHolder.content.title)
							.setCommentCount((Integer) null)
							.setPosition((int) (positionMs / 1000))
							.setPixelType(StatsPixel.PixelType.AUDIO);
					builder.params.resumeState = statsPixel;
					builder.send();
				}
			}
		};
		// Registering here lets PlaybackTracker's progress reports trigger the periodic pixel.
		mediaEvents.listeners.add(playStats);

		// Starting as true means a first setTopContent(true) changes nothing.
		topContent = true;
		lifecycle.registerCallbacks(this);
		lifecycle.addLifecycleListener(this);
	}

	/**
	 * Shows the media and plays it once its details are known (onReady), offering to resume from
	 * a saved position first.
	 */
	public final void loadMedia(@NonNull MediaHolder holder) {
		mediaHolder = holder;
		mediaEvents.mediaHolder = holder;
		playing = holder.autoPlay;
		startReported = false;
		setThumbnailUrl(holder.durationText);
		overlays.showThumbnail();
		// Registering also calls onCastStateChanged with the current connection, so a connected
		// cast session is picked up at once.
		registerCastListeners(true);
		// When details are still needed, this view is passed as the ReadyCallback and onReady or
		// onError arrives later; otherwise playback is prepared now.
		if (holder.getPlayType(this) != MediaHolder.MediaPlayType.DETAIL_NEEDED) {
			onReady();
		}
	}

	/**
	 * Keeps the screen on only when the background audio preference is off.
	 */
	private void setScreenOnNoBackgroundAudio(boolean on) {
		if (AppPreferences.isBackgroundAudio())
			return;
		setKeepScreenOn(on);
	}

	/**
	 * Sets the view shown as end card.
	 *
	 * @param view The end card view.
	 */
	public void setEndCard(View view) {
		overlays.setEndCardView(view);
	}

	/**
	 * Schedules a position update for the next whole second of playback.
	 * For example if lastPosition is 3456ms, then the next update
	 * will be scheduled to occur in 544ms.
	 */
	private void schedulePositionUpdate(long lastPosition) {
		// Marks the chain as live, so positionUpdater does not treat itself as canceled.
		updateScheduled = true;
		handler.postDelayed(positionUpdater, 1000 - (lastPosition % 1000));
	}

	/**
	 * The URL is also kept for castCurrentMedia.
	 */
	public void setThumbnailUrl(String url) {
		thumbnailUrl = url;
		overlays.downloadThumbnail(url);
	}

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			// Locks the runnable itself, the same object stopPositionUpdates locks, so a cancel
			// and this check cannot interleave.
			synchronized (this) {
				if (audioService == null || seeking || !updateScheduled)
					return; // Canceled
			}

			// Drops any other pending post, so only one update chain runs at a time.
			handler.removeCallbacks(this);

			if (audioService.isPlaying()) {
				positionTicking = true;
				schedulePositionUpdate(updatePosition());
			} else if (!positionTicking) {
				schedulePositionUpdate(750);
			}
		}
	};

	/**
	 * Maps the elapsed time onto the 0 to 1000 seek bar, e.g. 30000 of 120000 ms gives 1000 *
	 * 30000 / 120000 = 250. It returns the elapsed ms, or 0 while seeking, for
	 * schedulePositionUpdate.
	 */
	private long updatePosition() {
		long elapsed = 0;
		if (!seeking) {
			elapsed = (audioService != null) ? audioService.getCurrentPosition() : 0;

			long duration = (audioService != null) ?
					audioService.getDuration() : cachedDuration;

			if (seekBar != null) {
				if (duration > 0) {
					long pos = this.duration * elapsed / duration;
					seekBar.setProgress((int) pos);
				}
				int percent;
				if (audioService != null)
					percent = AudioService.useExoPlayer ?
							audioService.exoPlayer.getBufferedPercentage() :
							audioService.bufferPercent;
				else
					percent = 0;
				// Buffer percent is scaled by 1000 / 100 = 10, so 40 percent buffered gives a
				// secondary progress of 400.
				seekBar.setSecondaryProgress(percent * ((int) this.duration / 100));
			}

			// Rewrites the duration text only when the value changes.
			if (cachedDuration == 0 || cachedDuration != duration) {
				cachedDuration = duration;
				if (durationText != null)
					durationText.setText(Utils.formatDuration(duration));
			}

			if (positionText != null)
				positionText.setText(Utils.formatDuration(elapsed));
		}

		return elapsed;
	}

	/**
	 * Restarts both update paths. The new thread is started before the old one is interrupted, and
	 * the old loop then exits because it is no longer positionThread. Does nothing without a bound
	 * service.
	 */
	private void startPositionThread() {
		if (audioService != null) {
			schedulePositionUpdate(audioService.getCurrentPosition());
			synchronized (positionRunnable) {
				Thread last = positionThread;
				positionThread = new Thread(positionRunnable, "audioPositionUpdate");
				positionThread.start();
				if (last != null)
					last.interrupt();
			}
			// Reports a playback start to ComScore on each restart, with the duration in ms
			// narrowed to int.
			ComScoreTracker.getInstance().onPlaybackStart(mediaHolder,
					(int) audioService.getDuration());
		}
	}

	/**
	 * cancelComscore also reports a stop to ComScore, and completed tells it whether the media
	 * ended.
	 */
	private void stopPositionUpdates(boolean cancelComscore, boolean completed) {
		synchronized (positionUpdater) {
			updateScheduled = false;
			handler.removeCallbacks(positionUpdater);
		}

		// Checked again under the lock shared with startPositionThread, because another thread may
		// have cleared it meanwhile.
		if (positionThread != null) {
			synchronized (positionRunnable) {
				if (positionThread != null) {
					positionThread.interrupt();
					positionThread = null;
				}
			}
		}

		if (cancelComscore) {
			ComScoreTracker.getInstance().onPlaybackStop(completed);
		}
	}

	/**
	 * A single instance is shared by every position thread, so lastPosition carries over from one
	 * thread to the next.
	 */
	private final Runnable positionRunnable = new Runnable() {

		private long lastPosition;

		@Override
		public void run() {
			AudioService as = audioService;
			if (as == null)
				return;

			// Seeded only when it holds no position yet.
			if (lastPosition <= 0)
				lastPosition = as.getCurrentPosition();

			long duration = as.getDuration();

			// Loops while this thread is still the current one and the service is bound and
			// playing.
			while (Thread.currentThread() == positionThread && as != null && as.isPlaying()) {
				long position = as.getCurrentPosition();
				long diff = position - lastPosition;

				// A step that goes backward, or jumps more than 1250 ms against the 500 ms sleep,
				// is flagged: 10000 to 12000 ms gives 2000, so true; 10000 to 10500 gives false.
				if (diff < 0 || diff > 1250)
					mediaEvents.onProgress(position, duration, diff, true, mediaHolder);
				else
					mediaEvents.onProgress(position, duration, diff, false, mediaHolder);

				lastPosition = position;
				try {
					// An interrupt only cuts the sleep short; the loop condition then decides
					// whether to stop.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					// No action
				}
				as = audioService;
			}
		}
	};

	/**
	 * Pausing also reports a ComScore stop; resuming restarts both update paths. Does nothing
	 * without a service.
	 */
	private void togglePlayback() {
		if (audioService != null) {
			if (audioService.isPlaying()) {
				audioService.pause(true);
				stopPositionUpdates(true, false);
			} else {
				audioService.resume();
				startPositionThread();
			}
		}
	}

	private void refreshPlayButton() {
		updatePlayButtons(audioService != null && audioService.isPlaying());
	}

	/**
	 * Also sets playing, so the flag matches the button that is shown.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// Toggle play/pause button
		if (isPlaying) {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}

		playing = isPlaying;
	}

	/**
	 * Only user drags seek. E.g. with a 200000 ms track, progress 250 seeks to 200000 * 250 / 1000
	 * = 50000 ms.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		AudioService as = audioService;
		if (as != null && fromUser) {
			long position = as.getDuration() * progress / duration;
			as.seekTo(position);
			if (positionText != null)
				positionText.setText(Utils.formatDuration(position));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		AudioService as = audioService;

		// Set before pausing, so the pause this triggers is ignored by onPlaybackPaused and
		// blocked in the position updates.
		seeking = true;

		if (as != null && as.isPlaying() && !seekPaused) {
			as.pause(true);
			seekPaused = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		AudioService as = audioService;
		seeking = false;

		if (as != null && seekPaused) {
			as.resume();
			seekPaused = false;
		}

		// Called even when nothing was paused; with no service it does nothing, and with a paused
		// service the new thread exits at once.
		startPositionThread();
	}

	/**
	 * With savePosition the current ms goes to pendingSeek for the next connection; otherwise the
	 * next start begins at 0. Unbinding and stopping happen only while the activity is alive, but
	 * the reference is dropped either way.
	 */
	private void releasePlayer(boolean savePosition) {
		if (audioService != null) {
			pendingSeek = savePosition ? audioService.getCurrentPosition() : 0;
			audioService.pause(true);
			if (Utils.isActivityAlive(activity)) {
				AudioService.unbindSafely(activity, audioService, serviceConnection);
				if (serviceStarted) {
					// The service is stopped only when release returns true; it pairs with the
					// retain call in startPlayer.
					if (AudioService.release())
						activity.stopService(serviceIntent);
					serviceStarted = false;
				}
			}
			audioService = null;

			stopPositionUpdates(true, false);
		}
	}

	protected final void startPlayback() {
		startPlayer(playing);
	}

	/**
	 * Releases any current binding first, saving its position, so a restart continues where it
	 * was. While casting, nothing plays locally and only the cast marker is updated. Otherwise the
	 * service is retained and started once, then bound, and onServiceConnected continues the work.
	 */
	private void startPlayer(boolean autoPlay) {
		this.playing = autoPlay;

		releasePlayer(true);

		positionTicking = false;

		mediaEvents.setAnalyticsKeys("Audio", mediaHolder.displayName);

		if (casting) {
			setCurrentlyCasted(mediaHolder.getContentId() == CastManager.getInstance().getActiveContentId());
			return;
		}

		overlays.setLoading(true);

		if (serviceIntent == null) {
			serviceIntent = new Intent(BaseApplication.getInstance(), AudioService.class);
		}

		if (!serviceStarted) {
			AudioService.retain();
			activity.startService(serviceIntent);
			serviceStarted = true;
		}

		activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		setScreenOnNoBackgroundAudio(true);
	}

	/**
	 * The activity class handed to the service when it goes to the background.
	 */
	private Class<? extends Activity> getNotificationIntentClass() {
		return activity != null ? activity.getClass() : null;
	}

	@Override
	public void onClick(@NonNull View v) {
		int id = v.getId();
		// start playback if the resume button was pressed
		if (v.getId() == R.id.resume_media) {
			// save clicks
			statsPixel.resumePosition = 1;
			AnalyticsTracker.sendEvent("Audio", "resume");
			// E.g. a resume position of 95 seconds becomes a pendingSeek of 95000 ms.
			pendingSeek = resumePosition * 1000; // resume position is in seconds, value required is ms
			if (casting) {
				castCurrentMedia(pendingSeek);
				overlays.setOverlayState(MediaOverlays.OverlayState.READY);
			} else {
				overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
				startPlayer(true);
			}
		} else if (v.getId() == R.id.start_from_beginning) {

			// save clicks
			AnalyticsTracker.sendEvent("Audio", "start_from_beginning");
			if (casting) {
				overlays.setOverlayState(MediaOverlays.OverlayState.READY);
				castCurrentMedia(0);
			} else {
				overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
				startPlayer(true);
			}
		} else if (casting) {
			if (!castActive) {
				castCurrentMedia(0);
			}
		} else {
			if (id == R.id.video_ctrl_play_btn ||
				id == R.id.video_ctrl_pause_btn) {
				togglePlayback();
				refreshPlayButton();
				AnalyticsTracker.sendEvent("Audio",
						playing ? "play" : "pause",
                        mediaHolder.displayName);
			} else if (id == R.id.video_ctrl_rewind_btn) {
				if (audioService != null) {
					long pos = audioService.getCurrentPosition();
					// Jumps back 10 seconds, e.g. from 45000 to 35000 ms.
					pos = pos - 10000;
					audioService.seekTo(pos);
					updatePosition();
				}
			} else if (overlays.isReplayButtonVisible()) {
				loadingView.setVisibility(View.VISIBLE);
				overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
				pendingSeek = 0;
				startReported = false;
				startPlayer(true);
				updatePlayButtons(true);
			}
		}
	}

	/**
	 * After a background handoff, the first branch reattaches this view and seeks to the service's
	 * saved pause position if it has one. Otherwise the media plays when its URL differs from the
	 * loaded one, or the same URL is resumed directly when playing is set. Any pendingSeek is then
	 * applied exactly once.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = ((AudioService.LocalBinder) iBinder).getService();

			if (rebindPending) {
				audioService.callbacks = AudioView.this;
				audioService.stopBackground();
				rebindPending = false;
				long pos = audioService.pausedPosition;
				if (pos > 0) {
					audioService.seekTo(pos);
					refreshPlayButton();
				} else if (audioService.isPlaying()) {
					startPositionThread();
				}
			} else if (mediaHolder != null && !TextUtils.isEmpty(mediaHolder.displayName)) {
				// Lets positionUpdater poll at 250 ms until the new playback begins.
				if (playing)
					positionTicking = false;

				boolean startUpdates = false;
				String url = mediaHolder.displayName;
				if (!url.equalsIgnoreCase(audioService.sourceUrl)) {
					audioService.play(url, playing, AudioView.this,
							mediaHolder.content.title,
							mediaHolder.getContentId(),
							"Audio");
				} else if (playing) {
					overlays.setLoading(false);
					audioService.resume();
					refreshPlayButton();
					// play is skipped for the same URL, so onPlayStarted will not start updates
					// and they are started here.
					startUpdates = true;
				}

				if (pendingSeek > 0) {
					audioService.seekTo(pendingSeek);
					pendingSeek = 0;
				}

				if (startUpdates) {
					startPositionThread();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the reference is dropped; the position loop sees null on its next pass and
			// stops.
			audioService = null;
		}
	};

	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// Without a service every key goes to the default handling.
		if (audioService == null)
			return super.dispatchKeyEvent(event);

		boolean handled = false;

		int keyCode = event.getKeyCode();
		// Acts only on the first key down, ignoring repeats; handled keys are still consumed on
		// key up and repeats.
		boolean down = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
			keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
			keyCode == KeyEvent.KEYCODE_SPACE) {
			handled = true;
			if (down) {
				togglePlayback();
				refreshPlayButton();
				if (playButton != null) {
					playButton.requestFocus();
				}
				AnalyticsTracker.sendEvent("Audio",
						playing ? "play" : "pause",
                        mediaHolder.displayName);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			handled = true;
			if (down && !audioService.isPlaying()) {
				audioService.resume();
				refreshPlayButton();
				AnalyticsTracker.sendEvent("Audio",
						"play", mediaHolder.displayName);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
				   keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			handled = true;
			if (down && audioService.isPlaying()) {
				audioService.pause(true);
				refreshPlayButton();
				AnalyticsTracker.sendEvent("Audio",
						"pause", mediaHolder.displayName);
			}
		}

		return handled || super.dispatchKeyEvent(event);
	}

	@Override
	public final void onPositionChanged() {
		// The first position report also hides the loading overlay.
		overlays.setLoading(false);
		updatePosition();
	}

	@Override
	public final void onPlayStarted() {
		if (audioService != null) {
			loadingView.setVisibility(View.VISIBLE);
			overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
			if (videoCallback != null)
				videoCallback.onPlaybackStarted();

			AnalyticsTracker.sendEvent("Audio", "play",
                    mediaHolder.displayName);

			// The pixel interval depends on the media duration.
			playStats.interval = StatsPixel.getPollInterval(audioService.getDuration());
			// Only the first start after loadMedia or a replay resets the tracker and sends a
			// pixel at once, so a restart after a seek or resume does not send it twice.
			if (!startReported) {
				startReported = true;
				mediaEvents.reset();
				playStats.onInterval(audioService.getCurrentPosition());
			}
			startPositionThread();
			refreshPlayButton();
		}
	}

	@Override
	public final void onPlaybackResumed() {
		if (audioService != null) {
			ComScoreTracker.getInstance()
					.onPlaybackStart(mediaHolder, (int) audioService.getDuration());
			setScreenOnNoBackgroundAudio(true);
		}
	}

	@Override
	public final void onPlaybackPaused() {
		// Pauses caused by seeking are ignored.
		if (seeking) { // Pauses caused by seeking are ignored
			return;
		}
		ComScoreTracker.getInstance().onPlaybackStop(false);
		setScreenOnNoBackgroundAudio(false);
	}

	@Override
	public final void onPlaybackEnded() {
        resetPlayerState();
        // send completion event
        mediaEvents.onStart();
        // allow the screen to turn off
        setScreenOnNoBackgroundAudio(false);
		if (videoCallback != null)
			videoCallback.onPlaybackCompleted();
	}

    /**
     * Releases without saving, so the next start begins at 0, and puts playing back to the
     * holder's autoPlay. updatePosition then shows 0 against the cached duration, because the
     * service is gone. The final stop tells ComScore the media completed.
     */
    private void resetPlayerState() {
        releasePlayer(false);
        playing = mediaHolder.autoPlay;
        positionTicking = false;
        loadingView.setVisibility(View.GONE);
        overlays.updateEndCard();
        updatePosition();
        stopPositionUpdates(true, true);
    }

	/**
	 * Acts only on a change. Losing focus unregisters cast listeners and, unless casting, releases
	 * the player while saving its position. Gaining focus registers them again and restarts
	 * playback unless the end card is shown.
	 */
	@Override
	public void setTopContent(boolean topContent) {
		if (this.topContent != topContent) {
			if (!topContent) {
				registerCastListeners(false);
				if (!casting) {
					releasePlayer(true);
				}
			} else {
				registerCastListeners(true);
				if (casting) {
					setCurrentlyCasted(mediaHolder.getContentId() == CastManager.getInstance().getActiveContentId());
				} else if (!overlays.isInState(MediaOverlays.OverlayState.END_CARD)) {
					startPlayback();
				}
			}

			this.topContent = topContent;
		}
	}

	@Override
	public void onDetach() {
		// After onPause has run, release is skipped here, but cast and tracker listeners are
		// cleared either way.
		if (!detached) {
			releasePlayer(false);
			ComScoreTracker.getInstance().onPlaybackStop(true);
			topContent = false;
			if ((activity instanceof LifecycleActivity) && !activity.isFinishing()) {
				((LifecycleActivity) activity).removeLifecycleListener(this);
			}
		}
		registerCastListeners(false);

		mediaEvents.clearListeners();
	}

	@Override
	public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {
		// No action
	}

	@Override
	public void onRestart(Activity activity, Fragment f) {
	}

	@Override
	public void onStart(Activity activity, Fragment f) {
	}

	/**
	 * Applies only to the content in focus and not casting. Playing audio is handed to a
	 * background notification when both the field and the preference allow it; otherwise the
	 * player is released while saving its position. The playing flag is kept so onResume restarts
	 * in the same state.
	 */
	@Override
	public void onPause(Activity activity, Fragment f) {

		detached = true;

		if (topContent && !casting) {
			stopPositionUpdates(false, false);
			positionTicking = false;

			if (audioService != null) {
				boolean wasPlaying = audioService.isPlaying();
				if (backgroundAudio && AppPreferences.isBackgroundAudio() && wasPlaying) {
					audioService.startBackground(getNotificationIntentClass());
					rebindPending = true;
					AudioService.unbindSafely(activity, audioService, serviceConnection);
					audioService = null;
				} else {
					releasePlayer(true);
					playing = wasPlaying;
				}
			}
		}
	}

	@Override
	public void onResume(@NonNull Activity activity, Fragment f) {

		detached = false;

		if (topContent && !casting && !overlays.isInState(MediaOverlays.OverlayState.END_CARD)) {
			// Rebinding alone is enough: onServiceConnected checks rebindPending to reattach, or
			// else plays the media with the playing flag.
			if (backgroundAudio && AppPreferences.isBackgroundAudio() && audioService == null) {
				activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				startPlayback();
			}
		}
	}

	@Override
	public void onStop(Activity activity, Fragment f) {
	}

	@Override
	public void onDestroy(Activity activity, Fragment f) {
	}

	/**
	 * Callback that's invoked when media can be played.
	 */
	@Override
	public final void onReady() {
		if (!Utils.isActivityAlive(activity)) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public final void run() {
				resumePosition = PlaybackTracker.getResumePosition(mediaHolder);
				// offer to resume unless this media is the one being cast
				if (resumePosition > 0
					&& mediaHolder.getContentId() != CastManager.getInstance().getActiveContentId()) {
					overlays.setOverlayState(MediaOverlays.OverlayState.RESUME_MEDIA);
				} else {
					startPlayback();
				}
			}
		});
	}

	@Override
	public final void onError() {
		if (!Utils.isActivityAlive(activity)) {
			return; // Ignore if activity has already been recycled
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				overlays.setLoading(false);
				resetPlayerState();
			}
		});
	}

	/**
	 * position is in ms; marks this media as the one being cast.
	 */
	private void castCurrentMedia(long position) {
		CastManager.getInstance()
				.loadMedia(mediaHolder.getContentId(), mediaHolder.displayName, position, mediaHolder.content.title, thumbnailUrl, mediaHolder.content.locked);
		setCurrentlyCasted(true);
	}

	private void registerCastListeners(boolean register) {
		CastManager castManager = CastManager.getInstance();
		if (register) {
			castManager.addListener((CastManager.CastSessionListener)this);
			castManager.addListener((CastManager.CastStateListener)this);
			castManager.addListener((CastManager.CastMetadataListener)this);
			// Syncs the current connection state at once after registering.
			onCastStateChanged(castManager.isConnected());
		} else {
			castManager.removeListener((CastManager.CastSessionListener)this);
			castManager.removeListener((CastManager.CastStateListener)this);
			castManager.removeListener((CastManager.CastMetadataListener)this);
		}
	}

	private void setCurrentlyCasted(boolean castActive) {
		this.castActive = castActive;
		// The play overlay is hidden while this media is cast and shown otherwise.
		overlays.setPlayButtonState(castActive ? MediaOverlays.PlayButtonState.NONE : MediaOverlays.PlayButtonState.PLAY);
	}

	/**
	 * Acts only on a change. When casting ends, media that was not cast and has a saved position
	 * gets the resume overlay; otherwise it restarts locally at the last cast position and plays
	 * only if it was the cast one. When casting begins, media playing locally moves to the device
	 * at its current position, and the local player is released without saving.
	 */
	@Override
	public final void onCastStateChanged(boolean newCasting) {
		if (casting != newCasting) {

			casting = newCasting;
			if (!casting) {
				// stopped cast, resume playback...
				if (!castActive && resumePosition > 0) {
					if (Utils.isActivityAlive(activity)) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								MediaOverlays.OverlayState state = MediaOverlays.OverlayState.RESUME_MEDIA;
								overlays.applyOverlayState(
										state,
										MediaOverlays.PlayButtonState.NONE);
							}
						});
					}
				} else {
					if (castActive) {
						pendingSeek = castPosition;
					}

					if (Utils.isActivityAlive(activity)) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								overlays.setPlayButtonState(MediaOverlays.PlayButtonState.NONE);
								loadingView.setVisibility(View.VISIBLE);
							}
						});
					}
					// casting is already false here, so startPlayer binds the local service.
					startPlayer(castActive);
					updatePlayButtons(castActive);
				}
			} else {
				final boolean wasPlaying = audioService != null && audioService.isPlaying();
				if (wasPlaying) {
					castCurrentMedia(audioService.getCurrentPosition());
				} else {
					setCurrentlyCasted(mediaHolder != null &&
									   mediaHolder.getContentId() == CastManager.getInstance().getActiveContentId());
				}

				releasePlayer(false);

				if (Utils.isActivityAlive(activity)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							if (!wasPlaying && resumePosition > 0) {
								MediaOverlays.OverlayState state;
								state = MediaOverlays.OverlayState.RESUME_MEDIA;
								overlays.applyOverlayState(
										state,
										MediaOverlays.PlayButtonState.NONE);
							} else {
								overlays.setOverlayState(MediaOverlays.OverlayState.NONE);
							}

							loadingView.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}

	@Override
	public final void onMediaInfoChanged(int playType,
			String sourceUrl,
			String title,
			String subtitle,
			long position) {
		// Marks this media as cast when the reported playType equals its content id.
		setCurrentlyCasted(mediaHolder.getContentId() == playType);
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onProgressUpdated(long position) {
		// Recorded only for this media, for the local restart when casting ends.
		if (castActive) {
			castPosition = position;
		}
	}

	@Override
	public final void onPlayStateChanged(boolean b) {
	}

}
