/*
 * RecyclerView that limits vertical fling speed to a dimension resource and waits to take over
 * touch moves until the finger has moved vertically more than twice the system touch slop, so
 * small moves stay with child views. Nested scrolling is off and the size is fixed.
 */
package com.sellalia.common.catalog.verticalgallery;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.util.Utils;

public class VerticalGalleryRecyclerView extends RecyclerView {
    /**
     * Read once, when the class loads, from app resources in pixels.
     */
    private static final int flingMaxVelocity = (int) BaseApplication.getAppResources().getDimension(R.dimen.gallery_fling_velocity_max);
    private float lastTouchY;
    private float touchSlopSquared;

    public VerticalGalleryRecyclerView(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public VerticalGalleryRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public VerticalGalleryRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        ViewConfiguration conf = ViewConfiguration.get(context);
        // Twice the scaled slop, squared so the move check needs no square root: a slop of 8 gives
        // 16, then 256.
        int delta = conf.getScaledTouchSlop() * 2;
        this.touchSlopSquared = (delta * delta);

        setNestedScrollingEnabled(false);
        setHasFixedSize(true);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed because the scaled slop comes from the configuration that just changed.
        initialize(getContext());
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The vertical velocity goes through Utils.minAboveFloor with bounds of plus and minus the
        // maximum before the base fling.
        return super.fling(velocityX, Utils.minAboveFloor(velocityY, -flingMaxVelocity, flingMaxVelocity));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A negative value marks the slop as already exceeded in this gesture, so the base
                // class decides.
                if (lastTouchY < 0) {
                    break;
                }

                float delta = e.getY() - lastTouchY;

                // Within the slop the list does not intercept; once exceeded it marks the gesture
                // and lets the base class decide.
                if (delta * delta < touchSlopSquared) {
                    return false; // still within the touch slop, don't intercept
                } else {
                    lastTouchY = -1;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Records where the gesture started.
                lastTouchY = e.getY();
                break;
        }

        return super.onInterceptTouchEvent(e);
    }

}
