/*
 * Logger.LogTag constants whose toString is the constant name, or the custom label where one is
 * given, such as "Facebook".
 */
package com.sellalia.common.util;

public enum TagCommon implements Logger.LogTag {
	ADS,
	FACEBOOK("Facebook"),
	FACEBOOK_AUTHORIZE("FacebookAuthorize"),
	ADAPTER,
	ANALYTICS;

	private final String label;

	TagCommon() {
		label = name();
	}

	TagCommon(String customLabel) {
		label = customLabel;
	}

	@Override
	public final String toString() {
		return label;
	}
}
