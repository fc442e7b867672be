/*
 * Builds the settings list in three categories (account, preferences, app) from feature flags and
 * app state, and routes each row's click, selection or toggle by item type, passing unknown types
 * to the base class. The login rows are kept in step with the session by registering with
 * AccountSession in onActivityCreated and removing the listener in onDestroy. Launch arguments can
 * start a debug unlock. If access is already unlocked, the parameters are applied at once.
 * Otherwise their credentials are split off and sent through LoginHandler, or a credentials dialog
 * is shown, and the LoginHandler callbacks apply the saved parameters on success or show the
 * dialog again on error.
 */
package com.sellalia.common.catalog.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellalia.common.AppFeatures;
import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.CatalogAppState;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.analytics.Tracker;
import com.sellalia.common.catalog.models.SettingsItem;
import com.sellalia.common.catalog.network.api.LoginHandler;
import com.sellalia.common.catalog.network.feed.AccountSession;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.network.Member;
import com.sellalia.common.social.twitter.TwitterManager;
import com.sellalia.common.util.Logger;
import com.sellalia.common.util.ThemedDialogBuilder;
import com.sellalia.common.util.Utils;
import com.sellalia.common.view.DebugPreferenceFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Handles all operations for general app settings, some related to Account Settings */
public final class SettingsFragment extends BaseSettingsFragment
		implements LoginHandler.LoginListener, AccountSession.LoginListener {

	/**
	 * Debug parameters left after username and password are removed from the launch arguments.
	 * They are held until a debug login succeeds and is applied, or are dropped through onSuccess
	 * on cancel.
	 */
	private HashMap<String, String> pendingDebugParams;
	/**
	 * The credentials dialog currently shown. The Login button reads its two fields from here. It
	 * is set to null after cancel or error, and a later Login press then falls back to onSuccess.
	 */
	private ThemedDialogBuilder alertDialog;

	/**
	 * Always sets the attempt flag, so onActivityCreated either applies the params or asks for
	 * credentials. Params are stored only when non-empty; for example, an empty map gives a bundle
	 * holding only the flag, which leads to the dialog when access is locked.
	 */
	@NonNull
	public static Bundle createArguments(HashMap<String, String> params) {
		final Bundle bundle = new Bundle();
		bundle.putBoolean("debugSettingsAttempted", true);
		if (!ContentHelper.isEmptyMap(params)) {
			bundle.putSerializable("debugSettingsParameters", params);
		}
		return bundle;
	}

	@Override
	protected final int getHeaderLayoutRes() {
		return R.string.settings_header;
	}

	@Override
	protected final boolean isHeaderEnabled() {
		return true;
	}

	/**
	 * The array order is the display order of the categories, and each id is passed back into
	 * getItemsForCategory.
	 */
	@Override
	@NonNull
	protected final int[] getCategoryTitles() {
		return new int[] {
			R.string.settings_category_account,
			R.string.settings_category_preferences,
			R.string.settings_category_app,
		};
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registers before syncing the rows, so any later session change reaches onLoginChanged.
		AccountSession.addListener(this);
		updateLoginItems(AccountSession.hasAuthToken());

		final Bundle bundle = getArguments();
		if (bundle != null) {
			boolean attempted = false;
			if (bundle.getBoolean("debugSettingsAttempted")) {
				final HashMap<String, String> params =
					(HashMap<String,String>) bundle.getSerializable("debugSettingsParameters");
				// When access is unlocked the params apply directly. Otherwise the credentials are
				// taken out so that only the remaining keys wait in pendingDebugParams.
				if (!Utils.isEmptyMap(params)) {
					if (isDebugUnlocked()) {
						DebugPreferenceFragment.updateDebugSettings(params);
					} else {
						final String username = params.remove("username");
						final String password = params.remove("password");
						pendingDebugParams = params;
						if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
							attempted = true;
							// The result comes back through onSuccessWithToken or onError, tagged
							// DEBUG_SETTINGS.
							performDebugLogin(username, password);
						}
					}
				}
				// With no credential login started and access still locked, the user is asked for
				// credentials. This also covers empty or missing params.
				if (!attempted && !isDebugUnlocked()) {
					showDebugLoginDialog();
				}
			}

			// Clearing the arguments keeps a later onActivityCreated with the same arguments from
			// repeating the debug flow.
			bundle.clear();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		AccountSession.removeListener(this);
	}

	/**
	 * Maps a category id from getCategoryTitles to its row types in display order. An id not
	 * matched here yields an empty list.
	 */
	@Override
	@NonNull
	protected final List<ItemType> getItemsForCategory(int categoryTitle) {
		final List<ItemType> items = new ArrayList<>();
		
		if (categoryTitle == R.string.settings_category_account) {
			// Both account rows are always added together; updateLoginItems decides which one is
			// toggled on.
			if (AppFeatures.instance.offlineEnabled) {
				items.add(ItemType.LOG_IN);
				items.add(ItemType.LOG_OUT);
			}
		} else if (categoryTitle == R.string.settings_category_preferences) {
			if (AppFeatures.instance.profileEnabled && ContentHelper.isGooglePlayInstalled()){
				items.add(ItemType.NOTIFICATIONS_PAGE);
			}
			if (AppFeatures.instance.videoAutoPlay) {
				items.add(ItemType.BACKGROUND_AUDIO);
			}
			items.add(ItemType.HD_IN_AUTO);

			if (CatalogAppState.catalogInstance.autoPlaySettingEnabled) {
				items.add(ItemType.AUTO_PLAY);
			}
			// The debug rows are listed whenever the preferences category is built; a debug login
			// later sets their toggled state.
			items.add(ItemType.DEBUG_SETTINGS);
			items.add(ItemType.DEBUG_LOGGING);
		} else if (categoryTitle == R.string.settings_category_app) {
			
			if (CatalogAppState.catalogInstance.faqPageMode != 0) {
				items.add(ItemType.FAQ);
			}
			// One row covers three page modes, and any non-zero mode shows it.
			if (CatalogAppState.catalogInstance.termsOfUsePageMode != 0 || CatalogAppState.catalogInstance.privacyPolicyPageMode != 0
				|| CatalogAppState.catalogInstance.subscriptionTermsPageMode != 0) {
				items.add(ItemType.TERMS_AND_PRIVACY);
			}
			if (CatalogAppState.catalogInstance.contactUsMode != 0) {
				items.add(ItemType.CONTACT_US);
			}

			if (CatalogAppState.catalogInstance.socialLinksEnabled) {
				items.add(ItemTypeSocial.FACEBOOK);
				items.add(ItemTypeSocial.TWITTER);
			}
		}
		
		return items;
	}

	
	/**
	 * Fills the logout row with the stored user's name, plus either the avatar URL as its subtitle
	 * or a fallback drawable. It then toggles on exactly one of the two account rows and rebuilds
	 * both the list and the options menu. It is called from onActivityCreated, from item clicks
	 * and from onLoginChanged.
	 */
	final void updateLoginItems(boolean loggedIn) {
		final SettingsItem loginItem = itemsByType.get(ItemType.LOG_IN);
		final SettingsItem logoutItem = itemsByType.get(ItemType.LOG_OUT);
		if (loggedIn) {
			final Member member = AppPreferences.getUser();
			logoutItem.key = member.username;
			if (!ContentHelper.isBlankOrNull(member.avatarUrl)) {
				logoutItem.subtitle = member.avatarUrl;
			} else {
				logoutItem.value = R.drawable.ic_username;
			}
		}
		loginItem.setToggled(!loggedIn);
		logoutItem.setToggled(loggedIn);
		rebuildItems();
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public final void handleItemClick(ItemType item) {
		if (item == ItemType.LOG_IN) {
			// A token can already exist, so only the rows are refreshed and no dialog is shown.
			if (AccountSession.hasAuthToken()) {
				updateLoginItems(true);
			} else {
				Tracker.trackAction("Settings", "login_show");
				activity.hideChannelFragmentState();

				final LoginDialog dialog = LoginDialog.create(activity);
				dialog.setLoginSource(LoginDialog.LoginSource.SETTING);
				dialog.setListener(new LoginDialog.LoginListener() {
					@Override
					public final void onDismissed(boolean result) {
						// no-op
					}

					@Override
					public final void onLoggedIn(String token) {
						// The token argument is not read; the session is checked again, and a
						// callback without a stored token shows the failure toast.
						if (AccountSession.hasAuthToken()) {
							updateLoginItems(true);
							Logger.info(fragmentClass, "UserAuthToken grabbed");
						} else {
							ContentHelper.showToastResource(R.string.login_fail, Toast.LENGTH_LONG);
						}
					}
				});
			}
		} else if (item == ItemType.LOG_OUT) {
			Tracker.trackAction("Settings", "logout");
			// Logout runs before the refresh, so updateLoginItems(false) follows a cleared
			// session.
			AccountSession.logout();
			updateLoginItems(false);
		} else {
			super.handleItemClick(item);
		}
	}

	/**
	 * Sub-pages replace this fragment in the activity, the FAQ and contact rows go through
	 * SettingsWorker, and the social rows open external targets.
	 */
	@Override
	public final void handleItemSelected(ItemType item) {
		if (item == ItemType.NOTIFICATIONS_PAGE) {
			activity.replaceFragment(new NotificationSettingsFragment());
		} else if (item == ItemType.FAQ) {
			SettingsWorker.openLegalPage(SettingsWorker.LegalPage.FAQ, activity);
		} else if (item == ItemType.TERMS_AND_PRIVACY) {
			activity.replaceFragment(new PolicySettingsFragment());
		} else if (item == ItemType.CONTACT_US) {
			SettingsWorker.contactUs(activity);
		} else if (item == ItemTypeSocial.FACEBOOK) {
			Tracker.trackAction("Settings", "Like_us");

			// The page address is built by inserting the facebook_app_name string resource at {0}.
			final Uri uri = Uri.parse(
					MessageFormat.format(
							"http://www.facebook.com/{0}",
							activity.getString(R.string.facebook_app_name))
			);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		} else if (item == ItemTypeSocial.TWITTER) {
			Tracker.trackAction("Settings", "Follow_us");

			final TwitterManager manager = TwitterManager.getInstance();
			manager.authorizeAndFollow(activity.getString(R.string.twitter_screen_name), activity);
		} else if (item == ItemType.DEBUG_SETTINGS) {
			activity.showDebugSettings();
		} else {
			super.handleItemSelected(item);
		}
	}

	/**
	 * Each preference toggle is saved through AppPreferences and tracked with an enabled or
	 * disabled label. Debug logging goes only to DebugPreferenceFragment and is not tracked.
	 */
	@Override
	public final void handleItemToggle(ItemType item, boolean checked) {
		if (item == ItemType.BACKGROUND_AUDIO) {
			Tracker.trackLabeledAction("Settings", "background_audio_changed", checked ? "enabled" : "disabled");
			AppPreferences.setBackgroundAudio(checked);
		} else if (item == ItemType.HD_IN_AUTO) {
			Tracker.trackLabeledAction("Settings", "auto_hd_changed", checked ? "enabled" : "disabled");
			AppPreferences.setAutoHd(checked);
		} else if (item == ItemType.AUTO_PLAY) {
			Tracker.trackLabeledAction("Settings", "autoplay_next_changed", checked ? "enabled" : "disabled");
			AppPreferences.setAutoplayNext(checked);
		} else if (item == ItemType.DEBUG_LOGGING) {
			DebugPreferenceFragment.setLoggingEnabled(checked);
		} else {
			super.handleItemToggle(item, checked);
		}
	}

	// From Account Session Listener
	@Override
	public final void onLoginChanged(boolean isLoggedIn) {
		// Session changes made elsewhere keep the account rows in sync while this fragment is
		// registered.
		updateLoginItems(isLoggedIn);
	}

	//////////////////////////////
	// Debug settings
	private void performDebugLogin(String username, String password) {
		// With either field empty nothing is sent, so no LoginHandler callback follows.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			// The request is tagged DEBUG_SETTINGS, so the callbacks below can tell it apart from
			// other logins.
			final String deviceId = ContentHelper.getDeviceId(BaseApplication.getInstance());
			new LoginHandler(this)
					.loginWithCredentials(deviceId, username, password, LoginHandler.Source.DEBUG_SETTINGS);
		}
	}

	/**
	 * Shows the dialog only while the activity is alive and debug access is below ALL. The dialog
	 * has a plain Username field, a masked Password field, and Login and Cancel buttons.
	 */
	private void showDebugLoginDialog() {
		if (ContentHelper.isActivityAlive(activity)
				&& AppPreferences.getDebugAccessLevel() != DebugPreferenceFragment.AccessLevel.ALL) {
			ThemedDialogBuilder builder = ThemedDialogBuilder.create((Context) activity);
			builder.title = "Login";
			builder.description = "Enter Login ID and Password:";
			final ThemedDialogBuilder dialogBuilder = builder
					.addEditField("Username", null)
					.addEditField("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
					.addSecondaryButton("Login")
					.addSecondaryButton("Cancel");
			dialogBuilder.buttonClickListener = new ThemedDialogBuilder.ButtonClickListener() {
				@Override
				public final boolean onButtonClick(int buttonId) {
					// Button id 0 is handled as Login and reads fields 0 and 1. Any other id, and
					// a Login press with no stored dialog, goes to onSuccess, which only clears
					// the pending params and the dialog reference.
					if (buttonId == 0) {
						final ThemedDialogBuilder dialog = alertDialog;
						if (dialog != null) {
							performDebugLogin(dialog.getFieldText(0), dialog.getFieldText(1));
						} else {
							onSuccess(LoginHandler.Source.DEBUG_SETTINGS);
						}
					} else {
						onSuccess(LoginHandler.Source.DEBUG_SETTINGS);
					}
					return true;
				}
			};
			dialogBuilder.horizontalButtons = true;
			// The dialog is stored before show so that the click listener can read its field text.
			this.alertDialog = dialogBuilder;

			alertDialog.show();
		}
	}

	// From LoginHandler.LoginListener
	@Override
	public final void onSuccessWithToken(LoginHandler.Source source, String token) {
		// A debug login grants logging access, turns logging on and applies the params saved in
		// onActivityCreated, then clears them. The row updates are posted to the main thread.
		if (source == LoginHandler.Source.DEBUG_SETTINGS) {
			AppPreferences.setDebugLoggingAccess(true);
			DebugPreferenceFragment.setLoggingEnabled(true);
			DebugPreferenceFragment.updateDebugSettings(pendingDebugParams);
			pendingDebugParams = null;
			final SettingsItem debugSettingsItem = itemsByType.get(ItemType.DEBUG_SETTINGS);
			final SettingsItem debugLoggingItem = itemsByType.get(ItemType.DEBUG_LOGGING);
			if (debugSettingsItem != null || debugLoggingItem != null) {
				ContentHelper.runOnMainThread(new Runnable() {
					@Override
					public final void run() {
						if (debugSettingsItem != null) {
							debugSettingsItem.setToggled(true);
						}
						if (debugLoggingItem != null) {
							// The logging row's check mark copies the current Logger.debug value.
							debugLoggingItem.checked = Logger.debug;
							debugLoggingItem.setToggled(true);
						}
					}
				});
			}
		}
	}

	// From LoginHandler.LoginListener
	@Override
	public final void onSuccess(LoginHandler.Source source) {
		// Used as cleanup: cancel, and a Login press with no dialog, both end here.
		if (source == LoginHandler.Source.DEBUG_SETTINGS) {
			pendingDebugParams = null;
			alertDialog = null;
		}
	}

	// From LoginHandler.LoginListener
	@Override
	public final void onError(LoginHandler.Source source, String message, int status) {
		// A failed debug login drops the dialog reference and posts a fresh credentials dialog to
		// the main thread so the user can retry. The warning is written only while Logger.debug is
		// on.
		if (source == LoginHandler.Source.DEBUG_SETTINGS) {
			alertDialog = null;
			if (Logger.debug) {
				if (status == -34) { // Invalid email domain
					message = "Debug settings login failed." + " Invalid email domain";
				} else {
					message = "Debug settings login failed.";
				}
				Logger.warn(fragmentClass, message);
			}
			ContentHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					showDebugLoginDialog();
				}
			});
		}
	}
}
