/*
 * Tracks the drawers of a content screen, one DrawerEntry per drawer type, each pairing a
 * ToggleButton with an animated container. Opening and closing run through toggleEntry, which
 * plays the show or hide animation; onAnimationStart and onAnimationEnd then make the container
 * visible or invisible and tell the fragment whether the drawer is open. Opening while another
 * drawer is checked unchecks that drawer and marks the new one pendingOpen, and onAnimationEnd
 * opens it once a hide animation finishes. After refresh drops the map, every lookup returns null
 * and bindItem stores nothing.
 */
package com.sellalia.common.catalog.activity;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * manages drawer toggle behavior
 */
@SuppressWarnings("Convert2Diamond")
public final class DrawerToggleWorker extends ContentFragmentWorker {

    /**
     * Keyed by drawer type, so binding a second entry of the same type replaces the first one.
     */
    private Map<Enum, DrawerEntry> entries = new HashMap<Enum, DrawerEntry>(2);

    @Override
    @Nullable
    public final Object getDrawerItem(Enum type) {
        return findEntry(type);
    }

    @Override
    public final void bindItem(Object item) {
        final DrawerEntry entry = (DrawerEntry) item;
        // Once refresh() has nulled the map, entries passed here are ignored.
        if (entries != null) entries.put(entry.type, entry);
    }

    /**
     * Returns the first entry whose toggle is checked, in the map's iteration order, or null when
     * none is checked or the map is empty.
     */
    @Nullable
    public final DrawerEntry findCheckedEntry() {
        DrawerEntry checkedEntry = null;
        if (!ContentHelper.isEmptyMap(entries)) {
            checkedEntry = null;
            for (DrawerEntry next : entries.values()) {
                if (canHandleGesture(next)) {
                    checkedEntry = next;
                    break;
                }
            }
        }
        return checkedEntry;
    }

    @Override
    public final boolean canHandleGesture(DrawerEntry drawer) {
        // A drawer counts as open when its toggle is checked; a null entry never does.
        return (drawer != null && drawer.toggle.isChecked());
    }

    @Override
    public final boolean onBackPressed(Enum type) {
        // True only when an entry of this type exists and its toggle is checked.
        return canHandleGesture(findEntry(type));
    }

    @Override
    public final boolean canScroll() {
        // Unchecks every checked toggle and returns true when at least one was checked, false when
        // none was or the map is empty.
        boolean changed = false;
        if (!ContentHelper.isEmptyMap(entries)) {
            for (DrawerEntry entry : entries.values()) {
                if (entry.toggle.isChecked()) {
                    entry.toggle.setChecked(changed = false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public final void refresh() {
        // The map is never recreated in this class, so after this every lookup returns null.
        if (entries != null) {
            entries.clear();
            this.entries = null;
        }
    }

    @Nullable
    private Collection<DrawerEntry> entryValues() {
        return entries != null ? entries.values() : null;
    }

    @Nullable
    public final DrawerEntry findEntry(Enum type) {
        return entries != null ? entries.get(type) : null;
    }

    @Override
    @Nullable
    public final TextView getTitleView() {
        // Only the COMMENTS entry's title view is used.
        DrawerEntry drawer = findEntry(ContentFragmentWorker.DrawerType.COMMENTS);
        return drawer != null ? drawer.titleView : null;
    }

    @Override
    @Nullable
    public final View getDrawerView(ContentFragmentWorker.DrawerType type) {
        final DrawerEntry entry = findEntry(type);
        // The toggle button, not the container, is returned as the drawer's view.
        return (entry != null ? entry.toggle : null);
    }

    @Override
    @Nullable
    public final ViewGroup getContainer() {
        ViewGroup existingView = null;
        if (!ContentHelper.isEmptyMap(entries)) {
            // Types are checked in DrawerType declaration order, so when several entries have a
            // content container the earliest declared type wins.
            for (ContentFragmentWorker.DrawerType drawerCheck : ContentFragmentWorker.DrawerType.values()) {
                final DrawerEntry entry = findEntry(drawerCheck);
                if (entry != null && entry.contentContainer != null) {
                    existingView = entry.contentContainer;
                    break;
                }
            }
        }
        return existingView;
    }

    @Override
    public final void showMessage(String title, String menuText, boolean checked) {
        DrawerEntry entry = findEntry(ContentFragmentWorker.DrawerType.COMMENTS);
        if (entry != null) {
            ToggleButton toggle = entry.toggle;
            // Giving the on, off and current text the same value keeps the label unchanged when
            // the toggle flips between checked and unchecked.
            toggle.setTextOn(menuText);
            toggle.setTextOff(menuText);
            toggle.setText(menuText);
            toggle.postInvalidate();
            // The title is replaced only while the drawer is unchecked.
            if (!checked) entry.titleView.setText(title);
        }
    }

    @Override
    public final void addLayoutListener(View.OnLayoutChangeListener listener) {
        if (listener != null && entries != null) {
            // Every bound entry's container gets the same listener; removeLayoutListener walks the
            // same key set, so a listener added here is removed from each container there.
            for (Enum type : entries.keySet()) {
                entries.get(type).container.addOnLayoutChangeListener(listener);
            }
        }
    }

    @Override
    public final void removeLayoutListener(View.OnLayoutChangeListener listener) {
        if (listener != null && entries != null) {
            for (Enum type : entries.keySet()) {
                entries.get(type).container.removeOnLayoutChangeListener(listener);
            }
        }
    }

    @Override
    public final void onConfigChanged(Configuration newConfig, String channelName) {
        // do nothing
    }

    @Override
    public final void onDrawerChanged(Enum type, boolean enabled, int comments) {
        final DrawerEntry drawer = findEntry(type);
        if (drawer != null) {
            ToggleButton toggle = drawer.toggle;
            toggle.setEnabled(enabled);
            // An enabled COMMENTS drawer forwards the new comment count to the fragment; other
            // types only change their enabled state.
            if (enabled) {
                if (drawer.type == ContentFragmentWorker.DrawerType.COMMENTS) fragment.onTotalCountChanged(comments);
            } else if (toggle.isChecked()) {
                toggle.setChecked(false);
                fragment.onCheckedChanged(toggle, false);
            }
        }
    }

    @Override
    public final void hideDrawer(View buttonView, boolean animate, Runnable callback) {
        super.hideDrawer(buttonView, animate, callback);
        // Finds the entry whose toggle is the given button view and passes the animate flag on to
        // toggleEntry; a view matching no toggle leaves all drawers as they are.
        Collection<DrawerEntry> drawers = entryValues();
        if (!ContentHelper.isEmptyCollection(drawers)) {
            for (DrawerEntry drawer : drawers) {
                if (drawer.toggle == buttonView) {
                    toggleEntry(animate, drawer, false);
                    break;
                }
            }
        }
    }

    /**
     * opens or closes the drawer of the given entry. when opening while another drawer is open, that drawer is
     * closed first and the opening is deferred until its hide animation ends
     */
    private void toggleEntry(boolean animate, @NonNull DrawerEntry toggleEntry, boolean skipTracking) {
        // The animate flag selects the branch: true runs the opening path, false runs the hiding
        // path and clears any pending open.
        if (animate) {
            // skipTracking is true when onAnimationEnd resumes a deferred open, so that open is
            // not tracked a second time.
            if (!skipTracking) Tracker.trackAction(toggleEntry.trackingAction, toggleEntry.trackingLabel);
            final Collection<DrawerEntry> drawers = entryValues();
            for (DrawerEntry drawer : drawers) { // check if there is another open drawer
                if (drawer != toggleEntry && canHandleGesture(drawer)) {
                    toggleEntry.pendingOpen = true; // wait until the other drawer is closed before opening this one
                    // Only the first other checked drawer is unchecked here; this drawer's open
                    // resumes in onAnimationEnd when a hide animation finishes.
                    drawer.toggle.setChecked(false);
                    break;
                }
            }

            // Example: opening one drawer while another is checked sets pendingOpen, so this block
            // is skipped and nothing is shown yet.
            if (!toggleEntry.pendingOpen) {
                fragment.setDrawerOpen(toggleEntry.type, true);
                // A hide animation still set on this entry is stopped and reset before the show
                // animation starts, so both are not applied to the container at once.
                toggleEntry.hideAnimation.cancel();
                toggleEntry.hideAnimation.reset();
                toggleEntry.container.startAnimation(toggleEntry.showAnimation);
                // A visible indicator is passed to the fragment's click handler as the drawer
                // opens.
                if (toggleEntry.indicator.getVisibility() == View.VISIBLE) fragment.onClick(toggleEntry.indicator);
            }

        } else {
            toggleEntry.pendingOpen = false;
            // Likewise, any show animation is stopped and reset before the hide animation starts.
            toggleEntry.showAnimation.cancel();
            toggleEntry.showAnimation.reset();
            toggleEntry.container.startAnimation(toggleEntry.hideAnimation);
        }
    }

    @Override
    public final void onAnimationStart(Animation animation, View currentPage) {
        final Collection<DrawerEntry> drawers = entryValues();
        // A null currentPage skips the visibility change entirely.
        if (currentPage != null && !ContentHelper.isEmptyCollection(drawers)) {
            for (DrawerEntry drawer : drawers) {
                if (drawer.showAnimation == animation) {
                    // The container becomes visible as the show animation begins, so it is on
                    // screen while the animation plays.
                    drawer.container.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public final void onAnimationEnd(Animation animation, View currentPage) {
        final Collection<DrawerEntry> drawers = entryValues();
        if (currentPage != null && !ContentHelper.isEmptyCollection(drawers)) {
            for (DrawerEntry drawer : drawers) {
                if (drawer.hideAnimation == animation) {
                    drawer.container.setVisibility(View.INVISIBLE);
                    fragment.setDrawerOpen(drawer.type, false);

                    // open a drawer that was waiting for another drawer to close
                    for (DrawerEntry next : drawers) {
                        if (next.pendingOpen) {
                            // The flag must be cleared before the call, otherwise toggleEntry
                            // would still see pendingOpen set and skip its opening block again.
                            next.pendingOpen = false;
                            // Only the first pending entry is opened; in this call no other drawer
                            // is checked any more, so it opens at once.
                            toggleEntry(true, next, true);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Holds the views, animations and tracking strings of one drawer; pendingOpen is its only
     * mutable field.
     */
    public final static class DrawerEntry {
        public final Animation showAnimation;
        public final Animation hideAnimation;
        public final DrawerType type;
        public final ToggleButton toggle;
        public final ViewGroup container;
        public final View indicator;
        public final ViewGroup headerContainer;
        public final ViewGroup contentContainer;
        /**
         * Set when opening waits for another drawer to close; cleared when that wait ends or this
         * drawer is hidden.
         */
        public boolean pendingOpen;
        public final AnimationImageView iconView;
        public final String trackingAction;
        public final String trackingLabel;
        public final TextView titleView;

        public DrawerEntry(DrawerType type, ToggleButton toggle, ViewGroup container, Animation showAnimation, Animation hideAnimation,
                           View indicator, AnimationImageView iconView, String trackingAction, String trackingLabel, TextView titleView,
                           ViewGroup header, ViewGroup contentContainer) {
            this.type = type;
            this.toggle = toggle;
            this.container = container;
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
            this.indicator = indicator;
            this.iconView = iconView;
            this.trackingAction = trackingAction;
            this.trackingLabel = trackingLabel;
            this.titleView = titleView;
            this.headerContainer = header;
            this.contentContainer = contentContainer;
        }
    }
}
