/*
 * Holds signed-in state derived from stored preferences: the auth token, the member id, and a
 * subscription code that maps to points and a SubscriptionLevel. Reads cache the points and level
 * until setSession or saveLogin changes the stored data and clears sessionValid.
 */
package com.sellalia.common.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.network.pagebuilder.Content;
import com.sellalia.common.util.AppPreferences;
import com.sellalia.common.util.BaseUtil;

public class LoginSession extends BaseUtil {
	/**
	 * Minimum points for each level; refreshSession picks the highest threshold the stored code
	 * reaches.
	 */
	public enum SubscriptionLevel {
		SUBSCRIBER(10), REGISTER(5), NONE(0);
		public final int threshold;
		SubscriptionLevel(int threshold) {
			this.threshold = threshold;
		}
	}
	/**
	 * Last auth token written by setSession, kept so the same token is not written again.
	 */
	private static String cachedUsername;
	protected static boolean sessionValid;
	private static SubscriptionLevel cachedLevel;
	private static int cachedPoints;
	public static boolean hasAuthToken() {
		return !TextUtils.isEmpty(AppPreferences.getUserAuthToken());
	}

	public static boolean hasAccount() {
		return getAccountId() != 0;
	}

	/**
	 * Returns the member id only when an auth token exists, else 0; hasAccount relies on this.
	 */
	public static long getAccountId() {
		return ((hasAuthToken() ? AppPreferences.getMemberId() : 0));
	}
	/**
	 * A negative expiryDate or an unchanged code leaves the stored code alone, and an empty token
	 * is ignored.
	 */
	public static synchronized void setSession(int expiryDate, @NonNull String userAuthToken) {
		if ((expiryDate >= 0) && (expiryDate != AppPreferences.getSubscriptionCode())) {
			AppPreferences.setSubscriptionCode(expiryDate);
			sessionValid = false;
		}
		if (!TextUtils.isEmpty(userAuthToken) && ((cachedUsername == null) || !userAuthToken.equals(cachedUsername))) {
			cachedUsername = userAuthToken;
			AppPreferences.setUserAuthToken(userAuthToken);
		}
	}
	public static boolean isSubscriber() {
		return getPoints() >= SubscriptionLevel.SUBSCRIBER.threshold;
	}
	private static int getPoints() {
		refreshSession();
		return cachedPoints;
	}
	public static SubscriptionLevel getSubscriptionLevel() {
		refreshSession();
		return cachedLevel;
	}
	/**
	 * Rebuilds the cache under the class lock, with a second check so concurrent callers compute
	 * it once. For example, a stored code of 7 gives 7 points and REGISTER, so isSubscriber
	 * returns false.
	 */
	private static void refreshSession() {
		if (!sessionValid) {
			synchronized (LoginSession.class) {
				if (!sessionValid) {
					int points = AppPreferences.getSubscriptionCode();
					cachedPoints = points;
					cachedLevel = (points >= SubscriptionLevel.SUBSCRIBER.threshold)
							? SubscriptionLevel.SUBSCRIBER : (points >= SubscriptionLevel.REGISTER.threshold)
							? SubscriptionLevel.REGISTER : SubscriptionLevel.NONE;
					sessionValid = true;
				}
			}
		}
	}
	/**
	 * Non-premium content is always accessible; premium content needs enough points or at least
	 * one free preview view left. With 5 points, a premium item needing 10 with 0 previews left is
	 * denied.
	 */
	public static boolean canAccess(@NonNull Content content) {
		return !content.isPremium() || (getPoints() >= content.minimumSubscriptionLevel)
				|| (content.remainingFreePreviewViewCount > 0);
	}
	/**
	 * Stores the login data and forces the next read to reload points and level.
	 */
	public static synchronized void saveLogin(String authToken, Member member, int expiryDate) {
		AppPreferences.login(authToken, member, expiryDate);
		sessionValid = false;
	}
}
