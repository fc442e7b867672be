/*
 * Shows a network-error panel inside a container and wires its retry and e-mail buttons to one
 * shared click listener. bind makes the container visible and passes false to the animation view's
 * showAnimation. Retry hides the panel, passes true to showAnimation and calls the Refreshable.
 * E-mail hides the panel and opens a customer-service e-mail.
 */
package com.sellalia.common.catalog.activity;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.view.image.AnimationImageView;

public final class NetworkErrorView {

	/**
	 * Callback interface that will refresh a network request again.
	 */
	public interface Refreshable {

		void refresh();
	}

	/**
	 * animationView, activity and refreshable may each be null; the step that uses one is then
	 * skipped, so with a null activity the e-mail button does nothing.
	 */
	public static void bind(@NonNull final ViewGroup container, final AnimationImageView animationView,
							final Activity activity, final Refreshable refreshable) {

		final View retryButton = container.findViewById(R.id.network_error_retry_btn);
		final View sendEmailButton = container.findViewById(R.id.network_error_send_email_btn);
		final View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				final int id = v.getId();
				if (id == R.id.network_error_retry_btn) {
					ContentHelper.setVisibilityIfChanged(container, View.GONE);
					if (null != animationView) {
						animationView.showAnimation(true);
					}
					if (null != refreshable) {
						refreshable.refresh();
					}
				} else if (id == R.id.network_error_send_email_btn) {
					if (null != container && null != activity) {
						ContentHelper.setVisibilityIfChanged(container, View.GONE);
						ContentHelper.sendCustomerServiceEmail(activity);
					}
				}
			}
		};

		ContentHelper.setVisibilityIfChanged(container, View.VISIBLE);
		if (null != animationView) {
			animationView.showAnimation(false);
		}

		// retry button = refresh the screen.
		if (null != retryButton && !retryButton.hasOnClickListeners()) {
			// Because of the hasOnClickListeners check, a second bind keeps the first listener,
			// which still holds the first call's animationView, activity and refreshable.
			retryButton.setOnClickListener(onClick);
		}

		// email button = send an e-mail to customer service
		if (null != sendEmailButton && !sendEmailButton.hasOnClickListeners()) {
			sendEmailButton.setOnClickListener(onClick);
		}
	}
}
