// Stand-in for the mediarouter-v7 support library 28 (not served): the Cast button. It shows no
// chooser: a click selects the first route (other than the default) that matches its selector,
// or, when such a route is selected already, selects the default route again (disconnects).
// It takes an action button's size and shows as one solid placeholder shape, light grey while no
// route is selected and blue while a Cast route is.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MediaRouteSelector selector;

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setClickable(true);
		setFocusable(true);
		setContentDescription("Cast");
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		if (selector == null) {
			throw new IllegalArgumentException("selector must not be null");
		}
		this.selector = selector;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Math.round(48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean connected = !MediaRouter.getInstance(getContext()).getSelectedRoute().isDefault();
		paint.setColor(connected ? Color.rgb(0x29, 0xB6, 0xF6) : Color.rgb(0xCF, 0xD8, 0xDC));
		float density = getResources().getDisplayMetrics().density;
		float x = getWidth() / 2f, y = getHeight() / 2f;
		canvas.drawRect(x - 11 * density, y - 8 * density, x + 11 * density, y + 8 * density, paint);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		return showDialog() || handled;
	}

	/** Selects a matching route, or unselects the selected one; false without a selector. */
	public boolean showDialog() {
		if (selector == null || selector.getControlCategories().isEmpty()) {
			return false;
		}
		MediaRouter router = MediaRouter.getInstance(getContext());
		MediaRouter.RouteInfo selected = router.getSelectedRoute();
		if (!selected.isDefault() && selected.matchesSelector(selector)) {
			router.getDefaultRoute().select();
			invalidate();
			return true;
		}
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			if (!route.isDefault() && route.matchesSelector(selector)) {
				route.select();
				invalidate();
				return true;
			}
		}
		return false;
	}
}
