/*
 * Places the result of a lean ad request by the size of the returned ad. Canvas and half-page
 * sizes open a fullscreen dialog, billboard sizes go into the channel controller's billboard area,
 * fallback sizes go through the controller's regular ad slot, and anything else falls back to the
 * billboard. The responded and timedOut flags are shared with LeanAdTimeoutRunnable under this
 * instance's monitor, so a response that arrives after the timeout is discarded. Orientation is
 * restored right away unless the dialog is shown, in which case onDismiss restores it and then
 * shows the billboard.
 */
package com.sellalia.common.catalog.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.splash.SplashActivityWorker;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.ads.AdCallback;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.DfpAdWorker;
import com.sellalia.common.util.Logger;
import com.sellalia.common.view.DebugPreferenceFragment;
import com.google.android.gms.ads.AdSize;

import java.lang.ref.WeakReference;

/**
 * Handles the result of a lean ad request and displays the ad according to its size.
 */
public final class LeanAdLoader implements DialogInterface.OnDismissListener, AdCallback
{
	/**
	 * Class used for log messages.
	 */
	final Class<?> logClass = getClass();

	/**
	 * Held weakly so a pending ad request does not keep the activity alive; a null reference or a
	 * cleared referent is treated as a dead activity.
	 */
	WeakReference<MainActivity> activityRef;

	boolean responded;
	boolean timedOut;

	private LeanAdLoader() { }

	private static LeanAdLoader instance;

	/**
	 * Lazily creates one shared loader, so the flags and activity reference are shared by every
	 * caller.
	 */
	public static LeanAdLoader getInstance()
	{
		if (instance == null) {
			instance = new LeanAdLoader();
		}
		return instance;
	}

	/**
	 * Runs the timeout check first, then the activity check, then places the ad by matching its
	 * size against the size tables for the current device class.
	 */
	@Override
	public final void onResult(boolean success, Object result)
	{
		// LeanAdTimeoutRunnable locks the same object, so exactly one side acts: if the timeout
		// already ran, it has re-enabled the splash and shown the billboard, and this method only
		// destroys the late ad.
		synchronized (this) {
			responded = true;
			if (timedOut) {
				((AdFrame)result).onDestroy(null, null);
				return;
			}
		}

		MainActivity activity;
		if (activityRef != null) {
			activity = activityRef.get();
		} else {
			activity = null;
		}
		// With no live activity, the ad is not shown and the splash is re-enabled directly,
		// because the finally block below is never reached.
		if (!ContentHelper.isActivityAlive(activity)) {
			// Activity destroyed, allow splash to load
			SplashActivityWorker.setSplashEnabled(true);
			return;
		}
		// Set only when the dialog is shown; in that case orientation is restored later in
		// onDismiss instead of at the end of this method.
		boolean requestedOrientation = false;

		ChannelNavigator controller = activity.channelsController;
		try {
			if (success) {
				AdFrame adFrame = (AdFrame)result;
				adFrame.setAdDownloadListener(null);
				AdSize adSize = adFrame.getAdSize();

				// Used as the tablet flag, so a tablet whose screen is too small for the lean size
				// is matched against the phone tables.
				boolean tablet = canShowLeanAd(activity);
				boolean isCanvas = containsSize(tablet ? DfpAdWorker.tabletSizes : DfpAdWorker.phonePortraitSizes, adSize);
				boolean isHalfPage = containsSize(tablet ? DfpAdWorker.tabletLandscapeSizes : DfpAdWorker.landscapeSizes, adSize);
				if (isCanvas || isHalfPage) {
					LeanAdDialog adDialog = new LeanAdDialog(activity);
					adDialog.adFrame = adFrame;
					ViewGroup adRoot = (ViewGroup)adDialog.findViewById(R.id.lean_dialog_root);
					adRoot.addView(adFrame, 0);
					// The dialog reports dismissal to the activity, and this loader is handed over
					// as the activity's dismissListener.
					activity.currentDialog = adDialog;
					activity.dismissListener = this;
					adDialog.setOnDismissListener(activity);
					adDialog.show();
					// The orientation is restored when the dialog is dismissed
					requestedOrientation = true;
				} else if (containsSize(tablet ? DfpAdWorker.tabletBannerSizes : DfpAdWorker.landscapeBannerSizes, adSize)) {
					int heightPx = adSize.getHeightInPixels(activity);
					// Removes any existing billboard before inserting this one at index 0;
					// billboardShown is reset so the close button can be shown for the new ad.
					if (controller.displayAdRoot != null) {
						controller.removeBillboardViews();
						controller.displayAdRoot.addView(adFrame, 0);
						controller.billboardAd = adFrame;
						// If displayAdRoot is null, the billboard ad is destroyed without being
						// shown.
						controller.billboardShown = false;
						controller.setBillboardHeight(heightPx);

						if (controller.billboardCloseButton != null) {
							// Reveals the billboard close button 3000 ms later, and only when the
							// controller has one.
							ContentHelper.postDelayed(new ShowBillboardRunnable(controller), 3000L);
						}
					} else {
						adFrame.onDestroy(null, null);
					}
				} else if (containsSize(tablet ? DfpAdWorker.defaultSizes : DfpAdWorker.phoneBannerSize, adSize)) {
					// Narrows the frame to the fallback table before it is handed to the regular
					// ad slot with its pixel height.
					adFrame.setAdSizes(tablet ? DfpAdWorker.defaultSizes : DfpAdWorker.phoneBannerSize);
					controller.showAd(adFrame, adSize.getHeightInPixels(activity));
				} else {
					Logger.error(logClass, "Unexpected lean ad size returned: " + adSize);
					adFrame.onDestroy(null, null);
					controller.showBillboard();
				}
			} else {
				Logger.debug(logClass, "Lean ad failed to load");
				controller.showBillboard();
			}
		} catch (Exception exception) {
			Logger.error(logClass, "Error loading lean ad: ", exception);
			controller.showBillboard();
		} finally {
			ContentHelper.post(new Runnable() {
				@Override
				public final void run()
				{
					// Allow splash to load
					SplashActivityWorker.setSplashEnabled(true);
				}
			});
		}
		if (!requestedOrientation) {
			activity.restoreOrientation();
		}
	}

	/**
	 * Fullscreen, non-cancelable dialog with a skip button that appears 3 s after show; the back
	 * key only closes it once the skip button is visible.
	 */
	private static final class LeanAdDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener
	{
		private View skipButton;
		AdFrame adFrame;

		LeanAdDialog(@NonNull Context context)
		{
			super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			setContentView(R.layout.lean_ad_canvas);

			skipButton = findViewById(R.id.lean_ad_skip);
			skipButton.setOnClickListener(this);

			// Back and outside touches cannot dismiss the dialog by default; onKey lets back
			// through only after the skip delay.
			setCancelable(false);
			setCanceledOnTouchOutside(false);
			setOnKeyListener(this);
		}

		@Override
		public final void show()
		{
			super.show();

			ContentHelper.postDelayed(new Runnable() {
				@Override
				public final void run()
				{
					skipButton.setVisibility(View.VISIBLE);
				}
			}, 3000L);
		}

		@Override
		public final void onClick(View view)
		{
			dismiss();
		}

		@Override
		public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Returning false before the skip button shows leaves the back key unhandled, and
			// since the dialog is not cancelable it stays open.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (skipButton != null && skipButton.getVisibility() == View.VISIBLE) {
					dismiss();
					return true;
				}
			}
			return false;
		}

		/**
		 * Ensure the AdView is destroyed properly.
		 *
		 * @see android.app.Dialog#onDetachedFromWindow()
		 */
		@Override
		public final void onDetachedFromWindow()
		{
			// Destroys the ad however the dialog is closed, because dismissal always detaches the
			// window.
			if (adFrame != null) {
				adFrame.onDestroy(null, null);
			}
			super.onDetachedFromWindow();
		}
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		MainActivity activity;
		if (activityRef != null) {
			activity = activityRef.get();
		} else {
			activity = null;
		}
		// The billboard follows the dialog so the lean ad is not replaced while it is still on
		// screen.
		if (ContentHelper.isActivityAlive(activity)) {
			activity.restoreOrientation();
			activity.channelsController.showBillboard();
		}
	}

	/**
	 * True only on a tablet display with a live activity whose real screen is at least as wide and
	 * tall as the first tablet lean size.
	 */
	static boolean canShowLeanAd(Activity activity)
	{
		if (ContentHelper.isTabletDisplay() && ContentHelper.isActivityAlive(activity)) {
			Point screenSize = ContentHelper.getRealScreenSize(activity);
			AdSize leanSize = DfpAdWorker.tabletSizes[0];
			// Ensure the ad fits the screen
			return leanSize.getWidth() <= screenSize.x && leanSize.getHeight() <= screenSize.y;
		}
		return false;
	}

	/**
	 * Builds the request size list from the debug preference in two passes, counting first and
	 * then copying. "any" concatenates canvas, half-page, billboard and fallback sizes in that
	 * order. A single group name, such as "billboard" on a tablet, yields only that table. Any
	 * other value yields an empty array.
	 */
	static AdSize[] getLeanAdSizes(boolean tablet)
	{
		int index = 0;
		String preference = DebugPreferenceFragment.MultipleChoicePreference.LEAN_AD.get();
		boolean any = preference.equalsIgnoreCase("any");
		AdSize[] canvasSizes = null;
		AdSize[] landscapeSizes = null;
		AdSize[] bannerLandscape = null;
		AdSize[] fallbackSizes = null;
		if (any || preference.equalsIgnoreCase("canvas")) {
			canvasSizes = tablet ? DfpAdWorker.tabletSizes : DfpAdWorker.phonePortraitSizes;
			index += canvasSizes.length;
		}
		if (any || preference.equalsIgnoreCase("half page")) {
			landscapeSizes = tablet ? DfpAdWorker.tabletLandscapeSizes : DfpAdWorker.landscapeSizes;
			index += landscapeSizes.length;
		}
		if (any || preference.equalsIgnoreCase("billboard")) {
			bannerLandscape = tablet ? DfpAdWorker.tabletBannerSizes : DfpAdWorker.landscapeBannerSizes;
			index += bannerLandscape.length;
		}
		if (any || preference.equalsIgnoreCase("fallback")) {
			fallbackSizes = tablet ? DfpAdWorker.defaultSizes : DfpAdWorker.phoneBannerSize;
			index += fallbackSizes.length;
		}
		AdSize[] result = new AdSize[index];

		index = 0;
		if (canvasSizes != null) {
			for (AdSize adSize : canvasSizes) {
				result[index++] = adSize;
			}
		}
		if (landscapeSizes != null) {
			for (AdSize adSize : landscapeSizes) {
				result[index++] = adSize;
			}
		}
		if (bannerLandscape != null) {
			for (AdSize adSize : bannerLandscape) {
				result[index++] = adSize;
			}
		}
		if (fallbackSizes != null) {
			for (AdSize adSize : fallbackSizes) {
				result[index++] = adSize;
			}
		}
		return result;
	}

	/**
	 * Checks if an ad of the given size is contained in the given list of sizes.
	 *
	 * @param sizes List to check against.
	 * @param targetSize The size to check.
	 * @return {@code true} if the target size is contained in the list.
	 */
	private static boolean containsSize(AdSize[] sizes, AdSize targetSize)
	{
		// A null list or null target gives false; matching uses AdSize.equals.
		if (targetSize != null && sizes != null) {
			for (AdSize size : sizes) {
				if (size.equals(targetSize)) {
					return true;
				}
			}
		}
		return false;
	}
}
