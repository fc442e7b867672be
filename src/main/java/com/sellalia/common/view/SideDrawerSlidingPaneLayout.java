package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sellalia.common.R;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.Utils;

/**
 * A tweaked descendant of {@link android.support.v4.widget.SlidingPaneLayout} with touch interception tuned
 * separately for tablet and phone layouts.
 *
 */
public class SideDrawerSlidingPaneLayout extends SlidingPaneLayout {
    /**
     * getDimension returns pixels, so the threshold compares directly with MotionEvent x values.
     */
    private final float DRAWER_DRAG_THRESHOLD;
    private final int TOUCH_SLOP;
    private final boolean tabletLayout;
    private View primaryPane;
    private float downX;
    private float downY;
    private boolean ignoreGesture;
    private boolean touchDownOverPrimaryPane;
    private boolean fullscreenTouch;

    public SideDrawerSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DRAWER_DRAG_THRESHOLD = context.getResources().getDimension(R.dimen.drawer_drag_threshold);
        TOUCH_SLOP = ViewConfiguration.get(context).getScaledTouchSlop();
        tabletLayout = Utils.isTabletDisplay();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Exactly two children are expected and the second is the sliding primary pane. Otherwise
        // primaryPane stays null and no touch-down ever counts as over the pane.
        if (getChildCount() == 2) {
            primaryPane = getChildAt(1);
        } else {
            Logger.error(getClass(), "Invalid view count: " + getChildCount());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The tablet or phone choice is fixed at construction, since Utils.isTabletDisplay is read
        // only once.
        return tabletLayout ? onInterceptTouchEventTablet(ev) : onInterceptTouchEventPhone(ev);
    }

    private boolean onInterceptTouchEventPhone(MotionEvent ev) {
        boolean ret = true;
        // getAction is not masked, so multi-touch pointer down and up events match no case and go
        // straight to super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //Register the first touch-down point for the incoming gesture, checking if it occured on the pane or not.
                downX = ev.getX();
                downY = ev.getY();
                // Only touches to the right of the pane's current left edge count as over the
                // pane.
                touchDownOverPrimaryPane = primaryPane != null && downX > primaryPane.getLeft();
                ignoreGesture = false;
                break;
            case MotionEvent.ACTION_UP:
                //Tidy up at the end of a gesture
                ignoreGesture = false;
                break;
            // A move that returns early here never reaches super, so the layout sees none of that
            // drag.
            case MotionEvent.ACTION_MOVE:
                //If the overlay is open, the whole screen is interactive. If not, only the edge area.
                if (isOpen()) {
                    //Let all interaction go through if the touch-down was over the primary pane,
                    // and a potential drawer closing gesture hasn't been ruled out yet.
                    if (!ignoreGesture && touchDownOverPrimaryPane) {
                        //Disregard any potential drawer closing gestures when
                        //	the user moves up/down too far perpendicular to the drawer.
                        float dy = Math.abs(ev.getY() - downY);
                        // Vertical slop is tested before horizontal, so a diagonal move past both
                        // is ignored. ignoreGesture then stays set until ACTION_UP.
                        if (dy > TOUCH_SLOP) {
                            ignoreGesture = true;
                        } else if (Math.abs(ev.getX() - downX) > TOUCH_SLOP) {
                            //If the user has pulled far enough, and sufficiently leveled, intercept the gesture.
                            return true;
                        }
                    }
                } else if (downX > DRAWER_DRAG_THRESHOLD) {
                    //The drawer is closed and user tries to interact outside the drag zone. Disregard it.
                    return false;
                }
                break;
        }
        //Let the system handle everything else
        ret = super.onInterceptTouchEvent(ev);
        return ret;
    }

    private boolean onInterceptTouchEventTablet(MotionEvent ev) {
        boolean ret = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //Register the first touch-down point for the incoming gesture, checking if it occured on the pane or not.
                downX = ev.getX();
                downY = ev.getY();
                touchDownOverPrimaryPane = primaryPane != null && downX > primaryPane.getLeft();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                //User is still on the pane after having touched down on it
                if (touchDownOverPrimaryPane) {
                    //Case 1; User hasn't moved. Don't intercept this event
                    if (x == downX && ev.getY() == downY) {
                        return false;
                    }
                    //Case 2; The layout is currently in open state, intercept the event
                    //Case 3; A full screen pull towards the right is occuring, intercept the event
                    else if (isOpen() || (fullscreenTouch && x > downX)) {
                        // A rightward move from over the pane, e.g. from downX 300 to x 301, is
                        // enough to intercept when fullscreenTouch is set.
                        return true;
                    }
                    // Any other move from over the pane is withheld from super, so the layout
                    // neither drags nor intercepts it.
                    return false;
                }
                break;
        }
        //Let the system handle everything else
        ret = super.onInterceptTouchEvent(ev);
        return ret;
    }

    /**
     * Only the tablet path reads this flag.
     */
    public void setFullscreenTouchMode(boolean fullscreen) {
        this.fullscreenTouch = fullscreen;
    }
}
