// Stand-in for the mediarouter-v7 support library 28 (not served): the action provider of the
// Cast menu item; its action view is a MediaRouteButton with the provider's selector.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
	private MediaRouteSelector selector;
	private MediaRouteButton button;

	public MediaRouteActionProvider(Context context) {
		super(context);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		if (selector == null) {
			throw new IllegalArgumentException("selector must not be null");
		}
		this.selector = selector;
		if (button != null) {
			button.setRouteSelector(selector);
		}
	}

	@Override
	public View onCreateActionView() {
		button = new MediaRouteButton(getContext());
		if (selector != null) {
			button.setRouteSelector(selector);
		}
		return button;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return button != null && button.showDialog();
	}
}
