// Stand-in for the Play services 11.x ConnectionResult (not served): why a GoogleApiClient could
// not connect. The stand-in clients always connect, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
