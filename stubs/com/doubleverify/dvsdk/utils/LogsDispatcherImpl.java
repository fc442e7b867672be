// Stand-in for the DoubleVerify viewability SDK (not served): takes the log level it is given.
package com.doubleverify.dvsdk.utils;

import com.doubleverify.dvsdk.LoggerMode;

public final class LogsDispatcherImpl {
	private LogsDispatcherImpl() {
	}

	public static void setLoggerMode(LoggerMode mode) {
	}
}
