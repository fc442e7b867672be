package com.sellalia.common.activities.sidedrawer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sellalia.common.R;
import com.sellalia.common.activities.actionbar.ActionBarActivity;
import com.sellalia.common.activities.lifecycle.ActivityContent;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DynamicContentViewWorker;
import com.sellalia.common.view.MainDrawerLayout;
import com.sellalia.common.view.SideDrawerSlidingPaneLayout;

/**
 * Base class for activities with a {@link SlidingPaneLayout} and a {@link MainDrawerLayout}.
 */
public abstract class SideDrawerActivity extends ActionBarActivity implements
        DrawerLayout.DrawerListener, SlidingPaneLayout.PanelSlideListener {

    /**
     * Static and shared by every instance. It is set only while the main drawer closes toward a
     * new fragment, and onDrawerClosed shows it once the close ends.
     */
    protected static Fragment pendingFragment = null;

    public Fragment currentFragment;

    protected final Class<?> logTag;
    public SideDrawerSlidingPaneLayout slidingPane;
    protected MainDrawerLayout mainDrawer;
    protected View rightDrawer;
    protected boolean drawerLockedClosed;
    protected final boolean isTablet;
    protected DynamicContentViewWorker contentViewWorker;
    private int drawerState;
    private View rightDrawerOverlay;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public SideDrawerActivity(boolean actionBarOverlay) {
        super(actionBarOverlay);

        // The runtime class is the log tag, so subclasses log under their own name.
        logTag = getClass();
        drawerState = DrawerLayout.STATE_IDLE;

        // Read once here and fixed for the life of this instance.
        isTablet = Utils.isTabletDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drop any fragment still waiting for the drawer to close
        pendingFragment = null;
    }

    @Override
    public void setupViews() {
        super.setupViews();

        // Set up side drawer panel
        slidingPane = (SideDrawerSlidingPaneLayout) this
                .findViewById(R.id.sliding_pane);
        if (slidingPane != null) {
            slidingPane
                    .setShadowResourceLeft(R.drawable.left_drawer_shadow);
            slidingPane.setPanelSlideListener(this);
            // A fully transparent fade colour, so the content pane is not dimmed while the side
            // pane opens.
            slidingPane.setSliderFadeColor(0x00000000);
        }

        // Main Drawer
        mainDrawer = (MainDrawerLayout) findViewById(R.id.drawer_layout);
        if (mainDrawer != null) {
            mainDrawer.addDrawerListener(this);
            // A transparent scrim; rightDrawerOverlay does the dimming instead.
            mainDrawer.setScrimColor(0x00000000);
        }

        // Set up right drawer
        rightDrawer = findViewById(R.id.right_drawer);
        // May be absent from the layout; setRightOverlayVisible does nothing while this is null.
        rightDrawerOverlay = findViewById(R.id.right_drawer_background_overlay);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            // With the side drawer enabled, home always toggles the pane and the item is consumed
            // here.
            if (isSideDrawerEnabled()) {
                AnalyticsTracker
                        .sendEvent(
                                "Menu",
                                "click",
                                "Side Drawer "
                                        + (isSidePaneOpen() ? "Close" : "Open"));

                // Open and close side drawer
                toggleSidePane();
                handled = true;
            } else {
                // Detect if actionbar is showing home as up
                final boolean showingHomeAsUp = (getSupportActionBar()
                        .getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP;

                // Close side drawer if not showing Up
                if (!showingHomeAsUp) {
                    AnalyticsTracker.sendEvent("Menu", "click",
                            "Side Drawer Close");
                    setSidePaneOpen(false);
                    handled = true;
                }
            }
        }

        // Return event to sender
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets or closes the side drawer
     *
     * @param shown If <code>true</code>, opens the side drawer
     */
    public final void setSidePaneOpen(boolean shown) {
        if (slidingPane != null) {
            if (shown) {
                // The right drawer is closed before the side pane opens, so the two are not open
                // together.
                if (mainDrawer != null && mainDrawer.isDrawerOpen(Gravity.RIGHT)) {
                    mainDrawer.closeDrawer(Gravity.RIGHT);
                }
                slidingPane.openPane();
            } else {
                slidingPane.closePane();
            }
        }
    }

    /**
     * Toggles the side drawer between open/closed
     */
    public final void toggleSidePane() {
        setSidePaneOpen(!isSidePaneOpen());
    }

    /**
     * Tells if the side drawer is opened
     */
    public final boolean isSidePaneOpen() {
        // False without a sliding pane. The toggle then asks to open, which also does nothing
        // without a pane.
        return (slidingPane != null && slidingPane.isOpen());
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) { /* Stub */
    }

    @Override
    public void onPanelOpened(View panel) { /* Stub */
    }

    @Override
    public void onPanelClosed(View panel) { /* Stub */
    }

    /**
     * Needs both the drawer layout and the right drawer view.
     */
    protected final boolean hasRightDrawer() {
        return (mainDrawer != null && rightDrawer != null);
    }

    /**
     * Replace existing fragment or show fragment from drawer
     *
     * @param fragment The fragment to show
     */
    protected final void replaceFragment(Fragment fragment) {
        showFragment(fragment, false, false);
    }

    /**
     * Show fragment from drawer
     *
     * @param fragment   The fragment to show
     * @param addToStack Adds fragment to the back stack instead of replacing
     */
    protected final void showFragment(Fragment fragment,
                                      boolean openMainDrawerIfSmall, boolean addToStack) {
        // Try to show the selection and close main drawer
        final FragmentManager fm = getSupportFragmentManager();

        // If drawer is open, change fragment after close
        if (isMainDrawerOpen() && !addToStack) {
            // While the main drawer is open, the swap waits for the close. The stack is popped now
            // and the fragment parked in pendingFragment. onDrawerClosed then calls back here with
            // openMainDrawerIfSmall true. Reselecting the current fragment does nothing.
            if (currentFragment != fragment) {
                // Pop main drawer if changing to new fragment
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Set pending fragment
                pendingFragment = fragment;

                // Request close
                setMainDrawerOpen(false);
            }
        } else {
            // Open transaction
            final FragmentTransaction transaction = fm.beginTransaction();

            // Setup new fragment
            if (addToStack) {
                // Adding to the back stack keeps the previous fragment for Back. Otherwise the
                // whole stack is popped and the new fragment replaces the root.
                transaction.addToBackStack(null);
            } else {
                // Pop existing fragment if any
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Clear pending fragment
            pendingFragment = null;

            // Replace fragment
            try {
                // commit() throws IllegalStateException once the activity state is saved. Then
                // currentFragment keeps its old value.
                transaction
                        .replace(R.id.fragment_container, fragment)
                        .commit();

                // Fragment changed
                currentFragment = fragment;
            } catch (IllegalStateException e) {
                Logger.error(logTag,
                        "Error while changing fragments", e);
            }

            // Show main drawer if set
            if (openMainDrawerIfSmall) {
                // This runs even when the commit failed.
                setMainDrawerOpen(true);
            }
        }
    }

    public final boolean isMainDrawerOpen() {
        // The main drawer is the right-gravity drawer of mainDrawer.
        return mainDrawer != null && mainDrawer.isDrawerOpen(Gravity.RIGHT);
    }

    public final void setMainDrawerOpen(boolean open) {
        if (mainDrawer != null) {
            if (open) {
                // Close side drawer
                setSidePaneOpen(false);

                // Reopen drawer
                mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                mainDrawer.openDrawer(Gravity.RIGHT);

                // Shown at once. onDrawerOpened shows it again, which is a no-op because
                // visibility already matches.
                setRightOverlayVisible(true);
            } else {
                // Close drawer
                mainDrawer.closeDrawer(Gravity.RIGHT);

                // Keep the overlay while a pending fragment is shown
                if (pendingFragment == null) {
                    setRightOverlayVisible(false);
                }
            }
        }
    }

    private void setRightOverlayVisible(boolean visible) {
        // The overlay stays hidden while any pushed content view is on screen.
        boolean shouldBeVisible = visible & !hasContentViews();
        // Acts only on a real visibility change, so repeated calls do not restart the fade.
        if (rightDrawerOverlay != null && shouldBeVisible != (rightDrawerOverlay.getVisibility() == View.VISIBLE)) {
            if (shouldBeVisible) {
                rightDrawerOverlay.setVisibility(View.VISIBLE);
                // Both animations are loaded on first use and reused for every later fade.
                if (fadeInAnimation == null) {
                    fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                }
                rightDrawerOverlay.startAnimation(fadeInAnimation);
            } else {
                rightDrawerOverlay.setVisibility(View.GONE);
                if (fadeOutAnimation == null) {
                    fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                }
                rightDrawerOverlay.startAnimation(fadeOutAnimation);
            }
        }
    }

    public void clearBackStack() {
        if (mainDrawer != null) {
            // Locks the drawer closed unless a subclass already keeps it closed.
            // setMainDrawerOpen(true) unlocks it again.
            if (!drawerLockedClosed) {
                mainDrawer
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            // The pop is deferred through Utils.post. An IllegalStateException from it is logged
            // and dropped.
            Utils.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        getSupportFragmentManager().popBackStack(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (IllegalStateException e) {
                        Logger.error(logTag,
                                "IllegalStateException in popBackStack: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // Update
        supportInvalidateOptionsMenu();

        // Show fragment overlay
        setRightOverlayVisible(true);
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        // Show fragment if pending or try to clear back stack
        if (pendingFragment != null) {
            // Passing true reopens the main drawer after the swap. The overlay stayed visible
            // through the close in this case.
            showFragment(pendingFragment, true, false);
        } else {
            // Update stack
            clearBackStack();

            // Update
            supportInvalidateOptionsMenu();

            // Hide overlay
            setRightOverlayVisible(false);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (drawerState != newState) {
            // Only the idle-to-dragging step closes the side pane, so a drag of the main drawer
            // starts with the pane shut. Settling does not close it.
            if (drawerState == DrawerLayout.STATE_IDLE && newState == DrawerLayout.STATE_DRAGGING) {
                // Close side drawer
                setSidePaneOpen(false);
            }

            // Store state
            drawerState = newState;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) { /* Stub */
    }

    public void pushContentView(@NonNull ActivityContent config) {
        // Hide keyboard always
        Utils.hideKeyboard(this, getWindow().getDecorView());

        // Create view worker
        if (contentViewWorker == null) {
            // Created on the first push and kept afterwards. Until then, hasContentViews is false
            // and getTopFragment is null.
            contentViewWorker = new DynamicContentViewWorker(this);
        }

        // Show content
        contentViewWorker.pushContentView(config);

        // Close menu
        setSidePaneOpen(false);
    }

    public final boolean hasContentViews() {
        return (contentViewWorker != null && !contentViewWorker.isEmpty());
    }

    @Nullable
    public final Fragment getTopFragment() {
        return (contentViewWorker != null ? contentViewWorker.getTopFragment() : null);
    }

    public final void clearContentViews() {
        if (contentViewWorker != null) {
            contentViewWorker.clearContentViews();
        }
    }

    @Override
    public final void setScreenLocked(boolean screenLocked) {
        super.setScreenLocked(screenLocked);

        // Content views ignore the action bar inset unless locked
        if (contentViewWorker != null) {
            // Inverted: when the screen is locked, content views respect the action bar inset.
            contentViewWorker.setIgnoreActionBarInset(!screenLocked);
        }
    }
}
