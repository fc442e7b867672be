// Stand-in for the YouTube Android Player API (a jar not served by any registry): the result of the service check and of a player's initialization.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public enum YouTubeInitializationResult {
	SUCCESS,
	SERVICE_MISSING,
	SERVICE_VERSION_UPDATE_REQUIRED,
	SERVICE_DISABLED,
	CLIENT_LIBRARY_UPDATE_REQUIRED;

	/** Installing, updating or enabling the YouTube app fixes the error. */
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
	}

	/**
	 * A dialog that sends the user to the store page (missing or old YouTube app) or to the app
	 * settings (disabled YouTube app); null when the user cannot fix the error.
	 */
	public Dialog getErrorDialog(final Activity activity, final int requestCode) {
		if (!isUserRecoverableError()) {
			return null;
		}
		final Intent intent;
		String message;
		String button;
		if (this == SERVICE_DISABLED) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + YouTubeApiServiceUtil.YOUTUBE_PACKAGE));
			message = "The YouTube app is disabled. Enable it to play this video.";
			button = "Enable YouTube";
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YouTubeApiServiceUtil.YOUTUBE_PACKAGE));
			message = this == SERVICE_MISSING
					? "The YouTube app is not installed. Install it to play this video."
					: "The YouTube app is out of date. Update it to play this video.";
			button = this == SERVICE_MISSING ? "Get YouTube" : "Update YouTube";
		}
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							activity.startActivityForResult(intent, requestCode);
						} catch (ActivityNotFoundException ignore) {
						}
					}
				})
				.create();
	}
}
