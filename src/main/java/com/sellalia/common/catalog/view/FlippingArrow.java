/*
 * Draws a two-segment chevron whose ends and tip swap vertical positions as progress goes from 0
 * to 1, so it points down at 0 and up at 1, and its stroke color is interpolated over the same
 * progress. The size comes from the layout params' explicit width and height, and a 16:9 ratio
 * fills in whichever is missing. setProgress clamps and stores the value, sets the color and
 * schedules a redraw that rebuilds the path.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.Utils;

/**
 * Animated arrow view which flips between pointing up and down based on its progress.
 * The view paints the arrow according to the given colors.
 */
public class FlippingArrow extends View {
    private final Path arrowPath = new Path();
    private Paint paint;
    private int startColor, endColor;  // Starting and ending colors for the expansion animation
    private float strokeWidth, progress;
    private int width, height;

    public FlippingArrow(Context context) {
        super(context);
        initialize(null);
    }

    public FlippingArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public FlippingArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        this.strokeWidth = 2.0f * getResources().getDisplayMetrics().density;

        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeMiter(0.0f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        // Without attributes both colors stay zero, which setProgress treats as having no custom
        // colors.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.labeledExpandableView);
            startColor = a.getColor(R.styleable.labeledExpandableView_text_color_start, 0);
            endColor = a.getColor(R.styleable.labeledExpandableView_text_color_end, 0);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only positive explicit sizes count; MATCH_PARENT and WRAP_CONTENT are negative and are
        // treated as unset. When there are no layout params, the values from an earlier pass are
        // kept.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            this.width = layoutParams.width;
            this.height = layoutParams.height;
        }

        if (this.width > 0 && this.height <= 0) {
            // A missing dimension is derived from 16:9 with integer division: a width of 32 gives
            // a height of 18, and a height of 18 gives a width of 32.
            this.height = (this.width * 9) / 16;
        }
        else if (this.height > 0 && this.width <= 0) {
            this.width = (this.height * 16) / 9;
        }
        else if (this.width <= 0 && this.height <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            this.width = (int) (16.0f * dm.density);
            this.height = (int) (9.0f * dm.density);
        }

        // Both sizes are forced to EXACTLY, so the parent's measure specs are ignored.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY)
        );
    }

    public void setProgress(float progress) {
        this.progress = Math.min(Math.max(progress, 0), 1);

        // If either custom color is zero, the stroke falls back to interpolating one channel value
        // from 128 to 47.
        int color = (startColor == 0 || endColor == 0) ? Utils.interpolateChannel(progress, 128, 47)
                : Utils.interpolateColor(progress, startColor, endColor);
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Insetting by half the stroke keeps the lines inside the view. With height 18 and a 4 px
        // stroke, f is 2 and h is 14: at progress 0 the ends sit at y=2 and the tip at y=16, and
        // at progress 1 the ends are at y=16 and the tip at y=2.
        float f = strokeWidth / 2.0f, h = height - strokeWidth;
        float middle = width / 2;
        float end = width - f;
        float y = progress * h + f;

        arrowPath.reset();
        arrowPath.moveTo(f, y);
        arrowPath.lineTo(middle, (height - y));
        arrowPath.lineTo(end, y);

        canvas.drawPath(arrowPath, paint);
        super.onDraw(canvas);
    }
}
