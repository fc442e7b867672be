/*
 * Contract shared by the auto-clip views: settings forwarded to their worker, plus hooks exposing
 * each base class's three draw passes.
 */
package com.sellalia.common.view.autoclip;

import android.graphics.Canvas;

interface AutoClipViewDef {
	public void setAutoClipInsetPadding(int padding);
	public void setAutoClipMaskEnabled(boolean enabled);
	public AutoClipWorker<?> getAutoClipWorker();
	public void superDraw(Canvas canvas);
	public void superOnDraw(Canvas canvas);
	public void superDispatchDraw(Canvas canvas);
}
