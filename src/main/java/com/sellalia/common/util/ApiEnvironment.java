/*
 * Selectable server environments; current holds the active one, PRODUCTION by default.
 */
package com.sellalia.common.util;

import android.text.TextUtils;

public enum ApiEnvironment {
	PRODUCTION("com"),
	QA("qa", "qa-", "com"),
	DEV("dev");

	public static ApiEnvironment current = PRODUCTION;

	public final String domain;
	public final String prefix;
	public final String fallbackDomain;

	ApiEnvironment(String domain) {
		// Single-argument constants have no prefix and fall back to their own domain.
		this(domain, null, domain);
	}

	ApiEnvironment(String domain, String prefix, String fallbackDomain) {
		this.domain = domain;
		this.prefix = prefix;
		this.fallbackDomain = fallbackDomain;
	}

	/**
	 * An empty name leaves current unchanged; an unmatched name resets it to PRODUCTION; matching
	 * ignores case, so "qa" selects QA.
	 */
	public static void select(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		current = PRODUCTION;
		ApiEnvironment[] values = values();
		for (ApiEnvironment value : values) {
			if (value.name().equalsIgnoreCase(name)) {
				current = value;
				break;
			}
		}
	}
}
