package com.sellalia.common.catalog.activity;

/**
 * Callback for the lean ad.
 */
public interface LeanAdCallback
{
	/**
	 * Receives whether the lean ad was shown, reported separately from onFinished.
	 */
	void onResult(boolean shown);

	void onFinished();
}
