/*
 * Collects the text, edit fields and buttons of a modal dialog, then builds it from the
 * themed_dialog layout when show runs, adding one EditText and one Button per stored entry. The
 * builder is itself the click, cancel and dismiss listener. Each button's view id is its index in
 * the button list, which onClick uses to find the entry and report that index to
 * buttonClickListener. When shown through show(LifecycleActivity), it follows the activity: a
 * configuration change recomputes the width, destroy dismisses the dialog, and dismissal
 * unregisters the listener and clears the dialog so the next show builds a fresh one. A
 * replaceable static factory produces the instances handed out by create.
 */
package com.sellalia.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener2;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.view.GlobalKeyDispatchDialog;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

/**
 * Builds and shows a dialog that can be customized to reflect the active theme.
 */
public final class ThemedDialogBuilder implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
View.OnClickListener, ActivityLifecycleListener2
{
	/**
	 * Runtime class of this instance, used as the log tag when the dialog closes.
	 */
	private final Class<?> ownerClass = getClass();
	private final Context context;
	private final String analyticsCategory;
	/**
	 * The constructor normalizes this: null becomes empty and a non-empty value gets a trailing
	 * space, so a prefix of Rate yields events such as dialog: Rate show.
	 */
	private String analyticsPrefix;
	/**
	 * EditText views made by the latest show. They are kept after dismissal, so getFieldText can
	 * still read what was typed until show runs again.
	 */
	private final ArrayList<EditText> editFields;
	private final ArrayList<EditFieldInfo> editFieldInfos;
	private final ArrayList<ButtonInfo> buttonInfos;

	/**
	 * Used by the static create methods; setFactory swaps it for every later builder.
	 */
	private static DialogFactory factory = new DialogFactory();

	public DialogCustomizer customizer;
	/**
	 * Resolved color, black when no color resource was given. The two button background fields
	 * hold resource ids, not resolved drawables.
	 */
	public final int primaryTextColor;
	public final int primaryButtonBackground;
	public ButtonClickListener buttonClickListener;
	public CancelListener cancelListener;
	public DialogInterface.OnDismissListener dismissListener;
	public final int secondaryTextColor;
	public final int secondaryButtonBackground;
	public boolean horizontalButtons;
	/** False keeps back presses from closing the dialog, so cancelListener is not called. */
	public boolean cancelable = true;
	public String title;
	public String description;
	/** If set, download and display this image in the dialog */
	private String bannerUrl;
	/** If set, show a close button using this button background */
	public int closeButtonBackground;
	/**
	 * Stays 0 unless a positive resource id is passed, and show applies it as is, so 0 leaves the
	 * base layout without a background.
	 */
	private int backgroundResource;
	/**
	 * Activity whose lifecycle events this builder currently receives, or null when it is not
	 * registered.
	 */
	private LifecycleActivity lifecycle;

	public static class DialogFactory {
		public ThemedDialogBuilder create(@NonNull Context context, String analyticsCategory,
				String analyticsPrefix) {
			return new ThemedDialogBuilder(context, analyticsCategory, analyticsPrefix);
		}
	}

	public static interface ButtonClickListener {
		/**
		 * @param buttonIndex Index of the clicked button
		 * @return false to prevent automatic dismissal of the dialog
		 */
		public boolean onButtonClick(int buttonIndex);
	}

	public static interface CancelListener {
		public void onCancel();
	}

	/**
	 * Implement this to customize the dialog before it is shown.
	 */
	public static interface DialogCustomizer {
		public void customize(Dialog dialog);
	}

	private final class ButtonInfo {
		public String text;
		public int textColor;
		public int backgroundResource;
		public String analyticsLabel;
	}

	private final class EditFieldInfo {
		public String hint;
		public int textColor;
		public Integer inputType;

	}

	/** The dialog shown by ThemedDialogBuilder. */
	GlobalKeyDispatchDialog dialog;

	public static void setFactory(DialogFactory factory) {
		ThemedDialogBuilder.factory = factory;
	}

	/**
	 * Returns true if someone has specified a custom factory that creates instances of a
	 * subclass of this builder.
	 */
	public static boolean hasCustomFactory() {
		// Compares exact classes, so any DialogFactory subclass counts as custom, even one that
		// returns plain builders.
		return !factory.getClass().equals(DialogFactory.class);
	}

	public static ThemedDialogBuilder create(@NonNull Context context) {
		return create(context, null, null);
	}

	public static ThemedDialogBuilder create(@NonNull Context context, String analyticsCategory,
			String analyticsPrefix) {
		return factory.create(context, analyticsCategory, analyticsPrefix);
	}

	public ThemedDialogBuilder(@NonNull Context context, String analyticsCategory,
			String analyticsPrefix) {
		// Zero resource ids select the defaults chosen in the full constructor.
		this(context, analyticsCategory, analyticsPrefix, 0, 0, 0, 0, 0);
	}

	public ThemedDialogBuilder(@NonNull Context context, String analyticsCategory,
			String analyticsPrefix, int primaryTextColorResource, int primaryButtonBackgroundResource,
			int secondaryTextColorResource, int secondaryButtonBackgroundResource,
			int backgroundResource) {
		this.context = context;
		this.analyticsCategory = analyticsCategory;
		this.analyticsPrefix = analyticsPrefix == null ? "" : analyticsPrefix;
		if (!TextUtils.isEmpty(analyticsPrefix)) {
			this.analyticsPrefix += " ";
		}

		editFields = new ArrayList<EditText>();
		editFieldInfos = new ArrayList<EditFieldInfo>();
		buttonInfos = new ArrayList<ButtonInfo>();

		Resources resources = context.getResources();
		// Resource ids of 0 or below fall back: text color to black, and the secondary text color
		// and secondary background to the primary values.
		if (primaryTextColorResource > 0) {
			primaryTextColor = resources.getColor(primaryTextColorResource);
		} else {
			primaryTextColor = Color.BLACK;
		}

		primaryButtonBackground = primaryButtonBackgroundResource;

		if (secondaryTextColorResource > 0) {
			secondaryTextColor = resources.getColor(secondaryTextColorResource);
		} else {
			secondaryTextColor = primaryTextColor;
		}

		if (secondaryButtonBackgroundResource > 0) {
			this.secondaryButtonBackground = secondaryButtonBackgroundResource;
		} else {
			this.secondaryButtonBackground = primaryButtonBackground;
		}

		if (backgroundResource > 0)
			this.backgroundResource = backgroundResource;
	}

	@NonNull
	public final ThemedDialogBuilder setTitle(int resId) {
		title = context.getString(resId);
		return this;
	}

	@NonNull
	public final ThemedDialogBuilder setDescription(int resId) {
		description = context.getString(resId);
		return this;
	}

	@NonNull
	public final ThemedDialogBuilder addSecondaryButton(int resId, String analyticsLabel) {
		return addButton(resId, secondaryTextColor, secondaryButtonBackground, analyticsLabel);
	}

	@NonNull
	public final ThemedDialogBuilder addSecondaryButton(String text) {
		return addButton(text, secondaryTextColor, secondaryButtonBackground, null);
	}

	@NonNull
	public final ThemedDialogBuilder addPrimaryButton(int resId, String analyticsLabel) {
		return addButton(resId, primaryTextColor, primaryButtonBackground, analyticsLabel);
	}

	@NonNull
	public final ThemedDialogBuilder addButton(int resId, int textColor, int backgroundResource,
			String analyticsLabel) {
		addButton(context.getString(resId), textColor, backgroundResource, analyticsLabel);
		return this;
	}

	/**
	 * Entries are shown in the order added, and that order gives each button's index for onClick
	 * and ButtonClickListener.
	 */
	@NonNull
	public final ThemedDialogBuilder addButton(String text, int textColor, int backgroundResource,
			String analyticsLabel) {
		final ButtonInfo info = new ButtonInfo();
		info.text = text;
		info.textColor = textColor;
		info.backgroundResource = backgroundResource;
		info.analyticsLabel = analyticsLabel;
		buttonInfos.add(info);
		return this;
	}

	/**
	 * A null inputType keeps the EditText's default input type; the text color is always black.
	 */
	@NonNull
	public final ThemedDialogBuilder addEditField(String hint, Integer inputType) {
		final EditFieldInfo info = new EditFieldInfo();
		info.hint = hint;
		info.textColor = Color.BLACK;
		info.inputType = inputType;
		editFieldInfos.add(info);
		return this;
	}

	public final void show() {
		// Calling again while the dialog is visible does nothing, so settings changed in the
		// meantime are not applied until it closes.
		if (!isShowing()) {
			// A finishing Activity gets no dialog and no show event.
			if (context instanceof Activity && ((Activity) context).isFinishing())
				return;

			dialog = new GlobalKeyDispatchDialog(context, R.style.Theme_Notification);
			Window window = dialog.getWindow();
			// Clearing the window background leaves only the layout's own background visible.
			window.setBackgroundDrawable(null);

			dialog.setCancelable(cancelable);
			// Touches outside never cancel; only back can, and only while cancelable is true.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.themed_dialog);

			// The customizer sees the dialog after the layout is set but before width, texts,
			// fields and buttons are applied, so those later steps can override what it changes.
			if (customizer != null) {
				customizer.customize(dialog);
			}

			// Needs the content view already set, since it looks up the base layout inside the
			// dialog window.
			updateWidth();

			LinearLayout mainLayout = (LinearLayout) dialog.findViewById(
					R.id.themed_dialog_base_layout);
			mainLayout.setBackgroundResource(backgroundResource);

			TextView titleView = (TextView) dialog.findViewById(R.id.title);
			if (!TextUtils.isEmpty(title)) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}

			TextView descriptionView = (TextView) dialog.findViewById(R.id.description);
			if (!TextUtils.isEmpty(description)) {
				descriptionView.setText(description);
			} else {
				descriptionView.setVisibility(View.GONE);
			}

			DownloadedImageView imageView = (DownloadedImageView) dialog.
					findViewById(R.id.banner);
			if (!TextUtils.isEmpty(bannerUrl) && imageView != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.download(bannerUrl);
			}

			LinearLayout dialogLayout = (LinearLayout) dialog.findViewById(
					R.id.themed_dialog_layout);

			// Rebuilt from editFieldInfos on every show, so each field's list position matches its
			// index in editFieldInfos, which is what getFieldText takes.
			editFields.clear();
			for(int i=0; i < editFieldInfos.size(); ++i) {
				final EditFieldInfo info = editFieldInfos.get(i);
				EditText view = new EditText(context);
				view.setHint(info.hint);
				view.setHintTextColor(Color.DKGRAY);
				view.setTextColor(info.textColor);
				if (info.inputType != null)
					view.setInputType(info.inputType);
				view.setId(i);
				editFields.add(view);

				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Margins are raw pixels, not density-scaled values.
				lp.setMargins(15, 15, 15, 15);
				dialogLayout.addView(view, lp);
			}

			LinearLayout buttonLayout;
			// Horizontal mode nests a row inside the dialog layout; otherwise the buttons stack in
			// the dialog layout itself, below the edit fields.
			if (horizontalButtons) {
				buttonLayout = new LinearLayout(context);
				buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				dialogLayout.addView(buttonLayout);
			} else {
				buttonLayout = dialogLayout;
			}

			for(int i=0; i < buttonInfos.size(); ++i) {
				final ButtonInfo info = buttonInfos.get(i);
				Button view = new Button(context);
				view.setText(info.text);
				view.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				view.setTextColor(info.textColor);
				// Size is in scaled pixels, the unit setTextSize(float) uses.
				view.setTextSize(12);
				// The id is the index into buttonInfos that onClick reads back.
				view.setId(i);

				LayoutParams lp;
				if (horizontalButtons) {
					// Width 0 with weight 1 shares the row equally. Outer edges get no margin and
					// inner edges get 15 px each, so three buttons get left/right margins of 0/15,
					// 15/15 and 15/0, leaving 30 px gaps, and a single button gets 0/0.
					lp = new LayoutParams(0,
							context.getResources().getDimensionPixelSize(
							R.dimen.themed_dialog_button_height));
					lp.setMargins(i == 0 ? 0 : 15, 0, i == buttonInfos.size() - 1? 0 : 15, 15);
					lp.weight = 1;
				} else {
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
							context.getResources().getDimensionPixelSize(
							R.dimen.themed_dialog_button_height));
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					lp.setMargins(0, 0, 0, 15);
				}
				view.setLayoutParams(lp);
				view.setBackgroundResource(info.backgroundResource);
				view.setOnClickListener(this);
				buttonLayout.addView(view);
			}

			// A nonzero background makes the layout's close button visible. It dismisses without
			// cancelling, so cancelListener and the back event are skipped while dismissListener
			// still runs.
			if (closeButtonBackground != 0) {
				View closeButton = dialog.findViewById(R.id.close_button);
				closeButton.setBackgroundResource(closeButtonBackground);
				closeButton.setVisibility(View.VISIBLE);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override public final void onClick(View view) {
						dialog.dismiss();
					}
				});
			}

			// Listeners are set before show so that any later dismissal reaches onDismiss.
			dialog.setOnCancelListener(this);
			dialog.setOnDismissListener(this);
			dialog.show();

			if (analyticsCategory != null)
				AnalyticsTracker.sendEvent(analyticsCategory, "dialog: " + analyticsPrefix + "show");
		}
	}

	/**
	 * If the dialog isn't already on screen, shows it. Registers for lifecycle events of tracker,
	 * unregistering from a previously used tracker.
	 */
	public final void show(@NonNull LifecycleActivity tracker) {
		// Proceeds when nothing is showing or when the tracker differs. In the second case the
		// listener moves to the new tracker, even though show does nothing while the dialog is
		// already visible.
		if (!isShowing() || lifecycle != tracker) {
			if (lifecycle != tracker) {
				if (lifecycle != null) {
					lifecycle.removeLifecycleListener(this);
				}

				tracker.addLifecycleListener(this);
			}

			show();
			lifecycle = tracker;
		}
	}

	private boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Sets the dialog width to 82% of the display width, or to match parent if that exceeds
	 * the maximum dialog width.
	 */
	private void updateWidth() {
		// Does nothing before the first show or after dismissal, when dialog is null.
		if (dialog != null) {
			final LinearLayout mainLayout = (LinearLayout) dialog.getWindow().findViewById(
					R.id.themed_dialog_base_layout);

			Resources resources = context.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();

			int dialogMaxWidth = resources.getDimensionPixelSize(R.dimen.dialog_max_width);
			// A 1080 px wide display gives 885 px; if dialog_max_width were 800 px, the layout
			// would instead match the window's width.
			int dialogWidth = (int)(dm.widthPixels * .82f);
			if (dialogWidth > dialogMaxWidth)
				dialogWidth = WindowManager.LayoutParams.MATCH_PARENT;

			ViewGroup.LayoutParams lp = mainLayout.getLayoutParams();
			if (lp == null)
				lp = new FrameLayout.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT);
			else {
				lp.width = dialogWidth;
				lp.height = LayoutParams.WRAP_CONTENT;
			}

			mainLayout.setLayoutParams(lp);
		}
	}

	@Nullable
	public final String getFieldText(int index) {
		// Returns null for an index outside the fields built by the latest show, which includes
		// every index before the first show.
		return (index >= 0 && index < editFields.size()) ?
				editFields.get(index).getText().toString() : null;
	}

	@Override
	public final void onClick(@NonNull View view) {
		// Only buttons get this listener, so the id is a buttonInfos index assigned in show.
		int index = view.getId();
		ButtonInfo info = buttonInfos.get(index);

		if (analyticsCategory != null)
			AnalyticsTracker.sendEvent(analyticsCategory, "dialog: " + analyticsPrefix +
					info.analyticsLabel);

		// With no listener, every button dismisses the dialog. A listener that returns false keeps
		// it open, for example to check edit field text first.
		boolean shouldClose = true;
		if (buttonClickListener != null)
			shouldClose = buttonClickListener.onButtonClick(index);

		if (shouldClose) {
			dialog.dismiss();
		}
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (analyticsCategory != null)
			AnalyticsTracker.sendEvent(analyticsCategory, "dialog: " + analyticsPrefix + "back");

		if (cancelListener != null) {
			cancelListener.onCancel();
		}
	}

	/**
	 * Only configuration changes and destroy matter here; the remaining lifecycle callbacks do
	 * nothing.
	 */
	@Override public final void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {}
	@Override public final void onRestart(Activity activity, Fragment fragment) {}
	@Override public final void onStart(Activity activity, Fragment fragment) {}
	@Override public final void onResume(Activity activity, Fragment fragment) {}
	@Override public final void onPause(Activity activity, Fragment fragment) {}
	@Override public final void onStop(Activity activity, Fragment fragment) {}
	@Override public final void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) {}
	@Override public final void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) {}

	@Override public final void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
		// Recomputes the width from the new display metrics, for example after rotation.
		updateWidth();
	}

	@Override
	public final void onDestroy(Activity activity, Fragment fragment) {
		// Dismissing here keeps the dialog from outliving its activity, and the resulting
		// onDismiss unregisters this listener.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public final Object onRetainNonConfigurationInstance(Activity activity, Object current) {
		return current;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		// Called first, so the outer listener runs while lifecycle and dialog are still set.
		if (dismissListener != null)
			dismissListener.onDismiss(dialogInterface);

		Logger.info(ownerClass, "Closing dialog");

		if (lifecycle != null) {
			lifecycle.removeLifecycleListener(this);
			lifecycle = null;
		}

		// Clearing dialog makes isShowing false, so the next show builds a new dialog.
		dialog = null;
	}
}
