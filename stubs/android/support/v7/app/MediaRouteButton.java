// Stand-in for the mediarouter-v7 support library 28 (not served): the Cast button. It shows no
// chooser: a click selects the first route (other than the default) that matches its selector,
// or, when such a route is selected already, selects the default route again (disconnects).
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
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
			return true;
		}
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			if (!route.isDefault() && route.matchesSelector(selector)) {
				route.select();
				return true;
			}
		}
		return false;
	}
}
