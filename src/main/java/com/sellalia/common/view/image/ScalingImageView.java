package com.sellalia.common.view.image;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * This is a view for showing an image that can be moved around and zoomed in and out.
 */
public class ScalingImageView extends DownloadedImageView implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Listener for scaled image changes
     */
    public interface ScalingImageListener {
        /**
         * Indicates the image zoom changed (zoom, by start touch,
         * zoom by two touch and by bounce when over-scrolled)
         * @param view The image view indicating the zoom
         * @param scale The current scaled value. 1.0 for no zoom, 2.0 for x2 zoom (twice the bounds)
         */
        void onImageZoomChanged(ScalingImageView view, float scale);

        /**
         * Indicates whether there are space left at any side of the views' bounds
         * @param view The image view indicating the zoom
         * @param top Whether the image ends near the top
         * @param right Whether the image ends near the right
         * @param bottom Whether the image ends near the bottom
         * @param left Whether the image ends near the left
         */
        void onImageEdgesShownChanged(ScalingImageView view, boolean top, boolean right,
                                      boolean bottom, boolean left);

        /**
         * Notifies when there are two fingers touching
         * @param view The image view indicating the zoom
         * @param twoTouch Whether two fingers are touching the screen
         */
        void onTwoTouchGesture(ScalingImageView view, boolean twoTouch);
    }

    private static final int BOUNCE_DURATION_MILLIS = 800;
    /**
     * The fraction of any out-of-range scale or edge gap removed each time the matrix is set.
     */
    private static final float IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR = 0.75f;
    private static final float MAX_SCALE = 3f;
    private static final int EDGE_NONE = 0;
    /**
     * All four edge bits: 1 | 2 | 4 | 8.
     */
    private static final int EDGE_ALL = 15;
    private static final int EDGE_TOP = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTTOM = 4;
    private static final int EDGE_LEFT = 8;

    private final Matrix actionStartMatrix = new Matrix();
    private final Matrix actionMatrix = new Matrix();

    private ScalingImageListener listener;

    /**
     * -1 marks "no gesture in progress" for the centres and distance.
     */
    private float startCenterX = -1f;
    private float startCenterY = -1f;
    private float startCenterDist = -1f;
    private float currentCenterX = -1f;
    private float currentCenterY = -1f;
    private float currentScale = 1f;

    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    private float minScale;
    private float maxScale;

    private ValueAnimator animation;
    private float bounceScale;
    private float bounceScaleCenterX;
    private float bounceScaleCenterY;
    private float bounceTranslateX;
    private float bounceTranslateY;
    /**
     * Flags representing which edges of the image are shown
     */
    private int edgesShownFlags = EDGE_ALL;
    private boolean twoTouchInProgress;
    private boolean oneTouchDragEnabled = true;

    public ScalingImageView(Context context) {
        super(context);
        init();
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // ImageView only uses the image matrix with the MATRIX scale type.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Set the listener to be notified of scale/edge changes
     * @param listener The listener
     */
    public void setScalingImageListener(ScalingImageListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        if (drawable != null) {
            // The drawable's minimum size is taken as the image size for all bound calculations.
            imageWidth = drawable.getMinimumWidth();
            imageHeight = drawable.getMinimumHeight();
            // reset the touch tracking state
            startCenterX = -1f;
            startCenterY = -1f;
            startCenterDist = -1f;
            currentCenterX = -1f;
            currentCenterY = -1f;
            // cancel
            if (animation != null) {
                animation.cancel();
            }
            resetImageSize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size must be stored before resetImageSize, which returns early while the width is 0.
        viewWidth = w;
        viewHeight = h;
        resetImageSize();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            imageWidth = imageDrawable.getMinimumWidth();
            imageHeight = imageDrawable.getMinimumHeight();
        }
        // Every measure pass returns the image to the fitted, centred state.
        resetImageSize();
    }

    /**
     * Reset the image to fit the view.
     * This method is useful if the view size cannot be read when
     * {@link #setImageDrawable(Drawable)} is called (and animations are not wanted)
     */
    public void resetImageSize() {
        // stop animation first
        if (animation != null) {
            animation.cancel();
        }

        // Nothing is done until both the view width and the image width are known.
        if (viewWidth == 0 || imageWidth == 0) {
            return;
        }

        // The fit scale shows the whole image. For example, a 1080x1920 view and a 540x540 image
        // give min(2, 3.56) = 2.
        minScale = Math.min((float) viewWidth / imageWidth,
                (float) viewHeight / imageHeight);

        // When the fit scale already enlarges the image, the zoom limit is relative to it, for
        // example 2 * 3 = 6. Otherwise the limit is 3.
        if (minScale > 1f) {
            maxScale = minScale * MAX_SCALE;
        } else {
            maxScale = MAX_SCALE;
        }

        startCenterX = -1f;
        startCenterY = -1f;
        startCenterDist = -1f;
        currentCenterX = -1f;
        currentCenterY = -1f;
        actionMatrix.reset();
        // This centres the image unscaled, then scales it about the view centre, so it stays
        // centred.
        actionMatrix.setTranslate(0.5f * (viewWidth - imageWidth), 0.5f * (viewHeight - imageHeight));
        actionMatrix.postScale(minScale, minScale, 0.5f * viewWidth, 0.5f * viewHeight);
        setImageMatrix(actionMatrix);
        postInvalidate();

        // The listener is notified before currentScale is updated so the comparison sees the old
        // value.
        if (listener != null) {
            if (Float.compare(currentScale, minScale) != 0) {
                listener.onImageZoomChanged(this, minScale);
            }
            if (edgesShownFlags != EDGE_ALL) {
                listener.onImageEdgesShownChanged(this, true, true, true, true);
            }
        }
        currentScale = minScale;
        edgesShownFlags = EDGE_ALL;
    }

    @Override
    public void setImageMatrix(@NonNull Matrix matrix) {
        float newScale = 0f;
        // For a uniform scale without rotation this returns the scale factor.
        final float scale = matrix.mapRadius(1f);
        if (scale < minScale) {
            newScale = minScale / scale;
        } else if (scale > maxScale) {
            newScale = maxScale / scale;
        }
        // resistance to zooming outside the valid range
        if (newScale != 0f) {
            // Only 75% of the correction is applied, so 25% of the overshoot stays visible. The
            // final scale is 0.75 * bound + 0.25 * scale. For example, with minScale 1 and scale
            // 0.5, newScale is 2 * 0.75 + 0.25 = 1.75 and the image ends at 0.875.
            newScale = newScale * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR
                    + (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR);
            float centerX = currentCenterX;
            float centerY = currentCenterY;
            // With no gesture in progress, corrections pivot on the view centre.
            if (centerX < 0) {
                centerX = viewWidth / 2;
                centerY = viewHeight / 2;
            }
            matrix.postScale(newScale, newScale, centerX, centerY);
        }

        // show white space if the image is smaller than the view
        float[] values = {0f, 0f, imageWidth, imageHeight};
        matrix.mapPoints(values);
        // check left/right
        if (values[0] > 0 || values[2] < viewWidth) {
            // When the image is narrower than the view, both edges count and the halved sum is the
            // distance of the image centre from the view centre. For example, in a 100 px view an
            // image spanning 10..70 gives (10 + 70 - 100) / 2 = -10.
            boolean horizontalCentered = (values[2] - values[0]) < viewWidth;
            float offsetX = 0f;
            if (horizontalCentered || values[0] > 0) {
                offsetX += values[0];
            }
            if (horizontalCentered || values[2] < viewWidth) {
                offsetX += values[2] - viewWidth;
            }
            if (horizontalCentered) {
                offsetX *= 0.5f;
            }

            if (Math.abs(offsetX) > 1f) {
                // This removes 75% of the gap and leaves 25% as the resistance. For example, a 40
                // px gap is moved 30 px and shows 10 px. Offsets within 1 px are left alone, so a
                // fitted image is not nudged by float error.
                matrix.postTranslate(-offsetX * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR, 0f);
            }
        }
        // check top/bottom
        if (values[1] > 0 || values[3] < viewHeight) {
            // Same rule as the horizontal check, applied to the top and bottom edges.
            boolean verticalCentered = (values[3] - values[1]) < viewHeight;
            float offsetY = 0f;
            if (verticalCentered || values[1] > 0) {
                offsetY += values[1];
            }
            if (verticalCentered || values[3] < viewHeight) {
                offsetY += values[3] - viewHeight;
            }
            if (verticalCentered) {
                offsetY *= 0.5f;
            }

            if (Math.abs(offsetY) > 1f) {
                matrix.postTranslate(0f, -offsetY * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR);
            }
        }

        super.setImageMatrix(matrix);
    }

    /**
     * Undoes the resistance that setImageMatrix applied, giving the raw matrix the user's gesture
     * would have produced. A new gesture or a bounce starts from this raw matrix; starting from
     * the displayed one would apply the resistance a second time and the image would jump. The
     * steps run in reverse order: offsets are undone first, then zoom, because setImageMatrix
     * zooms first and then offsets.
     */
    private void setToResistanceMappedImageMatrix(@NonNull Matrix result) {
        // map image matrix to give resistance effect at the borders
        result.set(getImageMatrix());

        // undo the offset resistance applied in setImageMatrix
        float[] values = {0f, 0f, imageWidth, imageHeight};
        result.mapPoints(values);
        // check left/right
        if (values[0] > 0 || values[2] < viewWidth) {
            boolean horizontalCentered = (values[2] - values[0]) < viewWidth;
            float offsetX = 0;
            if (horizontalCentered || values[0] > 0) {
                offsetX += values[0];
            }
            if (horizontalCentered || values[2] < viewWidth) {
                offsetX += values[2] - viewWidth;
            }
            if (horizontalCentered) {
                offsetX *= 0.5f;
            }

            if (Math.abs(offsetX) > 1f) {
                // The shown gap is 25% of the raw gap, so adding three times the shown gap
                // restores it. For example, a shown gap of 10 px becomes 10 + 30 = 40 px.
                result.postTranslate(offsetX * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR
                        / (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR), 0f);
            }
        }
        // check top/bottom
        if (values[1] > 0 || values[3] < viewHeight) {
            boolean verticalCentered = (values[3] - values[1]) < viewHeight;
            float offsetY = 0f;
            if (verticalCentered || values[1] > 0) {
                offsetY += values[1];
            }
            if (verticalCentered || values[3] < viewHeight) {
                offsetY += values[3] - viewHeight;
            }
            if (verticalCentered) {
                offsetY *= 0.5f;
            }

            if (Math.abs(offsetY) > 1f) {
                result.postTranslate(
                        0f, offsetY * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR
                                / (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR));
            }
        }
        // check zoom
        final float scale = result.mapRadius(1f);
        float newScale = 0f;
        if (scale < minScale) {
            newScale = minScale;
        } else if (scale > maxScale) {
            newScale = maxScale;
        }
        // resistance to zooming outside the valid range
        if (newScale != 0f) {
            // The shown scale s equals 0.75 * bound + 0.25 * raw, so raw = (s - 0.75 * bound) /
            // 0.25 and this factor is raw / s. For example, with bound 1 and s 0.875, the factor
            // is 0.125 / 0.21875 ≈ 0.571 and the raw scale is 0.5. The pivot must match the one
            // setImageMatrix used.
            float factor = (scale - newScale * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR)
                    / (scale * (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR));
            float centerX = currentCenterX;
            float centerY = currentCenterY;
            if (centerX < 0) {
                centerX = viewWidth / 2;
                centerY = viewHeight / 2;
            }
            result.postScale(factor, factor, centerX, centerY);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches are not consumed until an image size is known.
        if (imageWidth == 0) {
            return false;
        }
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (animation != null) {
                    animation.cancel();
                }
                int touchCount = event.getPointerCount();

                boolean isTwoTouch = (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_POINTER_UP ? touchCount - 1 : touchCount) >= 2;
                // The listener hears only changes between one-finger and multi-finger states.
                if (twoTouchInProgress != isTwoTouch) {
                    twoTouchInProgress = isTwoTouch;
                    if (listener != null) {
                        listener.onTwoTouchGesture(this, twoTouchInProgress);
                    }
                }

                int action_index;

                // With one-touch drag disabled, a single remaining finger ends the gesture and
                // triggers the bounce.
                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_POINTER_UP) {
                    // On an up event the pointer count still includes the lifted pointer. Its
                    // index is excluded from the centre, and touchCount is reduced to match.
                    action_index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    // the lifted pointer no longer counts
                    touchCount--;
                } else {
                    action_index = -1;
                }

                // one touch drags only if enabled, otherwise at least two touches are needed
                if (touchCount > (oneTouchDragEnabled ? 0 : 1)) {
                    // The baseline restarts whenever the set of touching pointers changes, so
                    // adding or lifting a finger never makes the image jump.
                    startCenterX = getCenterX(event, touchCount, action_index);
                    startCenterY = getCenterY(event, touchCount, action_index);
                    currentCenterX = startCenterX;
                    currentCenterY = startCenterY;
                    if (touchCount > 1) {
                        startCenterDist = getCenterDist(event, touchCount, action_index, startCenterX, startCenterY);
                    } else {
                        startCenterDist = -1f;
                    }

                    // map image matrix to give resistance effect at the borders
                    setToResistanceMappedImageMatrix(actionStartMatrix);
                } else {
                    startCenterX = -1f;
                    startCenterY = -1f;
                    startCenterDist = -1f;
                    currentCenterX = -1f;
                    currentCenterY = -1f;
                    startBounceAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A negative start centre means no gesture is being tracked, so moves are ignored.
                if (startCenterX < 0) {
                    break;
                }
                touchCount = event.getPointerCount();
                currentCenterX = getCenterX(event);
                currentCenterY = getCenterY(event);
                // do translation and scaling

                actionMatrix.set(actionStartMatrix);
                actionMatrix.postTranslate(currentCenterX - startCenterX, currentCenterY
                        - startCenterY);

                // The pinch scale is the current average finger distance from the centre divided
                // by the starting one. startCenterDist is -1 when the baseline was taken with a
                // single finger.
                if (touchCount > 1 && startCenterDist >= 0) {
                    float scale = getCenterDist(event, currentCenterX, currentCenterY)
                            / startCenterDist;
                    actionMatrix.postScale(scale, scale, currentCenterX, currentCenterY);
                }

                // note: setImageMatrix will map and bound the image if necessary
                setImageMatrix(actionMatrix);
                postInvalidate();

                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel restores the gesture's start matrix, passed back through setImageMatrix,
                // then bounces into range.
                startCenterX = -1f;
                startCenterY = -1f;
                startCenterDist = -1f;
                currentCenterX = -1f;
                currentCenterY = -1f;
                // reset image
                setImageMatrix(actionStartMatrix);
                if (twoTouchInProgress) {
                    twoTouchInProgress = false;
                    if (listener != null) {
                        listener.onTwoTouchGesture(this, false);
                    }
                }
                postInvalidate();
                startBounceAnimation();
        }

        return true;
    }

    /**
     * Averages every pointer except the one at index exclude, dividing by touchCount, which
     * already omits it. For example, pointers at x 0, 30 and 90 with index 2 lifted give (0 + 30)
     * / 2 = 15.
     */
    private float getCenterX(@NonNull MotionEvent event, int touchCount, int exclude) {
        if (touchCount <= 1 && exclude < 0) {
            return event.getX();
        }

        // else
        int pointerCount = event.getPointerCount();
        float ret = 0f;
        for (int i = 0; i < pointerCount; i++) {
            if (i != exclude) {
                ret += event.getX(i);
            }
        }
        return ret / touchCount;
    }

    private float getCenterX(@NonNull MotionEvent event) {
        int touchCount = event.getPointerCount();
        if (touchCount <= 1) {
            return event.getX();
        }

        // else
        float ret = 0f;
        for (int i = 0; i < touchCount; i++) {
            ret += event.getX(i);
        }
        return ret / touchCount;
    }

    private float getCenterY(@NonNull MotionEvent event, int touchCount, int exclude) {
        if (touchCount <= 1 && exclude < 0) {
            return event.getY();
        }

        // else
        int pointerCount = event.getPointerCount();
        float ret = 0f;
        for (int i = 0; i < pointerCount; i++) {
            if (i != exclude) {
                ret += event.getY(i);
            }
        }
        return ret / touchCount;
    }

    private float getCenterY(@NonNull MotionEvent event) {
        int touchCount = event.getPointerCount();
        if (touchCount <= 1) {
            return event.getY();
        }

        // else
        float ret = 0f;
        for (int i = 0; i < touchCount; i++) {
            ret += event.getY(i);
        }
        return ret / touchCount;
    }

    /**
     * Average distance of the remaining pointers from the centre; only its ratio between two
     * events is used.
     */
    private float getCenterDist(@NonNull MotionEvent event, int touchCount, int exclude,
                                float centerX, float centerY) {
        int pointerCount = event.getPointerCount();
        float ret = 0f;
        for (int i = 0; i < pointerCount; i++) {
            if (i != exclude) {
                ret += getDist(centerX, centerY, event.getX(i), event.getY(i));
            }
        }
        return ret / touchCount;
    }

    private float getCenterDist(@NonNull MotionEvent event, float centerX, float centerY) {
        int touchCount = event.getPointerCount();

        float ret = 0f;
        for (int i = 0; i < touchCount; i++) {
            ret += getDist(centerX, centerY, event.getX(i), event.getY(i));
        }
        return ret / touchCount;
    }

    private float getDist(float cx1, float cy1, float cx2, float cy2) {
        double dx = cx2 - cx1;
        double dy = cy2 - cy1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Works out the raw state, clamps the scale into [minScale, maxScale], then moves the image so
     * no gap shows beside an edge it could cover. It also notifies the listener of the end state
     * before any animation runs.
     */
    private void startBounceAnimation() {
        // check bounds to decide if need to bounce

        setToResistanceMappedImageMatrix(actionStartMatrix);

        actionMatrix.set(actionStartMatrix);
        // get current bounds
        float[] values = {0f, 0f, imageWidth, imageHeight};
        actionMatrix.mapPoints(values);
        bounceScaleCenterX = (values[2] + values[0]) / 2;
        bounceScaleCenterY = (values[3] + values[1]) / 2;

        // check scale
        float scale = actionMatrix.mapRadius(1f);
        float endScale;
        // Zooming up pivots on the image's own centre, so the image grows in place.
        if (scale < minScale) {
            endScale = minScale;
            bounceScale = endScale / scale;
            actionMatrix.postScale(bounceScale, bounceScale, bounceScaleCenterX, bounceScaleCenterY);

            // re-fit bounds to avoid floating point issues
            values[0] = 0;
            values[1] = 0;
            values[2] = imageWidth;
            values[3] = imageHeight;
            actionMatrix.mapPoints(values);
        } else if (scale > maxScale) {
            // Zooming down pivots on the view centre instead.
            endScale = maxScale;
            bounceScale = endScale / scale;

            // zoom around the middle of the screen
            bounceScaleCenterX = 0.5f * viewWidth;
            bounceScaleCenterY = 0.5f * viewHeight;

            actionMatrix.postScale(bounceScale, bounceScale, bounceScaleCenterX, bounceScaleCenterY);

            // re-fit bounds to avoid floating point issues
            values[0] = 0;
            values[1] = 0;
            values[2] = imageWidth;
            values[3] = imageHeight;
            actionMatrix.mapPoints(values);
        } else {
            endScale = scale;
            bounceScale = 1f;
        }

        // check X
        int edgesShown;
        // Translation uses the bounds after the scale correction. An image smaller than the view
        // on an axis is centred and both of its edges on that axis count as shown.
        if (values[2] - values[0] < viewWidth) {
            // center the image
            bounceTranslateX = 0.5f * viewWidth - bounceScaleCenterX;
            edgesShown = EDGE_LEFT | EDGE_RIGHT;
        } else if (values[0] > 0f) {
            // move left
            bounceTranslateX = -values[0];
            edgesShown = EDGE_LEFT;
        } else if (values[2] < viewWidth) {
            // move right
            bounceTranslateX = viewWidth - values[2];
            edgesShown = EDGE_RIGHT;
        } else {
            bounceTranslateX = 0f;
            edgesShown = 0;
        }

        // check Y
        if (values[3] - values[1] < viewHeight) {
            // center the image
            bounceTranslateY = 0.5f * viewHeight - bounceScaleCenterY;
            edgesShown |= EDGE_TOP | EDGE_BOTTOM;
        } else if (values[1] > 0f) {
            // move up
            bounceTranslateY = -values[1];
            edgesShown |= EDGE_TOP;
        } else if (values[3] < viewHeight) {
            // move down
            bounceTranslateY = viewHeight - values[3];
            edgesShown |= EDGE_BOTTOM;
        } else {
            bounceTranslateY = 0f;
        }
        if (listener != null) {
            // notify zoom only if changed at all
            if (Float.compare(endScale, currentScale) != 0) {
                listener.onImageZoomChanged(this, endScale);
            }
            // notify if edges changes at all
            if (edgesShown != edgesShownFlags) {
                listener.onImageEdgesShownChanged(this, (edgesShown & EDGE_TOP) == EDGE_TOP,
                        (edgesShown & EDGE_RIGHT) == EDGE_RIGHT, (edgesShown & EDGE_BOTTOM) == EDGE_BOTTOM,
                        (edgesShown & EDGE_LEFT) == EDGE_LEFT);
            }
        }
        currentScale = endScale;
        edgesShownFlags = edgesShown;

        // don't take into account the precision of float compare as it's less
        // important here
        if (bounceScale != 1f || bounceTranslateX != 0f || bounceTranslateY != 0f) {
            // The animator is created once and reused. Callers cancel it before touching the
            // matrix.
            if (animation == null) {
                animation = ValueAnimator.ofFloat(0f, 1f);
                animation.addUpdateListener(this);
                animation.setInterpolator(new DecelerateInterpolator(2.5f));
                animation.setDuration(BOUNCE_DURATION_MILLIS);
            }
            animation.start();
        }
    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        float progress = animation.getAnimatedFraction();
        // Each frame rebuilds from the raw start matrix. At progress 0 it would only re-show the
        // current state.
        if (progress != 0f) {
            actionMatrix.set(actionStartMatrix);

            if (bounceScale != 1f) {
                // The scale moves linearly from 1 to bounceScale as progress goes from 0 to 1.
                final float bounceScale = 1f + (this.bounceScale - 1f) * progress;
                actionMatrix.postScale(bounceScale, bounceScale, bounceScaleCenterX, bounceScaleCenterY);
            }
            actionMatrix.postTranslate(progress * bounceTranslateX, progress * bounceTranslateY);

            setImageMatrix(actionMatrix);
            postInvalidate();
        }
    }

    /**
     * Notifies the state of the image represented by this view.
     * This notification involves {@link ScalingImageListener#onImageZoomChanged(ScalingImageView, float)}
     * and {@link ScalingImageListener#onImageEdgesShownChanged(ScalingImageView, boolean, boolean, boolean, boolean)}.
     * If there is no listener (i.e. {@link #setScalingImageListener(ScalingImageListener)}
     * is null), this does nothing.
     */
    public void notifyScalingImageValuesChanged() {
        if (listener != null) {
            listener.onImageZoomChanged(this, currentScale);
            listener.onImageEdgesShownChanged(this, (edgesShownFlags & EDGE_TOP) == EDGE_TOP,
                    (edgesShownFlags & EDGE_RIGHT) == EDGE_RIGHT, (edgesShownFlags & EDGE_BOTTOM) == EDGE_BOTTOM,
                    (edgesShownFlags & EDGE_LEFT) == EDGE_LEFT);
        }
    }

    /**
     * The minimum scale that will be attempted to resize this image.
     * Note that specific calculation for notifying listeners change of image values
     * ({@link ScalingImageListener#onImageZoomChanged(ScalingImageView, float)} and
     * {@link ScalingImageListener#onImageEdgesShownChanged(ScalingImageView, boolean, boolean, boolean, boolean)}
     * need to know an approximation of what the minimum scale is.
     *
     * @return The minimum scale
     */
    public float getMinScale() {
        return minScale;
    }

    /**
     * The view handles by default one finger as an image drag.
     * It can be disabled with this method.
     * @param oneTouchDragEnabled Whether the one-touch drags are actually enabled
     */
    public void setOneTouchDragEnabled(boolean oneTouchDragEnabled) {
        this.oneTouchDragEnabled = oneTouchDragEnabled;
    }
}
