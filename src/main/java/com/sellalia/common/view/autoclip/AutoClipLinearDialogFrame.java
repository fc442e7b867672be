/*
 * Gives a LinearDialogFrame the same worker routing as the other auto-clip views: lifecycle,
 * visibility and layout notices and all three drawing passes go to an AutoClipWorker built around
 * this frame. The LinearDialogFrame drawing code is reached only through the superDraw,
 * superOnDraw and superDispatchDraw hooks. Padding and mask setters forward unchanged.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.sellalia.common.view.LinearDialogFrame;

public class AutoClipLinearDialogFrame extends LinearDialogFrame implements
		AutoClipViewDef {
	
	private AutoClipWorker<AutoClipLinearDialogFrame> autoClipWorker;
	
	public AutoClipLinearDialogFrame(Context context) {
		super(context);
		init();
	}
	
	public AutoClipLinearDialogFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoClipLinearDialogFrame(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Called at the end of every constructor, once the LinearDialogFrame base is built.
     */
    private void init() {
    	autoClipWorker = new AutoClipWorker<AutoClipLinearDialogFrame>(this);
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
		// The frame lays out its children first, then the worker is told.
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
