/*
 * Keeps a process-wide list of weakly held login listeners and tells them when the login state
 * changes. addListener creates the static list on first use, prunes collected references and skips
 * listeners already present; removeListener drops a listener along with any collected entries.
 * notifyLoginChanged first updates subscription tracking and clears the stored product plan, then
 * copies the live listeners under the list lock and calls them outside it. logout clears stored
 * login data and the session flag under the LoginSession lock, signs out of Facebook, and then
 * notifies with false.
 */
package com.sellalia.common.catalog.network.feed;

import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.catalog.util.AppPreferences;
import com.sellalia.common.network.LoginSession;
import com.sellalia.common.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles login/logout.
 */
public final class AccountSession extends LoginSession {

	/**
	 * Held weakly, so registering does not keep a listener alive; stays null until the first
	 * addListener call.
	 */
	private static ArrayList<WeakReference<LoginListener>> listeners;

	public interface LoginListener {
		/**
		 * Triggered when the login state changes.
		 * @param isLoggedIn True if the user is currently logged in
		 */
		void onLoginChanged(boolean isLoggedIn);
	}

	public static void addListener(@NonNull LoginListener loginListener) {

		// The class lock makes sure two first callers do not each create a list; after that, the
		// list's own lock guards its contents.
		synchronized (AccountSession.class) {
			if (listeners == null) {
				listeners = new ArrayList<>();
			}
		}

		synchronized (listeners) {

			boolean found = false;

			final Iterator<WeakReference<LoginListener>> i = listeners.iterator();
			while (i.hasNext()) {
				final LoginListener l = i.next().get();
				if (l == null) {
					i.remove();
				} else if (loginListener.equals(l)) {
					found = true;
				}
			}
			if (!found) {
				listeners.add(new WeakReference<>(loginListener));
			}
		}
	}

	public static void removeListener(@NonNull LoginListener loginListener) {
		// Before any addListener call there is no list and nothing to remove.
		if (listeners != null) {
			synchronized (listeners) {
				final Iterator<WeakReference<LoginListener>> i = listeners.iterator();
				while (i.hasNext()) {
					final LoginListener l = i.next().get();
					if (l == null || loginListener.equals(l)) {
						i.remove();
					}
				}
			}
		}
	}

	public static void notifyLoginChanged(boolean loggedIn) {
		AnalyticsTracker.trackSubscriptionLevel();
		AppPreferences.clearProductPlan();

		if (listeners == null) {
			return;
		}

		// Copy listeners
		final ArrayList<LoginListener> l;
		// Callbacks run on a copy, outside the lock, so a listener may add or remove itself during
		// onLoginChanged without modifying the list being iterated.
		synchronized (listeners) {
			l = new ArrayList<>(listeners.size());
			final Iterator<WeakReference<LoginListener>> i = listeners.iterator();
			while (i.hasNext()) {
				final LoginListener listener = i.next().get();
				if (listener != null) {
					l.add(listener);
				} else {
					i.remove();
				}
			}
		}

		// Notify
		for (LoginListener listener : l) {
			listener.onLoginChanged(loggedIn);
		}
	}

	/**
	 * Logs the user out and notifies the login listeners.
	 */
	public static void logout() {
		AnalyticsTracker.sendEvent("Account", "logout");
		// Stored login data and sessionValid change together under the LoginSession class lock.
		synchronized (LoginSession.class) {
			AppPreferences.logout();
			sessionValid = false;
		}
		Utils.showToast("You have been successfully logged out!", Toast.LENGTH_LONG);
		FacebookSession.logOut();
		FacebookSession.clearSession();
		// Runs last, after the Facebook session is cleared, so listeners see a fully logged-out
		// state.
		notifyLoginChanged(false);
	}
}
