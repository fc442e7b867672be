/*
 * Places a banner ad for a content fragment, choosing between two paths by the isTablet flag. On
 * phones it binds the AdFrame from its own layout once, when the fragment is visible, in portrait
 * and not obscured. On tablets showAdDialog builds a fresh AdFrame inside a bottom-pinned
 * DialogFrame in the activity's content parent, and onResult feeds the ad's height to a
 * placeholder view and to the activity's banner area. Visibility, overlay and fullscreen state all
 * meet in shouldHideAds.
 */
package com.sellalia.common.catalog.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ads.AdCallback;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.view.DialogFrame;
import com.google.android.gms.ads.AdSize;

public abstract class AdFragment extends BaseFragment implements AdCallback, Content.Sourced {
    /**
     * When a tablet fragment is hidden, this records whether an overlay existed, so that becoming
     * visible again rebuilds it.
     */
    private boolean reloadAdOnShow;
    private boolean isOverlayVisible;
    private boolean isOverlayPaused;
    private boolean isAdLoaded;
    /**
     * Non-null only while the tablet overlay from showAdDialog is in place.
     */
    private DialogFrame overlayDialog;
    private View adLayoutSpace;
    protected AdFrame adFrame;

    @Override
    protected void setupTabletContent() {
        if (isAdEnabled()) {
            adLayoutSpace = rootView.findViewById(R.id.ad_layout_space);
        }
    }

    @Override
    protected void setupPhoneContent() {
        if (isAdEnabled()) {
            adFrame = (AdFrame) rootView.findViewById(R.id.ad_layout);
        }
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        // The superclass sets isAttached to the new visibility, so it must run first for
        // shouldHideAds to see the current state.
        super.setVisibleToUser(isVisibleToUser);
        if (isAdEnabled()) {
            if (isVisibleToUser) {
                if (isTablet) {
                    if (reloadAdOnShow) {
                        showAdDialog();
                    }
                } else {
                    refreshAdObscured();
                    updateAdVisibility(ContentHelper.isLandscape());
                }
            } else if (isTablet) {
                reloadAdOnShow = overlayDialog != null;
                hideAdDialog();
            } else {
                refreshAdObscured();
            }
        }
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach clears the activity, since hideAdDialog needs an active
        // activity to reset the banner height.
        hideAdDialog();
        super.onDetach();
        if (adFrame != null) {
            adFrame.onDestroy(null, null);
            adFrame = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation to portrait can trigger the first load, but turning to landscape never
        // unloads an ad already shown.
        updateAdVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    protected void updateAdVisibility(boolean isLandscape) {
        if (!isTablet && adFrame != null && isAttached && !isAdLoaded && !isLandscape && !shouldHideAds()) {
            loadAd();
        }
    }

    private void loadAd() {
        if (isAdEnabled() && adFrame != null) {
            // Set before binding and never cleared, so repeated visibility or rotation events
            // request the phone ad at most once.
            isAdLoaded = true;
            adFrame.setDisplayOnLoad(true);
            adFrame.setDfpExtras(getAdExtras());
            adFrame.bindAdWithOptions(activity, getAdTag(), false, DfpAdWorker.defaultSizes, true, true, null, null);
        }
    }

    protected boolean shouldHideAds() {
        // A paused overlay hides the ad only while no tablet dialog exists, but an overlay that is
        // currently visible hides it in every case.
        return !isAttached || isOverlayVisible || (isOverlayPaused && overlayDialog == null);
    }

    protected void refreshAdObscured() {
        if (adFrame != null) {
            boolean isObscured = shouldHideAds();
            adFrame.setObscured(isObscured);
            // The obscured flag applies on both layouts, but a deferred first load is attempted
            // only on phones in portrait.
            if (!isObscured && !isTablet && !isAdLoaded && !ContentHelper.isLandscape()) {
                loadAd();
            }
        }
    }

    public final void setOverlayPaused(boolean isOverlayPaused) {
        this.isOverlayPaused = isOverlayPaused;
        refreshAdObscured();
    }

    public void setOverlayVisible(boolean isOverlayVisible) {
        this.isOverlayVisible = isOverlayVisible;
        refreshAdObscured();
    }

    protected final void showAdDialog() {
        if (isAdEnabled()) {
            hideAdDialog();
            // Only the activity's top fragment may build the overlay, and only after any previous
            // one has been cleared above.
            if (isActivityActive() && activity.getTopFragment() == this) {
                ViewGroup adContainer = activity.splashWorker.contentParent;
                if (adContainer != null) {
                    adFrame = new AdFrame(activity);
                    adFrame.setDfpExtras(getAdExtras());
                    boolean useTabletSizes = false;
                    MainActivity d = activity;
                    if (ContentHelper.isTabletDisplay() && d != null) {
                        // The large sizes are only used when the first one fits on the screen
                        Point point = ContentHelper.getRealScreenSize(d);
                        // The shorter physical side decides: a 1200 by 1920 screen gives 1200, and
                        // the tablet sizes are used only when their first entry is neither wider
                        // nor taller than that.
                        int screenSize = Math.min(point.x, point.y);
                        if (DfpAdWorker.tabletBannerSizes[0].getWidth() > screenSize || DfpAdWorker.tabletBannerSizes[0].getHeight() > screenSize) {
                            useTabletSizes = false;
                        } else {
                            useTabletSizes = true;
                        }
                    }
                    // Unlike loadAd, this binding hands the frame the fragment itself, through
                    // which onResult receives the loaded ad.
                    adFrame.bindAdWithOptions(activity, getAdTag(), !useTabletSizes, useTabletSizes ? DfpAdWorker.tabletBannerSizes : DfpAdWorker.defaultSizes, true, true, this, null);
                    overlayDialog = new DialogFrame(activity);
                    overlayDialog.setBackgroundColor(Color.BLACK);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.BOTTOM;
                    overlayDialog.setLayoutParams(layoutParams);
                    overlayDialog.addView(adFrame);
                    if (adLayoutSpace != null) {
                        adLayoutSpace.setVisibility(View.VISIBLE);
                    }
                    adContainer.addView(overlayDialog);
                }
            }
        }
    }

    private void hideAdDialog() {
        if (isAdEnabled()) {
            if (isActivityActive()) {
                activity.setBannerHeight(0);
            }
            if (adFrame != null) {
                adFrame.onDestroy(null, null);
                adFrame = null;
            }
            if (adLayoutSpace != null) {
                adLayoutSpace.setVisibility(View.GONE);
            }
            if (overlayDialog != null) {
                // The overlay is removed from its parent and dropped, so the next showAdDialog
                // starts from nothing.
                ViewParent parent = overlayDialog.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(overlayDialog);
                }
                overlayDialog = null;
            }
        }
    }

    public final void trackAdEvent(String adid, String eventType) {
        if (isActivityActive()) {
            ContentHelper.sendTrackingEvent(eventType, adid, activity);
        }
    }

    @NonNull
    protected abstract DfpAdWorker.AdTag getAdTag();

    @Nullable
    abstract Content getAdExtras();

    protected boolean isAdEnabled() {
        // Returning false stops setup, loading, the tablet dialog and onResult from doing any ad
        // work.
        return true;
    }

    @Override
    public final void onResult(boolean isSuccess, Object result) {
        if (adFrame != null && isActivityActive() && isAdEnabled()) {
            AdSize adSize = adFrame.getAdSize();
            if (adSize != null) {
                // AdSize heights are density-independent, so they are scaled to pixels: 90 at
                // density 2.0 gives 180.
                int scaledHeight = (int) (adSize.getHeight() * getResources().getDisplayMetrics().density);
                ContentHelper.setHeight(adLayoutSpace, scaledHeight);
                activity.setBannerHeight(scaledHeight);
            }
        }
    }
}
