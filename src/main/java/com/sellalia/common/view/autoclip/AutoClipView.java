/*
 * A plain View whose drawing, layout, visibility and window lifecycle are handed to an
 * AutoClipWorker bound to it. draw, onDraw and dispatchDraw pass the canvas to the worker, and the
 * superDraw, superOnDraw and superDispatchDraw hooks let it call back into the stock View code.
 * The inset padding and mask setters just forward to the worker.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

public class AutoClipView extends View implements AutoClipViewDef {
	
	private AutoClipWorker<AutoClipView> autoClipWorker;
	
	public AutoClipView(final Context context) {
        super(context);
        init();
    }

    public AutoClipView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoClipView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
	
    /**
     * Each constructor ends here, after View has been built.
     */
    private void init() {
    	autoClipWorker = new AutoClipWorker<AutoClipView>(this);
	}
	
	public void setAutoClipInsetPadding(int padding) {
		autoClipWorker.setInsetPadding(padding);
	}
	
	@Override
	public void setAutoClipMaskEnabled(boolean enabled) {
		autoClipWorker.setMaskEnabled(enabled);
	}
	
	@Override
	public AutoClipWorker<?> getAutoClipWorker() {
		return autoClipWorker;
	}
	
	@Override
	protected void onAttachedToWindow() {
		autoClipWorker.onAttachedToWindow();
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		autoClipWorker.onDetachedFromWindow();
	}
	
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		autoClipWorker.onVisibilityChanged(changedView, visibility);
		super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		autoClipWorker.onLayout();
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	public void draw(Canvas canvas) {
		autoClipWorker.draw(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		autoClipWorker.onDraw(canvas);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		autoClipWorker.dispatchDraw(canvas);
	}
	
	@Override
	public void superDraw(Canvas canvas) {
		super.draw(canvas);
	}
	
	@SuppressLint("WrongCall")
	@Override
	public void superOnDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	public void superDispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
}
