/*
 * Shows a cast mini-controller that mirrors what CastManager reports and sends play, pause and
 * seek commands back to the remote player. While attached to a window the view listens for cast
 * state and metadata. onMediaInfoChanged fills in the title, device name, artwork and duration,
 * and onPlayStateChanged and onProgressUpdated keep the button and progress in step. The flags
 * expanded, live and deviceInfoVisible together choose the height in updateLayoutParams and
 * whether the thin progress bar or the seek frame shows. A shared Handler runs delayed tasks that
 * collapse the controls after ten seconds and hide the device-info banner after twenty.
 */
package com.sellalia.common.media.cast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.MaxSizeLayout;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.google.android.gms.common.api.GoogleApiClient;

public class CastControllerView extends MaxSizeLayout
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
                CastManager.CastStateListener, CastManager.CastMetadataListener {

    /**
     * Created in onFinishInflate on the inflating thread; it runs the delayed collapse and hide
     * tasks and the position-text update from onProgressUpdated.
     */
    Handler handler;

    AnimationImageView loadingImage;
    DownloadedImageView albumArt;
    TextView titleView;
    ProgressBar progressBar;
    TextView positionView;
    TextView durationView;
    ImageView playPauseButton;
    View spinnerView;
    TextView deviceNameView;
    SeekBar seekBar;

    /**
     * These sizes are filled in onFinishInflate: the width is MATCH_PARENT and the three heights
     * are dp values multiplied by the screen density.
     */
    int layoutWidth;
    int expandedHeight;
    int collapsedHeight;
    int fixedHeight;

    /**
     * When true, updateBackgroundForOrientation leaves the current background untouched.
     */
    boolean customBackground;

    /**
     * expanded is true while the seek frame is shown and expandedHeight applies. live is true when
     * the last media duration was Long.MAX_VALUE. deviceInfoVisible is true from showDeviceInfo
     * until real media info arrives, a disconnect, or hideViewTask.
     */
    private boolean expanded;
    private boolean playing;
    private boolean live;
    private boolean deviceInfoVisible;

    /**
     * Collapses the controls back to the thin progress bar. The view swap is skipped for live
     * media and for the banner, because setProgressVisibility(GONE) has already hidden both views
     * in those states and must not be undone here.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public final void run() {
            if (!live && !deviceInfoVisible) {
                progressBar.setVisibility(VISIBLE);
                spinnerView.setVisibility(GONE);
            }

            expanded = false;
            updateLayoutParams();
        }
    };

    /**
     * Hides the view only if the banner is still showing. If onMediaInfoChanged has cleared the
     * flag in the meantime, the real controller stays visible.
     */
    private final Runnable hideViewTask = new Runnable() {
        @Override
        public final void run() {
            if (deviceInfoVisible) {
                CastControllerView.this.setVisibility(GONE);
                deviceInfoVisible = false;
            }
        }
    };

    public CastControllerView(@NonNull Context context) {
        super(context);
    }

    public CastControllerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CastControllerView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Built from R.layout.cast_controller by CastManager.
        handler = new Handler();
        loadingImage = (AnimationImageView) findViewById(R.id.cast_ctrl_loading);
        albumArt = (DownloadedImageView) findViewById(R.id.cast_ctrl_album_art);
        titleView = (TextView) findViewById(R.id.cast_ctrl_title);
        deviceNameView = (TextView) findViewById(R.id.cast_ctrl_device_name);
        playPauseButton = (ImageView) findViewById(R.id.cast_ctrl_play_pause);
        progressBar = (ProgressBar) findViewById(R.id.cast_ctrl_progress);
        spinnerView = findViewById(R.id.cast_ctrl_seek_frame);
        positionView = (TextView) findViewById(R.id.cast_ctrl_position);
        durationView = (TextView) findViewById(R.id.cast_ctrl_duration);
        seekBar = (SeekBar) findViewById(R.id.cast_ctrl_seekbar);
        // Only the seek bar listener is set here. The click listeners for the button and for the
        // whole view are set in onMediaInfoChanged, and only for media that is not live.
        seekBar.setOnSeekBarChangeListener(this);
        // Example: at density 2.0 the heights come out as 120 px collapsed, 208 px expanded and
        // 112 px fixed.
        float density = getResources().getDisplayMetrics().density;
        layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        collapsedHeight = (int) (60 * density);
        expandedHeight = (int) (104 * density);
        fixedHeight = (int) (56 * density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers once for each listener role. The matching removals in onDetachedFromWindow
        // stop callbacks from reaching a detached view.
        CastManager.getInstance().addListener((CastManager.CastStateListener) this);
        CastManager.getInstance().addListener((CastManager.CastMetadataListener) this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        CastManager.getInstance().removeListener((CastManager.CastStateListener) this);
        CastManager.getInstance().removeListener((CastManager.CastMetadataListener) this);
    }

    public final void updateBackgroundForOrientation(@NonNull Configuration config) {
        // Landscape uses cast_ctrl_shadow; any other orientation uses cast_ctrl_shadow_top.
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!customBackground) {
            setBackgroundResource(landscape
                    ? R.drawable.cast_ctrl_shadow
                    : R.drawable.cast_ctrl_shadow_top);
        }
    }

    /**
     * Picks the height from the flags. The banner or a live stream gets fixedHeight; otherwise the
     * expanded flag chooses between the other two. For example, with no banner, live false and
     * expanded true, the height is expandedHeight. When no params exist yet, new FrameLayout
     * params are created. Otherwise the existing ones are changed in place and set again so that a
     * new layout pass is requested.
     */
    private void updateLayoutParams() {
        final int height;
        if (deviceInfoVisible || live) {
            height = fixedHeight;
        }
        else {
            height = expanded ? expandedHeight : collapsedHeight; 
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(layoutWidth, height);
        else {
            lp.width = layoutWidth;
            lp.height = height;
        }
        setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        // The action follows the last play state reported through onPlayStateChanged, not a local
        // toggle, so the icon only changes once the player reports back. Nothing is sent without
        // both a remote player and an API client. An exception thrown by the call is logged under
        // the request label, and asynchronous failures reach the Request callback.
        if (v == playPauseButton) {
            if (playing) {
                CastManager castManager = CastManager.getInstance();
                if (castManager.remotePlayer != null) {
                    RemoteMediaPlayer player = castManager.remotePlayer;
                    GoogleApiClient apiClient = castManager.apiClient;
                    if (apiClient != null) {
                        try {
                            player.pause(apiClient).setResultCallback(RemoteMediaPlayer.Request.PAUSE);
                        } catch (Exception e) {
                            player.logError(RemoteMediaPlayer.Request.PAUSE.label, null, e);
                        }
                    }
                }
            }
            else {
                CastManager castManager = CastManager.getInstance();
                if (castManager.remotePlayer != null) {
                    RemoteMediaPlayer player = castManager.remotePlayer;
                    GoogleApiClient apiClient = castManager.apiClient;
                    if (apiClient != null) {
                        try {
                            player.play(apiClient).setResultCallback(RemoteMediaPlayer.Request.PLAY);
                        } catch (Exception e) {
                            player.logError(RemoteMediaPlayer.Request.PLAY.label, null, e);
                        }
                    }
                }
            }

            // Restarts the 10000 ms collapse countdown, so the controls stay expanded for ten
            // seconds after each press.
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 10000);
        }
        else {
            // Any other click, on the view itself, toggles between expanded and collapsed. A
            // pending collapse is cancelled first so that an older one cannot fire right after the
            // toggle.
            handler.removeCallbacks(hideControlsTask);

            // expand/collapse
            if (expanded) {
                progressBar.setVisibility(VISIBLE);
                spinnerView.setVisibility(GONE);
            }
            else {
                progressBar.setVisibility(GONE);
                spinnerView.setVisibility(VISIBLE);

                handler.postDelayed(hideControlsTask, 10000);
            }

            // The flag flips after the views are swapped, and the height is then recomputed from
            // the new value.
            expanded = !expanded;
            updateLayoutParams();
        }
    }

    /*
     * Changing View
     */

    public final void showDeviceInfo(String castingToString, String deviceName, String albumArtUrl) {
        // The flag must be set before updateLayoutParams so that the banner gets fixedHeight.
        // Removing the click listener stops taps from expanding the banner.
        deviceInfoVisible = true;
        playPauseButton.setVisibility(INVISIBLE);

        titleView.setText(castingToString);
        deviceNameView.setText(getResources().getString(R.string.cast_to_device, deviceName));

        loadArtwork(albumArtUrl);

        updateLayoutParams();
        setProgressVisibility(GONE);
        setOnClickListener(null);
        setVisibility(VISIBLE);

        // If media info with a title and device arrives within the 20000 ms, the flag is cleared
        // and this task leaves the view alone.
        handler.postDelayed(hideViewTask, 20000);
    }

    @Override
    public final void onMediaInfoChanged(int state, String title, String device, String art, long duration) {
        Logger.debug(CastControllerView.class,
                "title: " + title + ", device: " + device + ", duration: " + duration);

        // An empty title or device means there is nothing to show, so the view is hidden and its
        // artwork cleared. A banner that is showing is left alone until its hide task runs or a
        // disconnect arrives.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(device)) {
            if (!deviceInfoVisible) {
                setVisibility(GONE);
                loadArtwork(null);
            }
            return;
        }

        // Real media info replaces the banner. The flag is cleared before updateLayoutParams so
        // the height comes from the live and expanded flags again.
        deviceInfoVisible = false;

        titleView.setText(title);
        deviceNameView.setText(getResources().getString(R.string.cast_to_device, device));

        loadArtwork(art);

        // A duration of Long.MAX_VALUE marks a live stream, the same marker loadMedia uses. Live
        // media shows the live icon with no click action, cannot be expanded by tapping, hides its
        // progress and uses fixedHeight.
        live = (duration == Long.MAX_VALUE);
        if (live) {
            playPauseButton.setImageResource(R.drawable.ic_live);
            playPauseButton.setContentDescription(
                    getResources().getString(R.string.video_ctrl_live));
            playPauseButton.setOnClickListener(null);

            setOnClickListener(null);
            setProgressVisibility(GONE);
        } else {
            // Applies the stored play state again. This restores the play or pause icon that an
            // earlier live item may have replaced, because onPlayStateChanged skips icon changes
            // while live is true.
            onPlayStateChanged(playing);
            playPauseButton.setOnClickListener(this);

            setOnClickListener(this);

            // The duration is narrowed to int, so both bars take their maximum in the same units
            // as the positions given to onProgressUpdated and to seek.
            progressBar.setMax((int)duration);
            seekBar.setMax((int)duration);
            durationView.setText(Utils.formatDuration(duration));
            setProgressVisibility(VISIBLE);
        }
        playPauseButton.setVisibility(VISIBLE);

        updateLayoutParams();
        setVisibility(VISIBLE);
    }

    @Override
    public final void onDisconnected() {
        if (deviceInfoVisible) {
            deviceInfoVisible = false;
            setVisibility(GONE);
        }
    }

    /**
     * Shows the art view and hands the url to DownloadedImageView, with loadingImage passed along
     * for the download. onMediaInfoChanged passes null when it clears the view.
     */
    private void loadArtwork(String url) {
        albumArt.setVisibility(VISIBLE);
        albumArt.download(url, 0, loadingImage);
    }

    /**
     * VISIBLE shows exactly one of the two progress views, chosen by expanded. Any other value is
     * applied to both.
     */
    private void setProgressVisibility(int visibility) {
        if (visibility == VISIBLE) {
            if (expanded) {
                progressBar.setVisibility(GONE);
                spinnerView.setVisibility(VISIBLE);
            }
            else {
                progressBar.setVisibility(VISIBLE);
                spinnerView.setVisibility(GONE);
            }
        }
        else {
            progressBar.setVisibility(visibility);
            spinnerView.setVisibility(visibility);
        }
    }

    @Override
    public final void onPlayStateChanged(boolean playing) {
        // The state is stored even for live media, so that a later non-live item can show the
        // right icon from onMediaInfoChanged.
        this.playing = playing;
        if (live) return;

        if (playing) {
            playPauseButton.setImageResource(R.drawable.cast_ctrl_pause);
            playPauseButton.setContentDescription(
                    getResources().getString(R.string.video_button_pause_description));
        }
        else {
            playPauseButton.setImageResource(R.drawable.cast_ctrl_play);
            playPauseButton.setContentDescription(
                    getResources().getString(R.string.video_button_play_description));
        }
    }

    @Override
    public final void onProgressUpdated(final long position) {
        // Live streams have no position to show.
        if (live) return;

        progressBar.setProgress((int)position);
        seekBar.setProgress((int)position);
        // The position text is set through the handler, so it is applied on the thread that
        // inflated the view rather than on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                positionView.setText(Utils.formatDuration(position));
            }
        });
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user send seeks. The setProgress calls in onProgressUpdated report
        // fromUser as false, so progress updates are not echoed back as seeks. Every change during
        // a drag sends its own seek request, and the position text updates at once.
        if (fromUser) {
            CastManager castManager = CastManager.getInstance();
            final long position = progress;

            if (castManager.remotePlayer != null) {
                RemoteMediaPlayer player = castManager.remotePlayer;
                GoogleApiClient apiClient = castManager.apiClient;
                if (apiClient != null) {
                    try {
                        player.seek(apiClient, position, 0).setResultCallback(RemoteMediaPlayer.Request.SEEK);
                    } catch (Exception e) {
                        player.logError(RemoteMediaPlayer.Request.SEEK.label, null, e);
                    }
                }
            }
            positionView.setText(Utils.formatDuration(position));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Holding the seek bar stops the automatic collapse, and letting go restarts the 10000 ms
        // countdown.
        handler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.postDelayed(hideControlsTask, 10000);
    }
}
