/*
 * Shows an undimmed, background-free dialog window beside a screen point, with an optional arrow
 * on one of four sides pointing back at that point. Builder.build creates the dialog, sets window
 * flags and listeners, wraps the content in an ArrowLayout and then calls showAt, which must run
 * after the content view is set because it reads the ArrowLayout. showAt picks the arrow side from
 * which arrows exist and where the anchor lies, sets the container margin and arrow translation,
 * then places the window by gravity and x/y offsets. During layout, ArrowLayout shifts the content
 * along the arrow's edge so it centres on the anchor but stays inside the layout. Arrow indices
 * are 0 left, 1 top, 2 right and 3 bottom, and -1 means no arrow.
 */
package com.sellalia.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellalia.common.R;

public final class AnchoredDialog extends Dialog {

	/**
	 * Source of the frame offset, the content size and the resources that showAt uses.
	 */
	private Activity owner;
	/**
	 * Kept here so dispatchTouchEvent can decide whether an unconsumed touch should cancel the
	 * dialog.
	 */
	private boolean cancelable;

	/**
	 * Set only by setContentView, so it is null until then and showAt would fail if called
	 * earlier.
	 */
	public ArrowLayout layout;
	/**
	 * Raw anchor coordinates before the frame-top adjustment; the window position in showAt is
	 * computed from these.
	 */
	private int anchorX, anchorY;

	/**
	 * SystemClock.elapsedRealtime() of the most recent cancel, or 0 if the dialog was never
	 * cancelled.
	 */
	public long cancelledAt;

	/**
	 * The translucent no-title theme keeps the window from drawing its own title or frame.
	 */
	protected AnchoredDialog(@NonNull Activity context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		owner = context;
		setOwnerActivity(context);
	}

	@Override
	public final void setContentView(@NonNull View view) {
		super.setContentView(view);
		layout = (ArrowLayout) view;
	}

	@Override
	public final void setContentView(@NonNull View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		layout = (ArrowLayout) view;
	}

	/**
	 * True when every bit of value is set in mask; with value 1 this holds for indices 1 and 3 and
	 * also for -1, whose bits are all set.
	 */
	private static boolean isX(int mask, int value) {
		return (mask & value) == value;
	}

	/**
	 * offset is a dimension resource id, resolved to the pixel gap between the anchor and the
	 * window.
	 */
	public final void showAt(int x, int y, int offset) {
		anchorX = x;
		anchorY = y;

		// Moves y into the same coordinates as the content size; anchorX and anchorY keep the raw
		// values.
		int offsetY = Utils.getVisibleFrameTop(owner);
		y -= offsetY;

		Point size = Utils.getContentSize(owner);
		int contentWidth = size.x;
		int contentHeight = size.y;
		int centerX = contentWidth / 2;
		int centerY = contentHeight / 2;

		boolean hasLeftArrow = layout.hasArrow(0);
		boolean hasRightArrow = layout.hasArrow(2);
		boolean hasTopArrow = layout.hasArrow(1);
		boolean hasBottomArrow = layout.hasArrow(3);

		boolean prioritizeLeft;
		int distanceX;
		if (hasLeftArrow || hasRightArrow) {
			// Left arrow (window opening to the right of the anchor) wins unless only a right
			// arrow exists, or both exist and the anchor is at or past the centre. distanceX is
			// the room on the side the window would open to; e.g. width 1080, both arrows, x 300
			// gives left and 780.
			prioritizeLeft =
					(hasRightArrow && (!hasLeftArrow || x >= centerX)) == false;
			distanceX = prioritizeLeft ? contentWidth - x : x;
		} else {
			prioritizeLeft = true;
			// -1 marks this axis as having no arrow, which rules it out below.
			distanceX = -1;
		}

		boolean prioritizeTop;
		int distanceY;
		if (hasTopArrow || hasBottomArrow) {
			prioritizeTop =
					(hasBottomArrow && (!hasTopArrow || y >= centerY)) == false;
			distanceY = prioritizeTop ? contentHeight - y : y;
		} else {
			prioritizeTop = true;
			distanceY = -1;
		}

		int arrowIndex;
		if (distanceX >= 0) {
			if (distanceY >= 0) {
				// Compares the room as a fraction of each dimension, and ties go horizontal; e.g.
				// 780/1080 ≈ 0.72 against 1200/1920 = 0.625 picks index 0.
				boolean prioritizeX = ((float) distanceX / contentWidth) >= ((float) distanceY / contentHeight);
				arrowIndex = prioritizeX
						? (prioritizeLeft ? 0 : 2) : (prioritizeTop ? 1 : 3);

			} else {
				arrowIndex = prioritizeLeft ? 0 : 2;
			}

		} else if (distanceY >= 0) {
			arrowIndex = prioritizeTop ? 1 : 3;

		} else {
			arrowIndex = -1;
		}

		layout.arrowX = x;
		layout.arrowY = y;
		// Margins and arrow visibility are rebuilt only when the side changes; because
		// layout.arrowIndex starts at -1, a first call with no arrow keeps the default zero
		// margins.
		if (layout.arrowIndex != arrowIndex) {
			layout.arrowIndex = arrowIndex;

			int left = 0, top = 0, right = 0, bottom = 0;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.container.getLayoutParams();
			if (layout.arrow != null) {
				layout.arrow.setVisibility(View.GONE);
			}

			if (arrowIndex == -1) {
				layout.arrow = null;
				lp.setMargins(left, top, right, bottom);

			} else {
				layout.arrow = layout.arrows[arrowIndex];
				layout.arrow.setVisibility(View.VISIBLE);

				// Only the side facing the arrow gets a margin, equal to that arrow's resolved
				// offset, so the container leaves room for it.
				int offsetXY = layout.arrowOffsets[arrowIndex];
				switch (arrowIndex) {
					case 0:
						left = offsetXY;
						break;

					case 1:
						top = offsetXY;
						break;

					case 2:
						right = offsetXY;
						break;

					case 3:
						bottom = offsetXY;
						break;
				}

				lp.setMargins(left, top, right, bottom);
			}

			layout.getMeasuredHeight();
			layout.container.setLayoutParams(lp);
		}

		if (layout.arrow != null) {
			// Top and bottom arrows slide along x, left and right ones along y; their negative
			// half-size margin makes the translation mark the arrow's centre.
			if (isX(arrowIndex, 1)) {
				layout.arrow.setTranslationX(x);

			} else {
				layout.arrow.setTranslationY(y);
			}
		}

		// Flags the content translation for recalculation in onLayout, and measuring at AT_MOST
		// the content size gives the size the centred default case below needs.
		layout.requestReposition();
		layout.measure(
				View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST));

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		lp.x = 0;
		lp.y = 0;

		int apNormal = owner.getResources().getDimensionPixelOffset(offset);
		switch (arrowIndex) {
			// The window spans the full height and starts apNormal to the right of the anchor;
			// e.g. anchorX 300 and apNormal 12 give x 312.
			case 0:
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				lp.x = anchorX + apNormal;
				break;

			case 1:
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				// Uses the frame-adjusted anchor, matching the y that the arrow translation was
				// given.
				lp.y = anchorY - offsetY + apNormal;
				break;

			case 2:
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.TOP | Gravity.RIGHT;
				// With RIGHT gravity, x counts from the right edge; e.g. width 1080, anchorX 800
				// and apNormal 12 give 292, putting the window's right edge at 788.
				lp.x = contentWidth - anchorX + apNormal;
				break;

			case 3:
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
				// With BOTTOM gravity, y counts up from the bottom edge in the same frame-adjusted
				// coordinates as case 1.
				lp.y = contentHeight - anchorY + offsetY + apNormal;
				break;

			default:
				// With no arrow, the window is centred on the anchor using the size measured
				// above.
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				lp.x = anchorX - layout.getMeasuredWidth() / 2;
				lp.y = anchorY - offsetY - layout.getMeasuredHeight() / 2;
		}

		window.setAttributes(lp);
	}

	@Override
	public final void setCancelable(boolean flag) {
		cancelable = flag;
		super.setCancelable(flag);
	}

	@Override
	public final boolean dispatchTouchEvent(@NonNull MotionEvent event) {
		// When cancelable, any touch that no view consumes cancels the dialog, including the
		// outside touches that FLAG_WATCH_OUTSIDE_TOUCH delivers; build turns off the standard
		// cancel-on-touch-outside, so this is the path that closes the dialog.
		boolean dispatched = super.dispatchTouchEvent(event);
		if (cancelable && !dispatched) cancel();
		return dispatched;
	}

	@Override
	public final void cancel() {
		// Stamped before super.cancel, so cancel listeners can already read the new time.
		cancelledAt = SystemClock.elapsedRealtime();
		super.cancel();
	}

	/**
	 * Callers set the public fields, then call build once the activity and layout are fixed.
	 */
	public static final class Builder {

		private final Activity activity;
		private final int layoutRes;

		private DialogInterface.OnCancelListener cancelListener;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnKeyListener keyListener;

		private boolean cancelable = true;

		/**
		 * Drawable ids per arrow index; 0 means that side has no arrow.
		 */
		public final int[] arrowImages = new int[4];
		/**
		 * Dimension resource ids per index for the container margin; 0 leaves the margin at zero.
		 */
		public final int[] arrowOffsets = new int[4];
		public int width = WindowManager.LayoutParams.WRAP_CONTENT;
		public int height = WindowManager.LayoutParams.WRAP_CONTENT;
		private int backgroundRes;

		public int anchorX, anchorY;
		/**
		 * Dimension resource id passed to showAt as the gap between the anchor and the window.
		 */
		public int offset;

		public Builder(Activity activity, int layout) {
			this.activity = activity;
			layoutRes = layout;
		}

		@NonNull
		public final AnchoredDialog build() {
			AnchoredDialog dialog = new AnchoredDialog(activity);

			Window window = dialog.getWindow();
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			if (cancelable) {
				// Not-touch-modal lets touches outside the window reach windows behind, while
				// watch-outside still reports them to this dialog so dispatchTouchEvent can
				// cancel.
				window.addFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
								WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
			}
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setBackgroundDrawable(null);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			dialog.setOnDismissListener(dismissListener);
			dialog.setOnKeyListener(keyListener);

			ArrowLayout overlay = new ArrowLayout(
					activity, layoutRes, width, height, backgroundRes, arrowImages, arrowOffsets);
			dialog.setContentView(overlay);

			// build positions the window but does not call show().
			dialog.showAt(anchorX, anchorY, offset);

			return dialog;
		}
	}

	/**
	 * Holds the content view and up to four arrow ImageViews, positioned relative to the content
	 * by id.
	 */
	public static final class ArrowLayout extends RelativeLayout {

		public final View content;
		/**
		 * The same view as content; the id gives the arrow layout rules a target.
		 */
		final View container;

		final View[] arrows = new View[4];
		final int[] arrowOffsets = new int[4];

		/**
		 * The arrow showAt made visible, or null; arrowX and arrowY are the anchor in content
		 * coordinates, read by onLayout.
		 */
		View arrow;
		int arrowIndex = -1;
		int arrowX, arrowY;

		/**
		 * Set by requestReposition and cleared by onLayout, so each request applies the
		 * translation once.
		 */
		private boolean needsLayout;

		public ArrowLayout(@NonNull Context context, int layout, int width, int height,
		                   int background, @NonNull int[] arrowImages, @NonNull int[] arrowOffsetRes) {
			super(context);
			setBackgroundDrawable(null);

			// A layout id of 0 yields an empty FrameLayout as the content.
			if (layout == 0) {
				content = new FrameLayout(context);

			} else {
				content = LayoutInflater.from(context).inflate(layout, null);
			}

			if (background != 0) content.setBackgroundResource(background);

			content.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			container = content;
			container.setId(R.id.overlay_container);
			addView(container);

			for (int i = 0; i < 4; i++) {
				int resId = arrowImages[i];
				// A zero id leaves that slot null, so hasArrow reports no arrow for that side.
				if (resId == 0) continue;

				Resources resources = context.getResources();
				ImageView arrow = new ImageView(context);
				arrow.setImageResource(resId);
				Drawable d = arrow.getDrawable();

				RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Top and bottom arrows sit above or below the container, pulled in by their full
				// height and left by half their width; left and right arrows sit beside it, pulled
				// in by full width and up by half height.
				if (isX(i, 1)) {
					int arrowHeight = d.getIntrinsicHeight();
					int arrowHalfWidth = d.getIntrinsicWidth() / 2;

					if (i == 1) {
						lp.addRule(RelativeLayout.ABOVE, R.id.overlay_container);
						lp.setMargins(-arrowHalfWidth, 0, 0, -arrowHeight);

					} else {
						lp.addRule(RelativeLayout.BELOW, R.id.overlay_container);
						lp.setMargins(-arrowHalfWidth, -arrowHeight, 0, 0);
					}

				} else {
					int arrowWidth = d.getIntrinsicWidth();
					int arrowHalfHeight = d.getIntrinsicHeight() / 2;

					if (i == 0) {
						lp.addRule(RelativeLayout.LEFT_OF, R.id.overlay_container);
						lp.setMargins(0, -arrowHalfHeight, -arrowWidth, 0);

					} else {
						lp.addRule(RelativeLayout.RIGHT_OF, R.id.overlay_container);
						lp.setMargins(-arrowWidth, -arrowHalfHeight, 0, 0);
					}
				}

				arrow.setLayoutParams(lp);

				int resid = arrowOffsetRes[i];
				if (resid != 0) {
					int dimension = resources.getDimensionPixelOffset(resid);
					arrowOffsets[i] = dimension;
				}

				arrows[i] = arrow;
				// Every arrow starts hidden until showAt picks one.
				arrow.setVisibility(GONE);
				addView(arrow);
			}
		}

		public final boolean hasArrow(int index) {
			return arrows[index] != null;
		}

		final void requestReposition() {
			needsLayout = true;
			requestLayout();
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Sizes from before the measure pass are compared with the new ones on the axis the
			// content is shifted along (x for 1 and 3, y for 0 and 2, both for -1), so the
			// translation is redone when the size changes.
			int prevWidth = getMeasuredWidth();
			int prevHeight = getMeasuredHeight();

			int prevContentWidth = content.getMeasuredWidth();
			int prevContentHeight = content.getMeasuredHeight();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			boolean horizontalArrow = isX(arrowIndex, 1);
			if ((horizontalArrow || arrowIndex == -1)
					&& (getMeasuredWidth() != prevWidth || content.getMeasuredWidth() != prevContentWidth)
					|| (!horizontalArrow || arrowIndex == -1)
					&& (getMeasuredHeight() != prevHeight || content.getMeasuredHeight() != prevContentHeight)) {
				requestReposition();
			}
		}

		@Override
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			if (needsLayout) {
				needsLayout = false;

				boolean horizontalArrow = isX(arrowIndex, 1);
				int contentTrX;
				// The content is shifted along the arrow's edge to centre on the anchor, or on
				// both axes when there is no arrow.
				if (horizontalArrow || arrowIndex == -1) {
					contentTrX = clampOffset(arrowX, content.getMeasuredWidth(), getMeasuredWidth());
				} else {
					contentTrX = 0;
				}

				int contentTrY;
				if (horizontalArrow && arrowIndex != -1) {
					contentTrY = 0;
				} else {
					contentTrY = clampOffset(arrowY, content.getMeasuredHeight(), getMeasuredHeight());
				}

				container.setTranslationX(contentTrX);
				container.setTranslationY(contentTrY);
			}

			super.onLayout(changed, l, t, r, b);
		}

		/**
		 * Centres size on offset, then clamps into [0, max]; e.g. offset 300, size 400, max 1080
		 * gives 100; offset 1000 gives 680; offset 100 gives 0, and a size larger than max also
		 * gives 0.
		 */
		private static int clampOffset(int offset, int size, int max) {
			int anchor = offset - size / 2;
			if (anchor + size > max) anchor = max - size;
			if (anchor < 0) anchor = 0;
			return anchor;
		}

		public final View getContent() {
			return content;
		}
	}
}
