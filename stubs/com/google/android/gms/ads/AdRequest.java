// Stand-in for the Google Mobile Ads 11.x AdRequest (not served): the load error codes the app
// compares with.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}
}
