/*
 * Draws its children tilted. They are first rendered into an offscreen bitmap the size of the
 * view, and that bitmap is then drawn through a rotation about the view's centre. The angle comes
 * from the rotation attribute, or is 4 degrees in the layout preview. onSizeChanged rebuilds the
 * bitmap and the matrix whenever the size changes.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sellalia.common.R;

public class RotatingFrameLayout extends FrameLayout {

    /**
     * Degrees; it is read only in init and applied only when onSizeChanged rebuilds the matrix.
     */
    private float rotation;

    private Paint paint;
    private Canvas bufferCanvas;
    private Bitmap buffer;
    private Matrix transform;

    public RotatingFrameLayout(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public RotatingFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RotatingFrameLayout(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(@NonNull Context context, AttributeSet attrs, int defStyle) {

        if (isInEditMode()) {
            rotation = 4f;
        } else if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.RotatingFrameLayout, defStyle, 0);

            try {
                rotation = array.getFloat(R.styleable.RotatingFrameLayout_rotation, 0f);
            } finally {
                array.recycle();
            }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bufferCanvas = new Canvas();
        transform = new Matrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height leaves buffer null, and the offscreen canvas is then given no
        // bitmap.
        if (w != oldw || h != oldh || buffer == null) {
            if (buffer != null) {
                buffer.recycle();
                buffer = null;
            }
            if (w > 0 && h > 0) {
                buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            bufferCanvas.setBitmap(buffer);

            transform.reset();
            // The pivot is the centre in whole pixels, so a 201 by 100 view rotates about (100,
            // 50).
            transform.setRotate(rotation, w / 2, h / 2);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        if (buffer != null) {
            // Clearing before each pass keeps the previous frame's pixels out of the transparent
            // areas.
            buffer.eraseColor(Color.TRANSPARENT);
        }
        super.dispatchDraw(bufferCanvas);

        if (buffer != null) {
            canvas.drawBitmap(buffer, transform, paint);
        } else {
            // With no buffer nothing reaches the screen, so another draw pass is requested.
            invalidate();
        }
    }
}
