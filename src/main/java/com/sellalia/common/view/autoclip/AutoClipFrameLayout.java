/*
 * A FrameLayout that hands its window lifecycle, visibility changes, layout and all three drawing
 * passes to an AutoClipWorker bound to this view. The overridden draw, onDraw and dispatchDraw
 * never reach FrameLayout themselves; the superDraw, superOnDraw and superDispatchDraw hooks are
 * the route back to the base code. Inset padding and mask settings pass straight to the worker.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AutoClipFrameLayout extends FrameLayout implements AutoClipViewDef {
	private AutoClipWorker<AutoClipFrameLayout> autoClipWorker;
	
	public AutoClipFrameLayout(@NonNull final Context context) {
        super(context);
        init();
    }

    public AutoClipFrameLayout(@NonNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoClipFrameLayout(@NonNull final Context context, final AttributeSet attrs,  final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    /**
     * Every constructor calls this after the base constructor, so the worker is bound to a fully
     * built FrameLayout.
     */
    private void init() {
    	autoClipWorker = new AutoClipWorker<AutoClipFrameLayout>(this);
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
		// Runs after super, so the children are already positioned when the worker is called.
		super.onLayout(changed, l, t, r, b);
		autoClipWorker.onLayout();
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	public void draw(@NonNull Canvas canvas) {
		autoClipWorker.draw(canvas);
	}
	
	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		autoClipWorker.onDraw(canvas);
	}
	
	@Override
	protected void dispatchDraw(@NonNull Canvas canvas) {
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
