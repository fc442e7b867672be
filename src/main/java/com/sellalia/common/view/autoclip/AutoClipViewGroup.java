/*
 * A bare ViewGroup that routes layout, visibility, window lifecycle and drawing to an
 * AutoClipWorker bound to it. Its draw, onDraw and dispatchDraw overrides defer to the worker,
 * which can reach ViewGroup's own code, including child drawing in dispatchDraw, through the
 * superDraw, superOnDraw and superDispatchDraw hooks. Padding and mask settings pass straight
 * through to the worker.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoClipViewGroup extends ViewGroup implements AutoClipViewDef {
	private AutoClipWorker<AutoClipViewGroup> autoClipWorker;
	
	public AutoClipViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public AutoClipViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AutoClipViewGroup(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Shared by all three constructors; runs after the ViewGroup base is built.
	 */
	private void init() {
		autoClipWorker = new AutoClipWorker<AutoClipViewGroup>(this);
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
