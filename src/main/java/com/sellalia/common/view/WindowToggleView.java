package com.sellalia.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener2;
import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.util.Utils;
import com.sellalia.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class WindowToggleView extends FrameLayout
		implements DialogInterface.OnKeyListener, View.OnKeyListener, Animation.AnimationListener,
		ActivityLifecycleListener2, LinearDialogFrame.OnMatrixUpdateListener {

	/**
	 * Duration in ms of the animation to transition to and from fullscreen.
	 */
	public static final int FULLSCREEN_ANIMATION_DURATION = 800;

	protected final Class<?> TAG = getClass();
	private Activity activity;
	private Animation dialogAnimation;
	/**
	 * The last windowed size recorded by this view, restored when it leaves fullscreen.
	 */
	private int windowedWidth;
	private int windowedHeight;

	private boolean windowed;
	private boolean anchorVisible;
	private boolean anchorRegionVisible;
	private boolean tabletLayout;
	// Whether or not the content is swapping between parent and dialogRoot
	private boolean swappingWindows;

	private int previousOrientation;
	private List<FullscreenEventListener> fullscreenEventListeners;
	private boolean animatingToFullscreen;
	protected boolean autoFullscreenInLandscape;
	private boolean landscapeOnlyFullscreen;
	private boolean hideNavigationInFullscreen = true;
	private boolean hideNavigation;
	private OrientationEventListener orientationListener;
	private boolean consumeBackPressInFullscreen = true;
	/**
	 * Set by {@link #orientationListener} when the physical orientation of the
	 * device changes during the fullscreen transition; cleared on the next
	 * orientation change in {@link #onConfigurationChanged(Activity, Fragment, Configuration)}.
	 */
	protected boolean resetOrientationOnConfigChange;
	/**
	 * The {@link Activity}'s requested orientation, refreshed by
	 * {@link #refreshDefaultConfigOrientation()}.
	 */
	protected int defaultConfigOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/**
	 * If true, then the initial orientation of the {@link #orientationListener}
	 * has been established.
	 */
	private boolean initialRotationSet;
	/**
	 * The result of {@code (orientation + 45) / 90 & 1) == 0} as returned by
	 * {@link #orientationListener} at its first reading after entering
	 * fullscreen mode.
	 */
	private boolean initialRotationDefault;
	/**
	 * If true, then the dialog root is hidden.
	 */
	private boolean hideDialog;

	boolean fullscreen;
	private DialogFrame dialogFrame;
	private RootView dialogRoot;
	private View dialogRootView;
	/**
	 * Posted to request a layout of the dialog frame on the next frame.
	 */
	private final Runnable requestRootLayout = new Runnable() {
		@Override
		public void run() {
			View dialogFrame = WindowToggleView.this.dialogFrame;
			if (dialogFrame != null) {
				dialogFrame.requestLayout();
			}
		}
	};


	/**
	 * Static and shared by all instances. They are rewritten at the start of each dialog
	 * animation, so setFullscreen(false) returns to where the last animation started.
	 */
	private static int startX;
	private static int startY;
	private static int startWidth;
	private static int startHeight;
	private final Rect rect = new Rect();
	private final int[] location = new int[2];
	protected boolean listeningToLifecycle;
	private final Resources resources;
	private final DisplayMetrics metrics;

	private int dialogPhoneAnimationDuration = 0;

	public WindowToggleView(@NonNull Context context) {
		super(context);
		resources = getResources();
		metrics = resources.getDisplayMetrics();
		init();
	}

	public WindowToggleView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = getResources();
		metrics = resources.getDisplayMetrics();
		init();
	}

	public WindowToggleView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		resources = getResources();
		metrics = resources.getDisplayMetrics();
		init();
	}

	public boolean isTabletLayout() {
		return tabletLayout;
	}

	private void init() {
		// Layout params may be null here; the windowed size is then left unchanged.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			windowedWidth = lp.width;
			windowedHeight = lp.height;
		}

		Context context = getContext();
		if (context instanceof Activity) {
			activity = (Activity) context;
			if (activity instanceof LifecycleActivity) {
				((LifecycleActivity) activity).addLifecycleListener(this);
				listeningToLifecycle = true;
			}
			refreshDefaultConfigOrientation();
		}
		tabletLayout = Utils.isTabletDisplay();
		previousOrientation = resources.getConfiguration().orientation;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Layout params are ignored while fullscreen; onAnimationEnd restores the windowed size
		// through super.
		if (!fullscreen) {
			super.setLayoutParams(params);
			// Sizes applied during an animation to fullscreen are not recorded as the windowed
			// size.
			if (!animatingToFullscreen && params != null) {
				windowedWidth = params.width;
				windowedHeight = params.height;
			}
		}
	}

	/**
	 * Set the {@link Activity} that this dialog is attached to.
	 *
	 * @param activity the {@link Activity} that this dialog is attached to
	 */
	public <T extends Activity & LifecycleActivity> void setActivity(@NonNull T activity) {
		// Unregisters from the previous activity before switching.
		if (this.activity != null && this.activity instanceof LifecycleActivity) {
			((LifecycleActivity) this.activity).removeLifecycleListener(this);
			listeningToLifecycle = false;
		}
		this.activity = activity;
		refreshDefaultConfigOrientation();
		if (!listeningToLifecycle) {
			listeningToLifecycle = true;
			activity.addLifecycleListener(this);
		}
	}

	@Override
	public void onMatrixUpdated(View rootFrame) {
		updateDialogLayout(false);
	}

	/**
	 * Check whether or not this view is currently in fullscreen mode.
	 *
	 * @return {@code true} if in fullscreen mode
	 */
	public boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * @see #setFullscreen(boolean, int, int, int, int)
	 */
	public void setContentWindowed(boolean windowed) {
		if (windowed != this.windowed) {
			this.windowed = windowed;
			if (!fullscreen) {
				if (windowed) {
					createDialog();
				} else {
					destroyDialog();
				}
			}
		}
	}

	/**
	 * If set, entering fullscreen while in portrait enables
	 * {@link #orientationListener} to watch for the device being rotated.
	 *
	 * @param b true to set this dialog to fullscreen in landscape only mode
	 */
	public void setLandscapeOnlyFullscreen(boolean b) {
		landscapeOnlyFullscreen = b;
	}

	/**
	 * Whether this view enters fullscreen automatically when the device is
	 * in landscape and leaves it when the orientation changes back.
	 */
	public void setAutoFullscreenInLandscape(boolean b) {
		autoFullscreenInLandscape = b;
		if (b && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setFullscreen(true);
		}
	}

	public void setConsumeBackPressInFullscreen(boolean b) {
		consumeBackPressInFullscreen = b;
	}

	/**
	 * Adds a listener for fullscreen changes; duplicates are ignored.
	 */
	public void addFullscreenChangedListener(FullscreenEventListener listener) {
		if (fullscreenEventListeners == null) {
			fullscreenEventListeners = new ArrayList<>(5);
			fullscreenEventListeners.add(listener);
		} else if (!fullscreenEventListeners.contains(listener)) {
			fullscreenEventListeners.add(listener);
		}
	}

	public void setFullscreen(boolean b) {
		if (!b) {
			setFullscreen(false, startX, startY, startWidth, startHeight);
		} else {
			// The end rectangle is unused when entering fullscreen; the animation targets the
			// display metrics.
			setFullscreen(true, 0, 0, 0, 0);
		}
	}

	/**
	 * Set whether or not this dialog is to be fullscreen.
	 * @param b {@code true} to go fullscreen, {@code false} to revert to the
	 *           normal non-fullscreen mode.
	 * @param endX If <b>b</b> is {@code false}, then this is the target x of
	 *             the non-fullscreen position of this window.
	 * @param endY If <b>b</b> is {@code false}, then this is the target y of
	 *             the non-fullscreen position of this window.
	 * @param endW If <b>b</b> is {@code false}, then this is the target width
	 *             of the non-fullscreen position of this window.
	 * @param endH If <b>b</b> is {@code false}, then this is the target height
	 *             of the non-fullscreen position of this window.
	 */
	private void setFullscreen(boolean b, int endX, int endY, int endW, int endH) {
		if (b != fullscreen) {
			// Read only in onAnimationEnd.
			hideNavigation = b && hideNavigationInFullscreen;
			fullscreen = b;
			if (fullscreen) {
				if (dialogRoot == null) {
					createDialog();
				} else {
					updateDialogVisible();
					animateToFullscreen();
				}
			} else {
				animateFromFullscreen(endX, endY, endW, endH);
			}
			// Listeners hear of the change at once, before the animation finishes.
			if (fullscreenEventListeners != null) {
				for (FullscreenEventListener listener : fullscreenEventListeners) {
					listener.onFullscreenChanged(b);
				}
			}
		}
	}

	public void setHideNavigationInFullscreen(boolean b) {
		hideNavigationInFullscreen = b;
	}

	/**
	 * Re-set {@link #defaultConfigOrientation} to {@link Activity}'s
	 * currently requested orientation.
	 */
	public void refreshDefaultConfigOrientation() {
		// Requires activity to be set; init calls it only when the context is an Activity.
		defaultConfigOrientation = activity.getRequestedOrientation();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (dialogRoot == null || swappingWindows) {
			super.addView(child, index, params);
		} else {
			dialogRoot.addView(child, index, params);
		}
	}

	@Override
	public void removeView(View view) {
		if (dialogRoot == null || swappingWindows) {
			super.removeView(view);
		} else {
			dialogRoot.removeView(view);
		}
	}

	@Override
	public void removeViewInLayout(View view) {
		if (dialogRoot == null || swappingWindows) {
			super.removeViewInLayout(view);
		} else {
			dialogRoot.removeViewInLayout(view);
		}
	}

	@Override
	public void removeViewAt(int index) {
		if (dialogRoot == null || swappingWindows) {
			super.removeViewAt(index);
		} else {
			try {
				dialogRoot.removeViewAt(index);
			} catch (NullPointerException ignore) {

			}
		}
	}

	@Override
	public void removeViews(int start, int count) {
		if (dialogRoot == null || swappingWindows) {
			super.removeViews(start, count);
		} else {
			try {
				dialogRoot.removeViews(start, count);
			} catch (NullPointerException ignore) {

			}
		}
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		if (dialogRoot == null || swappingWindows) {
			super.removeViewsInLayout(start, count);
		} else {
			try {
				dialogRoot.removeViewsInLayout(start, count);
			} catch (NullPointerException ignore) {

			}
		}
	}

	@Override
	public void removeAllViewsInLayout() {
		if (dialogRoot == null || swappingWindows) {
			super.removeAllViewsInLayout();
		} else {
			dialogRoot.removeAllViewsInLayout();
		}
	}

	public void onSwappingWindows(boolean toFullscreen) {

	}

	/**
	 * Moves all child views from this view group into a new
	 * {@link DialogFrame} attached to the {@link Activity}'s decor view.
	 */
	private void createDialog() {
		// Hidden while the children move out, and shown again once the dialog is placed.
		setVisibility(View.INVISIBLE);
		// This only logs; the work continues on any thread.
		if (Logger.debug && Thread.currentThread() != Looper.getMainLooper().getThread()) {
			Logger.error(TAG, "createDialog called from thread other than main: "
					+ Thread.currentThread().getName());
		}

		Context context = getContext();
		dialogFrame = new DialogFrame(context);
		dialogRoot = new RootView(context);
		dialogFrame.addView(dialogRoot);
		dialogRootView = dialogFrame;
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		decorView.addView(dialogRootView);

		int width = getMeasuredWidth();
		// Before the first measure the size is 0, so MATCH_PARENT is used instead.
		width = width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width;
		int height = getMeasuredHeight();
		height = height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height;
		Utils.setLayoutSize(dialogRootView, width, height);

		moveContentToDialog();

		if (fullscreen) {
			updateDialogVisible();
			animateToFullscreen();
		} else {
			updateDialogLayout(true);
		}

		setVisibility(View.VISIBLE);
		dialogFrame.setParentView(this);
		dialogFrame.setOnKeyListener(this);
		dialogFrame.setFocusable(true);
		dialogFrame.setFocusableInTouchMode(true);
		dialogFrame.requestFocus();
	}

	public boolean isWindowed() {
		return windowed;
	}

	/**
	 * Moves this view's children into {@link #dialogRoot} and leaves a hidden
	 * placeholder in their place.
	 */
	void moveContentToDialog() {
		onSwappingWindows(true);
		// While true, the add and remove overrides act on this view itself instead of forwarding
		// to dialogRoot.
		swappingWindows = true;
		// The children are detached first, since a view still attached to a parent cannot be added
		// to another one.
		View[] children = getChildren(this);
		if (children.length > 0) {
			for (View view : children) {
				dialogRoot.addView(view);
			}
		}
		DialogPlaceholderView placeholderView = new DialogPlaceholderView(getContext());
		// Added while swappingWindows is true, so it goes into this view rather than into
		// dialogRoot. RootView.requestLayout expects it at index 0.
		addView(placeholderView);
		placeholderView.setVisibility(View.INVISIBLE);
		swappingWindows = false;
	}

	/**
	 * Move all child views of {@link #dialogRoot} back to this view group and
	 * remove the dialog frame from the decor view.
	 */
	private void destroyDialog() {
		if (Logger.debug && Thread.currentThread() != Looper.getMainLooper().getThread()) {
			Logger.error(TAG, "destroyDialog called from thread other than main: "
					+ Thread.currentThread().getName());
		}
		onSwappingWindows(false);
		swappingWindows = true;
		// Runs with swappingWindows set, so it empties this view, removing the placeholder, and
		// leaves dialogRoot alone.
		removeAllViews();
		if (dialogRoot != null) {
			View[] children = getChildren(dialogRoot);
			for (View view : children) {
				// Calls super directly; -1 appends, keeping the children's order from dialogRoot.
				super.addView(view, -1);
			}
		}
		swappingWindows = false;
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		decorView.removeView(dialogRootView);
		dialogRoot = null;
		dialogRootView = null;
		dialogFrame = null;
	}

	/**
	 * Detaches and stores all child views from a {@link ViewGroup}.
	 *
	 * @param vg the {@link ViewGroup} to empty
	 * @return the array of child {@link View}s
	 */
	@NonNull
	private View[] getChildren(@NonNull ViewGroup vg) {
		View[] children = new View[vg.getChildCount()];
		for (int i = 0; i < children.length; i++) {
			children[i] = vg.getChildAt(i);
		}
		vg.removeAllViews();
		return children;
	}

	/**
	 * If {@link #landscapeOnlyFullscreen} is set and the device is in
	 * portrait, the {@link #orientationListener} is enabled to watch for the
	 * device being rotated while going fullscreen.
	 */
	void animateToFullscreen() {
		if (landscapeOnlyFullscreen && resources.getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT) {
			// Reset so the first reading after entering fullscreen becomes the reference for the
			// turn.
			initialRotationSet = false;
			resetOrientationOnConfigChange = false;
			// Lazy loaded
			if (orientationListener == null) {
				orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
					@Override
					public void onOrientationChanged(int orientation) {
						if (orientation != ORIENTATION_UNKNOWN) {
							// True within 45 degrees of 0 or 180 and false near 90 or 270. For
							// 350, 395 / 90 = 4, which is even, so true; for 80, 125 / 90 = 1,
							// which is odd, so false. ORIENTATION_UNKNOWN is filtered above, so
							// the sum is never negative.
							boolean isDefault = ((orientation + 45) / 90 & 1) == 0;
							if (!initialRotationSet) {
								initialRotationDefault = isDefault;
								initialRotationSet = true;
							} else {
								if (isDefault != initialRotationDefault) {
									// True when orientation mod 90 lies in [0, 45). For 90, 135 *
									// 2 / 45 = 6 and 6 & 2 = 2; for 60, 210 / 45 = 4 and 4 & 2 =
									// 0. Turning from 0 towards 90 it fires at 90 to 134; turning
									// from 0 back through 359 it fires from 314 down to 270. A
									// turn counts only when a fixed orientation was requested, not
									// SENSOR or UNSPECIFIED.
									if (((orientation + 45) * 2 / 45 & 2) != 0) {
										// We've completed the turn to a new orientation!
										resetOrientationOnConfigChange = defaultConfigOrientation
												!= ActivityInfo.SCREEN_ORIENTATION_SENSOR
												&& defaultConfigOrientation
												!= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
										// The field is cleared first so the listener fires only
										// once and onStart cannot re-enable it. disable() still
										// acts on this anonymous listener itself.
										orientationListener = null;
										disable();
									}
								}
							}
						}
					}
				};
			}
			// Without a usable sensor the listener is dropped, so onStart will not enable it
			// later.
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			} else {
				orientationListener = null;
			}
		}
		startDialogAnimation(0, 0, 0, 0);
	}

	private void animateFromFullscreen(int endX, int endY, int width, int height) {
		Window window = activity.getWindow();
		// System bars come back before the shrink animation starts, not after it.
		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.getDecorView().setSystemUiVisibility(0);
		startDialogAnimation(endX, endY, width, height);
	}

	/**
	 * @param endX X position that the top left corner is to animate to
	 * @param endY Y position that the top left corner is to animate to
	 * @param endW width that the target view should have
	 * @param endH height that the target view should have
	 */
	void startDialogAnimation(final int endX, final int endY, final int endW, final int endH) {
		View dialogRoot = this.dialogRoot;
		if (dialogRoot != null) {
			if (dialogAnimation != null) {
				if (animatingToFullscreen == fullscreen) {
					// Currently animating to the correct destination
					return;
				}
				// Detached first, as cancel() may call onAnimationEnd at once for the replaced animation.
				dialogAnimation.setAnimationListener(null);
				dialogAnimation.cancel();
			}
			animatingToFullscreen = fullscreen;

			int[] location = new int[2];
			getLocationOnScreen(location);
			startX = location[0];
			startY = location[1];
			startWidth = getMeasuredWidth();
			startHeight = getMeasuredHeight();

			final int deltaX;
			final int deltaY;
			final int deltaWidth;
			final int deltaHeight;

			if (animatingToFullscreen) {
				deltaX = -startX;
				deltaY = -startY;
				// Example: an anchor at (0, 200) sized 1080x600 on a 1080x1920 display gives
				// deltas (0, -200, 0, 1320). At interpolated time 0.5 the frame is at y 100 with
				// height 1260.
				deltaWidth = metrics.widthPixels - startWidth;
				deltaHeight = metrics.heightPixels - startHeight;

			} else {
				deltaX = endX - startX;
				deltaY = endY - startY;
				deltaWidth = endW - startWidth;
				deltaHeight = endH - startHeight;
			}
			Animation animation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// A cancelled or replaced animation stops writing sizes once dialogAnimation
					// points elsewhere.
					if (dialogAnimation == this) {
						int x = startX + (int) (deltaX * interpolatedTime);
						int y = startY + (int) (deltaY * interpolatedTime);
						int w = startWidth + (int) (deltaWidth * interpolatedTime);
						int h = startHeight + (int) (deltaHeight * interpolatedTime);
						setDialogViewSize(x, y, w, h, 0, 0, w, h, true);

						// The anchor's params are changed in place, bypassing setLayoutParams, so
						// the recorded windowed size is not overwritten.
						ViewGroup.LayoutParams lp = getLayoutParams();
						lp.width = w;
						lp.height = h;
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			// Tablets always animate for 800 ms. Phones use 0 ms unless
			// setPhoneFullscreenAnimated(true) was called.
			animation.setDuration(tabletLayout ? FULLSCREEN_ANIMATION_DURATION : dialogPhoneAnimationDuration);
			animation.setInterpolator(new DecelerateInterpolator(1f));
			animation.setAnimationListener(this);
			dialogAnimation = animation;
			dialogRoot.startAnimation(dialogAnimation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (dialogAnimation == animation) {
			dialogAnimation = null;
			// If the target changed, animate again towards the current state.
			if (animatingToFullscreen != fullscreen) {
				startDialogAnimation(0, 0, 0, 0);
			} else if (animatingToFullscreen) {
				if (animation != null) {

					Window window = activity.getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					// API 19 and up use sticky immersive mode, hiding the navigation bar when
					// hideNavigation is set. Older versions hide it only if there is also no menu key.
					if (Build.VERSION.SDK_INT >= 19) {
						window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| (hideNavigation ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));
					} else {
						//noinspection deprecation
						if (!ViewConfiguration.get(getContext()).hasPermanentMenuKey() && hideNavigation) {
							window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}

					if (dialogFrame != null) {
						// -1 is MATCH_PARENT, so the frame and root fill the decor view.
						setDialogViewSize(0, 0, -1, -1, 0, 0, -1, -1, false);
						dialogFrame.setBackgroundColor(
								ContextCompat.getColor(activity, android.R.color.black));
					}
				}
			} else if (windowed) {
				if (animation != null) {
					anchorRegionVisible = true;
				}
				if (dialogFrame != null) {
					dialogFrame.setBackgroundColor(
							ContextCompat.getColor(activity, android.R.color.transparent));
				}
			} else {
				// Neither windowed nor fullscreen
				destroyDialog();
			}

			// The animation left its last frame's size in the params. The windowed size is put
			// back and the dialog is aligned to the anchor again.
			if (!fullscreen) {
				ViewGroup.LayoutParams lp = getLayoutParams();
				if (lp != null) {
					lp.width = windowedWidth;
					lp.height = windowedHeight;
					super.setLayoutParams(lp);
				}
				updateDialogLayout(true);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Handles the back key for the dialog; the activity is told of a back
	 * press when the key is released.
	 *
	 * @param dialog The dialog the key was dispatched to.
	 * @param keyCode The code for the physical key that was pressed
	 * @param event The KeyEvent object containing full information about
	 *        the event.
	 * @return true for the back key, false for any other key
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, @NonNull KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// The key is consumed on both down and up, so onBackPressed runs once, on release.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					activity.onBackPressed();
				}
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onKey(View v, int keyCode, @NonNull KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Only a release in fullscreen exits. onAutoExitFullscreen listeners run before
				// the onFullscreenChanged(false) sent by setFullscreen.
				if (event.getAction() == KeyEvent.ACTION_UP && isFullscreen()) {
					if (!Utils.isEmptyCollection(fullscreenEventListeners)) {
						for (FullscreenEventListener listener : fullscreenEventListeners) {
							listener.onAutoExitFullscreen();
						}
					}
					setFullscreen(false);
					// When this is false, the back press also reaches the activity.
					result = consumeBackPressInFullscreen;
				}
				break;
			}
		}
		return result;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!listeningToLifecycle && activity instanceof LifecycleActivity) {
			((LifecycleActivity) activity).addLifecycleListener(this);
			listeningToLifecycle = true;
		}
		anchorVisible = getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE;
		updateDialogVisible();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (listeningToLifecycle && activity instanceof LifecycleActivity) {
			((LifecycleActivity) activity).removeLifecycleListener(this);
			listeningToLifecycle = false;
		}
		anchorVisible = false;
		updateDialogVisible();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		anchorVisible = visibility == VISIBLE && getWindowVisibility() == VISIBLE;
		updateDialogVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		anchorVisible = visibility == VISIBLE && getVisibility() == VISIBLE;
		updateDialogVisible();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			updateDialogLayout(false);
		}
	}

	private void updateDialogVisible() {
		if (dialogRoot != null) {
			// In fullscreen the dialog shows regardless of the anchor. Otherwise the anchor must
			// be visible and at least partly on screen. setDialogHidden overrides both.
			boolean visible = !hideDialog && (fullscreen || anchorVisible && anchorRegionVisible);
			dialogRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
			// A zero EXACTLY spec makes RootView.onMeasure fall back to its previous measured
			// size, so this re-measure keeps the current size.
			int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
			dialogRoot.measure(spec, spec);
			dialogRoot.requestLayout();
			dialogRoot.postInvalidate();
		}
	}

	/**
	 * Hide the shared root dialog that this view contains.
	 *
	 * @param hidden {@code true} to hide the view.
	 */
	protected void setDialogHidden(boolean hidden) {
		if (hidden != hideDialog) {
			hideDialog = hidden;
			updateDialogVisible();
		}
	}

	protected void updateDialogLayout(boolean force) {
		// Skipped while fullscreen or animating, so it never competes with the animation's sizes.
		if (dialogRoot != null && !fullscreen && dialogAnimation == null) {
			boolean visible = getGlobalVisibleRect(rect);
			if (visible) {
				getLocationInWindow(location);
				int globalLeft = rect.left;
				int globalTop = rect.top;
				int width = rect.right - rect.left;
				int height = rect.bottom - rect.top;

				activity.getWindow().getDecorView().getGlobalVisibleRect(rect);
				// Offsets are relative to the decor view. Example: decor at global top 0, anchor
				// visible from global top 0 with height 500 but at window y -100 gives top margin
				// 0, clip height 500 and translationY -100.
				int offsetX = globalLeft - rect.left;
				int offsetY = globalTop - rect.top;

				setDialogViewSize(
						offsetX, offsetY, width, height,
						location[0] - offsetX, location[1] - offsetY,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						force);
			}
			// A region that scrolls fully off screen hides the dialog until it returns.
			if (visible != anchorRegionVisible) {
				anchorRegionVisible = visible;
				updateDialogVisible();
			}
		}
	}

	/**
	 * @param left left margin of the dialog frame
	 * @param top top margin of the dialog frame
	 * @param clipWidth width of the dialog frame
	 * @param clipHeight height of the dialog frame
	 * @param translationX move this far along the x-axis
	 * @param translationY move this far along the y-axis
	 * @param width width of the dialog root
	 * @param height height of the dialog root
	 * @param forceLayout apply the layout params even if unchanged
	 */
	protected void setDialogViewSize(
			int left, int top, int clipWidth, int clipHeight, int translationX, int translationY,
			int width, int height, boolean forceLayout) {

		if (dialogFrame != null) {
			dialogFrame.setTranslationX(translationX);
			dialogFrame.setTranslationY(translationY);

			// dialogRoot is non-null whenever dialogFrame is, as both are created and cleared
			// together.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialogRoot.getLayoutParams();
			// Params are set only when changed, unless forced, to avoid needless layout passes. A
			// layout request is still posted every time.
			if (forceLayout || lp.width != width || lp.height != height) {
				lp.width = width;
				lp.height = height;
				dialogRoot.setLayoutParams(lp);
			}

			lp = (ViewGroup.MarginLayoutParams) dialogFrame.getLayoutParams();
			if (forceLayout || lp.leftMargin != left || lp.topMargin != top
					|| lp.width != clipWidth || lp.height != clipHeight) {
				lp.leftMargin = left;
				lp.topMargin = top;
				lp.width = clipWidth;
				lp.height = clipHeight;
				dialogFrame.setLayoutParams(lp);
			}

			post(requestRootLayout);
		}
	}

	@Override
	public void onStart(Activity activity, Fragment vb) {
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}

	@Override
	public void onConfigurationChanged(Activity activity, Fragment vb, @NonNull Configuration newConfig) {
		int orientation = newConfig.orientation;
		if (orientation != previousOrientation) {

			if (resetOrientationOnConfigChange) {
				resetOrientationOnConfigChange = false;
			}
			if (autoFullscreenInLandscape) {
				// Leaving landscape exits fullscreen, just as entering landscape enters it.
				setFullscreen(orientation == Configuration.ORIENTATION_LANDSCAPE);
			}
			previousOrientation = orientation;
		}
		// Any running dialog animation is cancelled on every configuration change, even one that
		// keeps the orientation.
		if (dialogAnimation != null) {
			dialogAnimation.cancel();
		}
	}

	/**
	 * Whether or not to animate into and out of fullscreen for phones.
	 */
	public void setPhoneFullscreenAnimated(boolean animated) {
		dialogPhoneAnimationDuration = animated
				? FULLSCREEN_ANIMATION_DURATION
				: 0;
	}

	@Override
	public void onStop(Activity activity, Fragment vb) {
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	@Override
	public void onDestroy(Activity activity, Fragment vb) {
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		// After this, fullscreen listeners must be added again.
		destroyDialog();
		fullscreenEventListeners = null;
	}

	@Override
	public void onSaveInstanceState(Activity activity, Fragment vb, Bundle outState) {

	}

	@Override
	@Nullable
	public Object onRetainNonConfigurationInstance(Activity activity, Object vb) {
		return null;
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Fragment vb, Bundle savedInstanceState) {

	}

	@Override
	public void onPause(Activity activity, Fragment vb) {

	}

	@Override
	public void onRestart(Activity activity, Fragment vb) {

	}

	@Override
	public void onResume(Activity activity, Fragment vb) {

	}

	@Override
	public void onCreate(Activity activity, Fragment vb, Bundle savedInstanceState) {

	}

	public interface FullscreenEventListener {

		void onFullscreenChanged(boolean newState);

		/**
		 * Called when the dialog automatically exits fullscreen as a result of
		 * the user clicking the back button.
		 */
		void onAutoExitFullscreen();
	}

	/**
	 * Forwards the call to {@link View#findViewTraversal(int)} to the new
	 * root frame.
	 */
	protected class DialogPlaceholderView extends FrameLayout {

		public DialogPlaceholderView(@NonNull Context context) {
			super(context);
		}

		@Override
		public View findViewTraversal(int id) {
			// Lets findViewById on this view still reach the children that now live in dialogRoot.
			return dialogRoot.findViewById(id);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// While windowed, this view takes dialogRoot's size measured with this view's specs,
			// so the anchor keeps the content's size in the host layout.
			if (!isFullscreen()) {
				dialogRoot.onWindowedMeasure(widthMeasureSpec, heightMeasureSpec);
				setMeasuredDimension(dialogRoot.getMeasuredWidth(), dialogRoot.getMeasuredHeight());

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	private class RootView extends FrameLayout {

		public RootView(@NonNull Context context) {
			super(context);
			// Clickable, so touches on the dialog are consumed and do not reach views beneath it
			// in the decor view.
			setClickable(true);
		}

		/**
		 * Runs the superclass measure directly; only DialogPlaceholderView calls it.
		 */
		@SuppressLint("WrongCall")
		void onWindowedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// While windowed, the real measure happens through the placeholder via
			// onWindowedMeasure, so here the previous size is kept.
			if (isWindowed() && !isFullscreen()) {
				setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());

			} else if (MeasureSpec.getSize(widthMeasureSpec) <= 0 || MeasureSpec.getSize(heightMeasureSpec) <= 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		@Override
		public void requestLayout() {
			if (isWindowed() || isFullscreen()) {
				// Child 0 is the placeholder left by moveContentToDialog. Relaying the request
				// makes the anchor measure again in its host layout.
				View parent = WindowToggleView.this.getChildAt(0);
				if (parent != null && parent instanceof DialogPlaceholderView) {
					parent.requestLayout();
				}
			}
			super.requestLayout();
		}
	}
}
