/*
 * Single-method callback that delivers a hide-content flag with an untyped link object.
 */
package com.sellalia.common.network.ads;

public interface AdCallback {
	void onResult(boolean hideContent, Object link);
}
