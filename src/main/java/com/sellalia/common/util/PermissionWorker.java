package com.sellalia.common.util;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sellalia.common.R;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class PermissionWorker {

	public static final Class<?> logTag = PermissionWorker.class;

	/**
	 * Request permissions
	 *
	 * @param host {@link AppCompatActivity} or Fragment (support Fragment)
	 * @param permissions One or more permissions to request
	 */
	public static boolean requestPermissions(@NonNull final Object host, @NonNull View view,
	                                          @NonNull String message, final int requestCode, @NonNull final String... permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}

		// Only the first permission decides whether the rationale is shown
		boolean shouldShowParam = false;
		String permission = permissions[0];
		if (host instanceof AppCompatActivity) {
			shouldShowParam = ((AppCompatActivity) host).shouldShowRequestPermissionRationale(permission);
		} else if (host instanceof Fragment) {
			shouldShowParam = ((Fragment) host).shouldShowRequestPermissionRationale(permission);
		}

		if (shouldShowParam) {
			Snackbar snackbar = Snackbar.make(view,
					message, Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(R.string.permission_snackbar_positive, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The request is re-sent with the same code, so results arrive through the
					// host's usual callback.
					requestFromHost(host, permissions, requestCode);
				}
			});
			snackbar.show();
			return false;
		}

		requestFromHost(host, permissions, requestCode);
		return true;
	}

	/**
	 * Dispatch permission result to listener
	 *
	 * @param permissions array of permissions from Android methods
	 * @param grantResults array of results from Android methods
	 * @param listener listener to send result to
	 */
	public static void dispatchResult(@NonNull String[] permissions, @NonNull int[] grantResults,
	                                  @NonNull PermissionResultListener listener) {
		ArrayList<String> granted = new ArrayList<>();
		ArrayList<String> denied = new ArrayList<>();

		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(permission);
			} else {
				denied.add(permission);
			}
		}

		if (!granted.isEmpty()) {
			listener.onGranted(granted);
		}

		if (!denied.isEmpty()) {
			listener.onDenied(denied);
		}
	}

	/**
	 * Display snackbar with given message which will open the application settings on click
	 * @param message the message to display
	 * @param view the view in which to show the Snackbar
	 * @param event the PermissionEvent to be tracked on click
	 */
	public static void showSettingsSnackbar(@NonNull final String message, @NonNull View view,
	                                        @NonNull final PermissionEvent event) {
		Snackbar snackbar = Snackbar.make(view,
				message, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.permission_snackbar_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The application context is not an activity, so NEW_TASK is required. The
					// other two flags keep settings out of the back stack and recents.
					Intent intent = new Intent()
							.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.setData(Uri.parse("package:" + BaseApplication.getInstance().getPackageName()))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
							.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					BaseApplication.getInstance().startActivity(intent);
					trackEvent(event);

				} catch (Exception e) {
					Logger.error(logTag, "Unable to open permission settings activity", e);
				}
			}
		});
		snackbar.show();
	}

	/**
	 * Callers must check the SDK level first, as requestPermissions does.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static void requestFromHost(@NonNull Object host,
	                            @NonNull String[] permissions,
	                            int requestCode) {
		if (host instanceof AppCompatActivity) {
			((AppCompatActivity) host).requestPermissions(permissions, requestCode);
		} else if (host instanceof Fragment) {
			((Fragment) host).requestPermissions(permissions, requestCode);
		} else {
			// Any other host is only logged; no request is made.
			Logger.error(logTag, "Invalid object passed. Must pass a AppCompatActivity or support Fragment");
		}
	}

	public static void trackEvent(@NonNull PermissionEvent event) {
		AnalyticsTracker.sendEvent("Permissions", event.action, event.category);
	}

	public interface PermissionResultListener {

		void onGranted(@NonNull List<String> permissions);

		void onDenied(@NonNull List<String> permissions);
	}

	/**
	 * Each constant pairs an action with a category for trackEvent.
	 */
	public enum PermissionEvent {
		LOCATION_ACCEPT("accepted", "location"),
		LOCATION_DENY("denied", "location"),
		BILLING_ACCEPT("accepted", "billing"),
		BILLING_DENY("denied", "billing"),
		WRITE_EXTERNAL_STORAGE_ACCEPT("accepted", "write_external_storage"),
		WRITE_EXTERNAL_STORAGE_DENY("denied", "write_external_storage"),
		WRITE_EXTERNAL_STORAGE_SETTINGS("settings", "write_external_storage");

		private final String action;
		private final String category;

		PermissionEvent(@NonNull String action, @NonNull String category) {
			this.action = action;
			this.category = category;
		}
	}
}
