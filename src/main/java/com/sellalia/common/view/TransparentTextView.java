/*
 * Shows its text as see-through holes cut into its own background. Each background setter stores
 * the drawable and flags a carve; the next onLayout sizes that drawable to the view and calls
 * carveText once, which renders background and text into separate bitmaps, erases the text shape
 * from the background copy and installs the result. Text, compound drawable and background changes
 * all request a new carve.
 */
package com.sellalia.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TransparentTextView extends AppCompatTextView {
	/**
	 * Set by refresh and onBackgroundChanged and cleared in onLayout just before carveText runs,
	 * so each request yields exactly one carve.
	 */
	private boolean carving;
	/**
	 * The drawable set from outside, reused as the source of every carve; carveText installs its
	 * result through the super setter, so this field is not replaced by the carved bitmap.
	 */
	private Drawable background;
	private Paint eraserPaint;
	/**
	 * Copies of the last drawables passed in, in start/top/end/bottom or left/top/right/bottom
	 * order, put back on the superclass only while the text layer is drawn.
	 */
	private Drawable[] compoundDrawables;
	private boolean relativeDrawables;

	public TransparentTextView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public TransparentTextView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransparentTextView(@NonNull Context context) {
		super(context);
		init();
	}

	private void init() {
		eraserPaint = new Paint();
		eraserPaint.set(getPaint());
		// DST_OUT keeps the destination only where the source is transparent, so drawing the text
		// bitmap with this paint erases the background under opaque glyphs.
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		if (compoundDrawables == null) {
			compoundDrawables = new Drawable[4];
		}
		compoundDrawables[0] = start;
		compoundDrawables[1] = top;
		compoundDrawables[2] = end;
		compoundDrawables[3] = bottom;
		relativeDrawables = true;
		super.setCompoundDrawablesRelative(start, top, end, bottom);
		refresh();
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (compoundDrawables == null) {
			compoundDrawables = new Drawable[4];
		}
		compoundDrawables[0] = left;
		compoundDrawables[1] = top;
		compoundDrawables[2] = right;
		compoundDrawables[3] = bottom;
		relativeDrawables = false;
		super.setCompoundDrawables(left, top, right, bottom);
		refresh();
	}

	private void carveText() {
		if (background == null) {
			return;
		}
		Rect bgBounds = background.getBounds();
		// Zero-sized bounds would make createBitmap throw, so carving waits until onLayout has
		// sized the background.
		if (bgBounds.isEmpty()) return;

		Bitmap bg = Bitmap.createBitmap(bgBounds.width(), bgBounds.height(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bg);
		background.draw(c);

		Bitmap textOverlay = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
		c = new Canvas(textOverlay);
		// A previous carve leaves the text color at Color.TRANSPARENT, which is 0; switching to
		// black gives the overlay opaque glyphs again, and only their alpha matters to DST_OUT.
		if (getCurrentTextColor() == 0) {
			setTextColor(Color.BLACK);
		}
		if (compoundDrawables != null && relativeDrawables) {
			super.setCompoundDrawablesRelative(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
		} else if (compoundDrawables != null) {
			super.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
		}
		// The overlay must hold only text and drawables, so the background is removed first; the
		// super setter avoids re-entering onBackgroundChanged.
		super.setBackgroundDrawable(null);
		super.draw(c);
		c = new Canvas(bg);
		c.drawBitmap(textOverlay, 0, 0, eraserPaint);
		super.setBackgroundDrawable(new BitmapDrawable(getResources(), bg));
		// Hiding the text and drawables leaves the normal draw showing only the carved holes.
		setTextColor(Color.TRANSPARENT);
		if (compoundDrawables != null && relativeDrawables) {
			super.setCompoundDrawablesRelative(null, null, null, null);
		} else if (compoundDrawables != null) {
			super.setCompoundDrawables(null, null, null, null);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// A text change recarves only once a background has been set.
		if (background != null) {
			refresh();
		}
	}

	private void refresh() {
		super.setBackgroundDrawable(null);
		carving = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Bounds are set before carving so the bitmaps match the view, e.g. left 10 and right 110
		// give a 100-pixel-wide background.
		if ((changed || carving) && background != null) {
			background.setBounds(0, 0, right - left, bottom - top);
		}
		super.onLayout(changed, left, top, right, bottom);
		if (carving) {
			carving = false;
			carveText();
		}
	}

	private void onBackgroundChanged() {
		/*
		 * Only a non-null background triggers the 'carving' process.
		 */
		background = getBackground();
		if (background != null) {
			carving = true;
			requestLayout();
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		onBackgroundChanged();
	}

	@Override
	public void setBackgroundResource(int resId) {
		super.setBackgroundResource(resId);
		onBackgroundChanged();
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		onBackgroundChanged();
	}

	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		onBackgroundChanged();
	}
}
