/*
 * Keeps auto-clipping views linked in a chain by drawing order, so that each view is clipped to
 * the region the view drawn above it leaves open. On attach, a worker finds its neighbours by
 * walking the view hierarchy and splices itself in through viewDrawnBehind and viewDrawnAbove. Its
 * draw clip is the window's visible frame, or its own window bounds in edit mode, intersected with
 * the mask clip of the worker above. That mask clip is the above worker's draw clip with one edge
 * moved to its inset line. Layout, visibility and mask changes only mark clips dirty and
 * invalidate the views behind, and the clips are recomputed lazily at the next draw.
 */
package com.sellalia.common.view.autoclip;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Auto clipping view binder.
 */
class AutoClipWorker<V extends View & AutoClipViewDef> {

    /**
     * Marks an inset size that onLayout has not computed yet.
     */
    private static final int UNDEFINED_INSET_SIZE = Integer.MIN_VALUE;
    /**
     * Selects which coordinate onLayout measures and which edge of maskClip updateMaskClip moves.
     */
    private static final int INSET_POSITION_TOP = 1;
    private static final int INSET_POSITION_RIGHT = 2;
    private static final int INSET_POSITION_BOTTOM = 3;
    private static final int INSET_POSITION_LEFT = 4;
    /**
     * Indexes into tempLocation as filled by View.getLocationInWindow.
     */
    private static final int LOCATION_X = 0;
    private static final int LOCATION_Y = 1;

    private V view;
    /**
     * Chain neighbours: the worker behind draws earlier and is clipped by this worker's mask, and
     * the worker above draws later and its mask clips this view.
     */
    private AutoClipWorker<?> viewDrawnBehind;
    private AutoClipWorker<?> viewDrawnAbove;
    private int insetPosition;
    private int insetSize = UNDEFINED_INSET_SIZE;
    private int insetPadding;
    private int width;
    private int height;
    /**
     * Both rects are in window coordinates, and drawClip also serves as the lock around invalidate
     * calls and temporary clip offsets.
     */
    private final Rect drawClip = new Rect();
    private final Rect maskClip = new Rect();
    private boolean maskEnabled = true;
    private boolean viewVisible;
    private boolean layoutCalled;
    private boolean fullyClipped;
    /**
     * Both flags start true, so the first draw computes both clips.
     */
    private boolean drawClipUpdateNeeded = true;
    private boolean maskClipUpdateNeeded = true;
    /**
     * True while a pass has already applied the clip, so nested onDraw or dispatchDraw calls made
     * from superDraw go straight to the superclass instead of clipping again.
     */
    private boolean drawingClippedCanvas;
    private int[] tempLocation = new int[2];
    private Rect tempRect = new Rect();

    AutoClipWorker(V view) {
        this.view = view;
        this.insetPosition = INSET_POSITION_LEFT;
    }

    AutoClipWorker(V view, int position) {
        this.view = view;
        this.insetPosition = position;
    }

    /**
     * onLayout is re-run only after a first layout has happened, because before that width and
     * height are unknown.
     */
    void setInsetPadding(int insetPadding) {
        this.insetPadding = insetPadding;
        if (layoutCalled)
            onLayout();
    }

    /**
     * Toggling the mask changes the area left to the view behind, so this worker's mask is marked
     * dirty and the chain behind is invalidated.
     */
    void setMaskEnabled(boolean isEnabled) {
        if (isEnabled != this.maskEnabled) {
            this.maskEnabled = isEnabled;
            maskClipUpdateNeeded = true;

            if (viewDrawnBehind != null) {

                synchronized (drawClip) {
                    viewDrawnBehind.view.invalidate();
                }

                viewDrawnBehind.notifyClipUpdateNeeded();
            }
        }
    }

    /**
     * Takes the nearest earlier auto-clip sibling or ancestor as the worker behind. If there is
     * none, it looks for a later one drawn above and becomes that worker's behind neighbour.
     */
    void onAttachedToWindow() {
        viewDrawnBehind = getAutoClipViewDrawnBehind(view);
        viewVisible = view.getVisibility() == View.VISIBLE;

        if (viewDrawnBehind == null) {

            // This view might be above other clipped views without siblings
            viewDrawnAbove = getAutoClipViewDrawnAbove(view);

            if (viewDrawnAbove != null)
                viewDrawnAbove.viewDrawnBehind = this;

        } else {

            // viewDrawnAbove can already be set when another worker linked itself as this one's
            // successor. Without such a successor, this worker simply takes over the behind
            // worker's old successor.
            if (viewDrawnBehind.viewDrawnAbove != null && viewDrawnAbove == null) {

                // Take over the behind worker's former successor
                viewDrawnAbove = viewDrawnBehind.viewDrawnAbove;
                viewDrawnAbove.viewDrawnBehind = this;

            } else if (viewDrawnBehind.viewDrawnAbove != null && viewDrawnAbove != null) {

                // Add reference to the bottom of the above-list
                AutoClipWorker<?> viewDrawnAboveBottom = viewDrawnAbove;

                // Walks to the tail of this worker's own above-list and links the behind worker's
                // former successor after it, so no worker drops out of the chain.
                for (;;) {

                    AutoClipWorker<?> s = viewDrawnAboveBottom.viewDrawnAbove;

                    if (s == null) {
                        viewDrawnAboveBottom.viewDrawnAbove = viewDrawnBehind.viewDrawnAbove;
                        s = viewDrawnBehind.viewDrawnAbove;
                        s.viewDrawnBehind = viewDrawnAboveBottom;
                        break;
                    }

                    viewDrawnAboveBottom = s;
                }
            }

            // This worker becomes the direct successor of the one behind.
            viewDrawnBehind.viewDrawnAbove = this;
        }
    }

    /**
     * At each level, scans siblings with a lower index, nearest first, since they draw earlier. If
     * none is found it tries the parent itself, then climbs. It returns null once the parent is
     * null or is not a View.
     */
    @Nullable
    private static AutoClipWorker<?> getAutoClipViewDrawnBehind(@NonNull View view) {

        AutoClipViewDef autoClipViewDrawnBehind = null;

        for(;;) {
            ViewParent viewParent = view.getParent();

            if (viewParent == null)
                break;

            if (viewParent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup)viewParent;
                // If the view is not a child, indexOfChild gives -1, i starts at -2 and the scan
                // is skipped.
                int indexOfChild = parentViewGroup.indexOfChild(view) - 1;
                for (int i = indexOfChild; i >= 0; i--) {
                    View siblingViewDrawnBelow = parentViewGroup.getChildAt(i);
                    if (siblingViewDrawnBelow instanceof AutoClipViewDef) {
                        autoClipViewDrawnBehind = (AutoClipViewDef) siblingViewDrawnBelow;
                        break;
                    }
                }
            }

            if (autoClipViewDrawnBehind != null) {
                break;

            } else if (viewParent instanceof AutoClipViewDef) {
                autoClipViewDrawnBehind = (AutoClipViewDef)viewParent;
                break;
            }

            if (!(viewParent instanceof View))
                break;

            view = (View)viewParent;
        }

        return autoClipViewDrawnBehind != null ? autoClipViewDrawnBehind.getAutoClipWorker() : null;
    }

    /**
     * Mirrors the search behind, but scans later siblings and never takes an ancestor itself,
     * climbing while the parent is a View.
     */
    @Nullable
    private static AutoClipWorker<?> getAutoClipViewDrawnAbove(@NonNull View view) {

        ViewParent viewParent = view.getParent();
        AutoClipViewDef autoClipViewDrawnAbove = null;

        while (viewParent instanceof View) {
            if (viewParent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup)viewParent;
                int indexOfChild = parentViewGroup.indexOfChild(view);
                int indexSize = parentViewGroup.getChildCount();
                for (int i = indexOfChild + 1; i < indexSize; i++) {
                    View siblingViewDrawnBelow = parentViewGroup.getChildAt(i);
                    if (siblingViewDrawnBelow instanceof AutoClipViewDef) {
                        autoClipViewDrawnAbove = (AutoClipViewDef) siblingViewDrawnBelow;
                        break;
                    }
                }
            }

            if (autoClipViewDrawnAbove != null)
                break;

            view = (View)viewParent;
            viewParent = view.getParent();
        }

        return autoClipViewDrawnAbove != null ? autoClipViewDrawnAbove.getAutoClipWorker() : null;
    }

    /**
     * Unlinks the worker like a node of a doubly linked list by joining its two neighbours to each
     * other.
     */
    void onDetachedFromWindow() {

        if (viewDrawnBehind != null) {
            viewDrawnBehind.viewDrawnAbove = viewDrawnAbove;
        }

        if (viewDrawnAbove != null) {
            viewDrawnAbove.viewDrawnBehind = viewDrawnBehind;
        }

        viewDrawnBehind = null;
        viewDrawnAbove = null;
    }

    /**
     * Only real transitions matter. While hidden, updateMaskClip leaves the mask equal to the draw
     * clip, so the views behind must redraw.
     */
    void onVisibilityChanged(View changedView, int visibility) {

        boolean visible = visibility == View.VISIBLE;

        if (visible == viewVisible)
            return;

        viewVisible = visible;
        maskClipUpdateNeeded = true;

        if (viewDrawnBehind != null) {

            synchronized (drawClip) {
                viewDrawnBehind.view.invalidate();
            }

            viewDrawnBehind.notifyClipUpdateNeeded();
        }
    }

    /**
     * The inset line is a window coordinate plus or minus insetPadding. For example, RIGHT with
     * tempLocation x = 0, w = 300 and padding 40 gives s = 260. tempLocation holds whatever the
     * last draw stored, and zeros before any draw.
     */
    void onLayout() {

        layoutCalled = true;
        int w = view.getWidth();
        int h = view.getHeight();
        int s = UNDEFINED_INSET_SIZE;

        switch (insetPosition) {
            case INSET_POSITION_TOP:
                s = tempLocation[LOCATION_Y] + insetPadding;
                break;

            case INSET_POSITION_BOTTOM:
                s = tempLocation[LOCATION_Y] + h - insetPadding;
                break;

            case INSET_POSITION_LEFT:
                s = tempLocation[LOCATION_X] + insetPadding;
                break;

            case INSET_POSITION_RIGHT:
                s = tempLocation[LOCATION_X] + w - insetPadding;
                break;
        }

        // The chain is notified only on a change, so repeated identical layouts do not invalidate
        // the views behind.
        if (s != insetSize || w != width || h != height) {
            insetSize = s;
            width = w;
            height = h;
            notifyClipUpdateNeeded();
        }
    }

    /**
     * When fullyClipped is set, nothing is drawn at all.
     */
    void draw(@NonNull Canvas canvas) {

        drawingClippedCanvas = true;

        if (drawClipUpdateNeeded)
            updateDrawClip();

        if (!fullyClipped) {

            // Offset draw clip based on the view's location on window
            view.getLocationInWindow(tempLocation);
            // The offset is the window location minus left and top. For example, window x = 100
            // and left = 20 give 80, so a clip left of 100 becomes 20.
            int offsetX = tempLocation[0] - view.getLeft();
            int offsetY = tempLocation[1] - view.getTop();

            // The shift and its undo happen under the drawClip lock, so the shared rect stays in
            // window coordinates outside this block.
            synchronized (drawClip) {
                drawClip.offset(-offsetX, -offsetY);
                canvas.clipRect(drawClip);
                drawClip.offset(offsetX, offsetY);
            }

            ((AutoClipViewDef)view).superDraw(canvas);
        }

        drawingClippedCanvas = false;
    }

    /**
     * When reached from inside draw, the clip is already applied. Otherwise this call applies the
     * clip itself, as draw does.
     */
    void onDraw(@NonNull Canvas canvas) {

        if (drawingClippedCanvas) {

            ((AutoClipViewDef) view).superOnDraw(canvas);

        } else {

            drawingClippedCanvas = true;

            if (drawClipUpdateNeeded)
                updateDrawClip();

            if (!fullyClipped) {
                view.getLocationInWindow(tempLocation);
                int offsetX = tempLocation[LOCATION_X] - view.getLeft();
                int offsetY = tempLocation[LOCATION_Y] - view.getTop();

                synchronized (drawClip) {
                    drawClip.offset(-offsetX, -offsetY);
                    canvas.clipRect(drawClip);
                    drawClip.offset(offsetX, offsetY);
                }

                ((AutoClipViewDef) view).superOnDraw(canvas);
            }

            drawingClippedCanvas = false;
        }
    }

    /**
     * Uses the same once-per-pass clipping scheme as onDraw, but for child drawing.
     */
    void dispatchDraw(@NonNull Canvas canvas) {

        if (drawingClippedCanvas) {

            ((AutoClipViewDef) view).superDispatchDraw(canvas);

        } else {

            drawingClippedCanvas = true;

            if (drawClipUpdateNeeded)
                updateDrawClip();

            if (!fullyClipped) {
                view.getLocationInWindow(tempLocation);
                int offsetX = tempLocation[LOCATION_X] - view.getLeft();
                int offsetY = tempLocation[LOCATION_Y] - view.getTop();

                synchronized (drawClip) {
                    drawClip.offset(-offsetX, -offsetY);
                    canvas.clipRect(drawClip);
                    drawClip.offset(offsetX, offsetY);
                }

                ((AutoClipViewDef) view).superDispatchDraw(canvas);
            }

            drawingClippedCanvas = false;
        }
    }

    /**
     * The above worker's mask is refreshed first, because this clip is intersected with it. If
     * there is no overlap, Rect.intersect returns false and fullyClipped becomes true.
     */
    private void updateDrawClip() {

        drawClipUpdateNeeded = false;

        if (viewDrawnAbove != null) {
            if (viewDrawnAbove.maskClipUpdateNeeded) {
                 viewDrawnAbove.updateMaskClip();
            }
        }

        synchronized (drawClip) {

            if (view.isInEditMode()) {
                view.getLocationInWindow(tempLocation);
                drawClip.left = tempLocation[LOCATION_X];
                drawClip.top = tempLocation[LOCATION_Y];
                drawClip.right = drawClip.left + width;
                drawClip.bottom = drawClip.top + height;

            } else {
                view.getWindowVisibleDisplayFrame(drawClip);
                // Forcing top to 0 extends the clip to the top of the window.
                drawClip.top = 0;
            }

            // Restrict to the mask of the view drawn above
            fullyClipped = viewDrawnAbove != null && !drawClip.intersect(viewDrawnAbove.maskClip);
        }

        drawClipUpdateNeeded = false;
    }

    /**
     * The mask starts as this worker's own draw clip, then one edge moves to the inset line,
     * measured from the visible frame edge. For example, TOP with frame top 0 and insetSize 120
     * sets the bottom to 120, so views behind draw only above y = 120.
     */
    private void updateMaskClip() {

        if (drawClipUpdateNeeded)
            updateDrawClip();

        synchronized (drawClip) {
            maskClip.set(drawClip);
            view.getWindowVisibleDisplayFrame(tempRect);
        }

        // When the mask is disabled or the view is hidden, the mask stays equal to the draw clip.
        if (maskEnabled && viewVisible) {
            switch (insetPosition) {
                case INSET_POSITION_TOP:
                    maskClip.bottom = tempRect.top + insetSize;
                    break;

                case INSET_POSITION_BOTTOM:
                    maskClip.top = tempRect.bottom - insetSize;
                    break;

                case INSET_POSITION_LEFT:
                    maskClip.right = tempRect.left + insetSize;
                    break;

                case INSET_POSITION_RIGHT:
                    maskClip.left = tempRect.right - insetSize;
                    break;
            }
        }

        maskClipUpdateNeeded = false;
    }

    /**
     * Walks from this worker back through every worker behind it, marking each one's clips dirty
     * and invalidating the view behind. The walk ends at the worker that has no neighbour behind.
     */
    private void notifyClipUpdateNeeded() {

        AutoClipWorker<?> s = this;

        for (;;) {
            s.drawClipUpdateNeeded = true;
            s.maskClipUpdateNeeded = true;

            AutoClipWorker<?> viewDrawnBehind = s.viewDrawnBehind;

            if (viewDrawnBehind == null)
                break;

            synchronized (s.drawClip) {
                viewDrawnBehind.view.invalidate();
            }

            s = viewDrawnBehind;
        }
    }
}
