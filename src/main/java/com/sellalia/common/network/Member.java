/*
 * Immutable member profile read from JSON; avatarUrl and subscriptionEndDate become empty strings
 * when Utils.isBlankOrNull holds for them, while username and email may stay null.
 */
package com.sellalia.common.network;

import android.support.annotation.NonNull;

import com.sellalia.common.util.Utils;

import org.json.JSONObject;

public final class Member {
	public final long memberId;
	public final String username;
	public final String email;
	public final String avatarUrl;
	public final String subscriptionEndDate;

	/**
	 * Missing keys give 0 for memberId and null for the string fields before the private
	 * constructor normalizes the two optional fields.
	 */
	public Member(@NonNull JSONObject json) {
		this(json.optLong("memberId", 0), json.optString("username", null),
				json.optString("email", null), json.optString("avatarUrl", null),
				json.optString("subscriptionEndDate", null));
	}

	private Member(long memberId, String username, String email, String avatarUrl, String subscriptionEndDate) {
		this.memberId = memberId;
		this.username = username;
		this.email = email;
		this.avatarUrl = (Utils.isBlankOrNull(avatarUrl) ? "" : avatarUrl);
		this.subscriptionEndDate = (Utils.isBlankOrNull(subscriptionEndDate) ? "" : subscriptionEndDate);
	}
}
