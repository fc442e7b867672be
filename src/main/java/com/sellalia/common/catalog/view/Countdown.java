/*
 * Draws a circular countdown: a faint full ring plus a stronger arc that starts at twelve o'clock
 * and covers the share of startTime still remaining. onMeasure derives the center, radius and arc
 * bounds from the measured size. setRemainingTime clears a cached sweep angle and requests a
 * redraw, and onDraw recomputes the sweep only when that cache holds NaN.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.sellalia.common.catalog.R;

public class Countdown extends AppCompatImageView {
    /**
     * The colors are static, so a non-zero circle_color read by any instance replaces them for
     * every Countdown initialized afterwards; a zero from the attribute leaves them unchanged.
     */
    private static int backgroundColor = 0x3F9F9F9F;
    private static int arcColor = 0xFF9F9F9F;

    private float startTime, strokeWidth, radius;
    private float centerX, centerY;
    /**
     * NaN marks the sweep as not yet computed; onDraw fills it in on its next pass.
     */
    private float sweepAngle = Float.NaN;
    private int remainingTime;

    private Paint backgroundPaint, arcPaint;
    private RectF arcBounds;

    public Countdown(@NonNull Context context) {
        super(context);
        initialize(context, null);
    }

    public Countdown(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public Countdown(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }
    
    private void setColor(AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.countDownView);
        int temp = array.getColor(R.styleable.countDownView_circle_color, 0);
        if(temp != 0) {
            backgroundColor = 0x3F000000 + temp;
            arcColor = temp - 0x01000000;
        }
        array.recycle();
    }

    private void initialize(@NonNull Context context, AttributeSet attrs) {
        setColor(attrs);
        // Two density-independent pixels, for example 4 px on a density-2 screen; both paints get
        // it because arcPaint copies backgroundPaint.
        strokeWidth = 2.0f * context.getResources().getDisplayMetrics().density;
        arcBounds = new RectF();
        backgroundPaint = new Paint();
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);

        arcPaint = new Paint(backgroundPaint);
        arcPaint.setColor(arcColor);

        // The layout preview gets sample values so the editor shows a partly drawn arc.
        if (isInEditMode()) {
            this.startTime = 10000.0f;
            this.remainingTime = 6500;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        this.centerX = width * 0.5f;
        this.centerY = height * 0.5f;
        // Subtracting the stroke keeps the ring's outer edge inside the view, with one pixel to
        // spare: a 100x80 view with a 4 px stroke gets radius (80 - 4) / 2 - 1 = 37 around (50,
        // 40).
        this.radius = (Math.min(width, height) - strokeWidth) * 0.5f - 1.0f;
        this.arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    /**
     * Sets the maximum value of this view.
     * @param startTime the maximum time remaining
     */
    public void setStartTime(int startTime) {
        this.startTime = (float) startTime;
    }

    /**
     * Sets the current value of this view.
     * @param remainingTime the time remaining
     */
    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
        this.sweepAngle = Float.NaN;
        postInvalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        float sweepAngle = this.sweepAngle;
        if (Float.isNaN(sweepAngle)) {
            // The product is computed in float. startTime
            // must be non-zero. A negative sweep runs counterclockwise, so 6500/10000 gives -234
            // degrees.
            sweepAngle = remainingTime * -360.0f / startTime;
            this.sweepAngle = sweepAngle;
        }
        // Starting at -90 degrees puts the start of the arc at the top of the circle.
        canvas.drawArc(arcBounds, -90.0f, sweepAngle, false, arcPaint);
    }
}
