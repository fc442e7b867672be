/*
 * Shows and hides a player's overlay views according to one current OverlayState and a play/replay
 * button choice; any of those views may be null and is then skipped. State changes go through
 * applyOverlayState, which updates every view and then tells the OverlayListener. The other
 * methods are shortcuts that choose a state from current conditions. COUNTDOWN holds until NONE is
 * requested. The end card, countdown and error views get their content through their own methods.
 */
package com.sellalia.common.media;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.Date;

import com.sellalia.common.view.ContentStartCountdownView;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

public final class MediaOverlays {

    public final View overlayRoot;
    public final DownloadedImageView thumbnailView;
    public final ViewGroup endCardContainer;
    public final ContentStartCountdownView countdownView;
    public final TextView errorText;
    private final View controlsBar;
    private final View playButton;
    private final View replayButton;
    private final View resumeButton;
    private final View embedDisabledView;
    private final View youTubeErrorView;
    private final TextView progressText;
    private final AnimationImageView loadingSpinner;
    private final OverlayListener stateListener;
    /**
     * When set, the thumbnail stays visible in every state.
     */
    private final boolean keepThumbnail;

    /**
     * Written only by applyOverlayState, and only when that call does not return early.
     */
    public OverlayState overlayState = OverlayState.NONE;
    /**
     * Hides the controls bar except in YOU_TUBE_ERROR, and blocks the automatic READY with replay
     * in updateEndCard.
     */
    public boolean suppressed;
    /**
     * True until setEndCardView receives a card; a null card sets it back to true.
     */
    public boolean noEndCard = true;

    public MediaOverlays(@NonNull final Views views) {
        overlayRoot         = views.overlayRoot;
        controlsBar         = views.controlsBar;
        thumbnailView       = views.thumbnailView;
        endCardContainer    = views.endCardContainer;
        countdownView       = views.countdownView;
        playButton          = views.playButton;
        replayButton        = views.replayButton;
        errorText           = views.errorText;
        loadingSpinner      = views.loadingSpinner;
        progressText        = views.progressText;
        stateListener       = views.stateListener;
        keepThumbnail       = views.keepThumbnail;
        resumeButton        = views.resumeButton;
        embedDisabledView   = views.embedDisabledView;
        youTubeErrorView    = views.youTubeErrorView;
    }

    public final void setOverlayState(final OverlayState state) {
        // Passing NONE for the buttons hides both play and replay.
        applyOverlayState(state, PlayButtonState.NONE);
    }

    /**
     * updates overlay UI according to given state
     * @param state state ot overlays to transition to
     * @param playReplayButtonState info on which play/replay button to show (or none of both)
     */
    public final void applyOverlayState(final OverlayState state, final PlayButtonState playReplayButtonState) {
        // keep countdown state active until the overlays are reset to NONE
        if ((overlayState == OverlayState.COUNTDOWN || overlayState == state)
          && state != OverlayState.NONE)
            return;

        // Reaching here with the current state is only possible for NONE, so a repeated NONE
        // applies every view again and notifies the listener again.
        overlayState = state;

        if (thumbnailView != null) {
            // keepThumbnail overrides the state; otherwise the thumbnail shows only behind READY,
            // END_CARD and COUNTDOWN.
            final boolean showThumbnail = this.keepThumbnail || state == OverlayState.READY
                    || state == OverlayState.END_CARD || state == OverlayState.COUNTDOWN;
            thumbnailView.setVisibility(showThumbnail ? View.VISIBLE : View.GONE);
        }

        if (loadingSpinner != null)
            loadingSpinner.showAnimation(state == OverlayState.LOADING);

        if (progressText != null)
            progressText.setVisibility(state == OverlayState.LOADING ? View.VISIBLE : View.GONE);

        if (endCardContainer != null)
            endCardContainer.setVisibility(state == OverlayState.END_CARD ? View.VISIBLE : View.GONE);

        if (countdownView != null)
            countdownView.setVisibility(state == OverlayState.COUNTDOWN ? View.VISIBLE : View.GONE);

        if (errorText != null)
            errorText.setVisibility(state == OverlayState.ERROR ? View.VISIBLE : View.GONE);

        // Reads the field just assigned, that is, the new state.
        if (controlsBar != null)
           controlsBar.setVisibility((suppressed && overlayState != OverlayState.YOU_TUBE_ERROR) ? View.GONE : View.VISIBLE);

        if (resumeButton != null)
            resumeButton.setVisibility(state == OverlayState.RESUME_MEDIA ? View.VISIBLE : View.GONE);

        if (embedDisabledView != null) {
            embedDisabledView.setVisibility(state == OverlayState.EMBED_DISABLED ? View.VISIBLE : View.GONE);
        }

        if (youTubeErrorView != null) {
            youTubeErrorView.setVisibility(state == OverlayState.YOU_TUBE_ERROR ? View.VISIBLE : View.GONE);
        }

        // A null button choice leaves both buttons as they are.
        if (playReplayButtonState != null)
            setPlayButtonState(playReplayButtonState);

        if (stateListener != null)
            stateListener.onOverlayStateChanged();
    }

    /**
     * Varargs membership test; calling it with no arguments returns false.
     */
    public final boolean isInState(@NonNull final OverlayState... states) {
        boolean foundInStateList = false;
        for (final OverlayState state : states) {
            if (overlayState == state) {
                foundInStateList = true;
                break;
            }
        }
        return foundInStateList;
    }

    public final void setPlayButtonState(PlayButtonState state) {
        // Buttons never show over a countdown, whatever is requested.
        if (overlayState == OverlayState.COUNTDOWN)
            state = PlayButtonState.NONE;
        if (playButton != null)
            playButton.setVisibility(state == PlayButtonState.PLAY ? View.VISIBLE : View.GONE);
        if (replayButton != null)
            replayButton.setVisibility(state == PlayButtonState.REPLAY ? View.VISIBLE : View.GONE);
    }

    public final void reset() {
        // The root is hidden first; init shows it again right afterwards.
        if (overlayRoot != null)
            overlayRoot.setVisibility(View.GONE);
        setOverlayState(OverlayState.NONE);
    }

    public final void setLoading(final boolean loading) {
        // Loading toggles are ignored in READY, COUNTDOWN and RESUME_MEDIA so they do not cover
        // those screens. Turning loading off from any other state, ERROR included, resets to NONE.
        if (overlayState != OverlayState.READY && overlayState != OverlayState.COUNTDOWN
                && overlayState != OverlayState.RESUME_MEDIA) {
            setOverlayState(loading ? OverlayState.LOADING : OverlayState.NONE);
        }
    }

    public final void updateEndCard() {
        // A container with children shows END_CARD. Otherwise READY with the replay button shows,
        // but only when no end card was set and the overlays are not suppressed.
        if (endCardContainer != null && endCardContainer.getChildCount() > 0)
            setOverlayState(OverlayState.END_CARD);
        else if (noEndCard && !suppressed)
            applyOverlayState(OverlayState.READY, PlayButtonState.REPLAY);
    }

    public final void showThumbnail() {
        if (overlayRoot != null)
            overlayRoot.setVisibility(View.VISIBLE);
    }

    public final void downloadThumbnail(final String url) {
        if (thumbnailView != null)
            thumbnailView.download(url);
    }

    public final void setProgress(final int progress) {
        if (progressText != null) {
            // Only positive values are shown, 42 becoming 42%; zero or a negative value clears the
            // text.
            if (progress > 0)
                progressText.setText(progress + "%");
            else progressText.setText("");
        }
    }

    public final void setEndCardView(final View card) {
        if (endCardContainer != null) {
            // Any previous card is removed first.
            endCardContainer.removeAllViews();
            if (card != null) {
                ViewParent parent = card.getParent();
                // addView throws for a view that already has a parent, so the card is detached
                // first; its parent must be a ViewGroup for the cast.
                if (parent != null)
                    ((ViewGroup) parent).removeView(card);
                endCardContainer.addView(card);
                noEndCard = false;
            } else {
                endCardContainer.setVisibility(View.GONE);
                noEndCard = true;
            }
        }
    }

    /**
     * Starts over for new media: no end card or countdown, thumbnail frame shown. Scheduled media
     * keeps its countdown view for startCountdown.
     */
    public final void init(final boolean scheduled) {
        // A running countdown (started only in the COUNTDOWN state) stops for unscheduled media.
        if (!scheduled && countdownView != null && overlayState == OverlayState.COUNTDOWN)
            countdownView.pause();
        // reset followed by showThumbnail leaves the root visible in state NONE.
        reset();
        showThumbnail();
    }

    public final void startCountdown(final Date date, final ContentStartCountdownView.CountdownFinishedListener listener) {
        // The state is applied before the countdown starts, which also hides the play buttons. If
        // the overlays are already in COUNTDOWN, the apply returns early but the countdown view
        // still receives the new date and listener.
        applyOverlayState(OverlayState.COUNTDOWN, PlayButtonState.NONE);
        if (countdownView != null)
            countdownView.startCountdown(date, listener);
    }

    /** A paused page also pauses the countdown. */
    public final void applyPauseState(final boolean paused) {
        if (countdownView != null) {
            // Resuming is limited to COUNTDOWN, so unpausing never restarts a countdown that the
            // current state does not show.
            if (paused) countdownView.pause();
            else if (overlayState == OverlayState.COUNTDOWN) countdownView.resume();
        }
    }

    public final void setThumbnail(final String url) {
        downloadThumbnail(url);
        showThumbnail();
    }

    public final void showError(final String message) {
        // The text is set even when the state change is refused, as during a countdown, where the
        // error view then stays hidden.
        if (errorText != null)
            errorText.setText(message);
        applyOverlayState(OverlayState.ERROR, PlayButtonState.NONE);
    }

    public final boolean isEndCardVisible() {
        // Reads the view's actual visibility rather than overlayState, so it also reflects hides
        // done by clearEndCard and setEndCardView.
        return endCardContainer != null && endCardContainer.getVisibility() == View.VISIBLE;
    }

    public final void clearEndCard() {
        // Leaving END_CARD goes through NONE, which updates every overlay view; in any other state
        // only the container is hidden.
        if (overlayState == OverlayState.END_CARD)
            setOverlayState(OverlayState.NONE);
        else if (endCardContainer != null)
            endCardContainer.setVisibility(View.GONE);
    }

    /** The embedded page has loaded: its own UI takes over from the loading overlay. */
    public final void onEmbedLoaded() {
        if (overlayState == OverlayState.LOADING)
            setOverlayState(OverlayState.NONE);
    }

    public final boolean isReplayButtonVisible() {
        return replayButton != null && replayButton.getVisibility() == View.VISIBLE;
    }

    // --------------------------------------------------------------------------------------------
    // types
    // --------------------------------------------------------------------------------------------

    public interface OverlayListener {

        void onOverlayStateChanged();

    }

    public enum OverlayState {
        NONE,
        READY,
        LOADING,
        END_CARD,
        COUNTDOWN,
        ERROR,
        RESUME_MEDIA,
        EMBED_DISABLED,
        YOU_TUBE_ERROR;
    }

    public enum PlayButtonState {
        NONE,
        PLAY,
        REPLAY;
    }

    /**
     * Bundle of optional views handed to the constructor; any field may stay null. keepThumbnail
     * has package access, so only code in this package can set it.
     */
    public static final class Views {

        public View overlayRoot;
        public DownloadedImageView thumbnailView;
        public ViewGroup endCardContainer;
        public ContentStartCountdownView countdownView;
        public TextView errorText;
        public View controlsBar;
        public View resumeButton;
        public View playButton;
        public View replayButton;
        public View embedDisabledView;
        public View youTubeErrorView;
        public TextView progressText;
        public AnimationImageView loadingSpinner;
        public OverlayListener stateListener;
        boolean keepThumbnail;
    }

}
