// Stand-in for the DoubleVerify viewability SDK (not served): keeps the log level it is given.
package com.doubleverify.dvsdk.utils;

import com.doubleverify.dvsdk.LoggerMode;

public final class LogsDispatcherImpl {
	private static LoggerMode loggerMode;

	private LogsDispatcherImpl() {
	}

	public static void setLoggerMode(LoggerMode mode) {
		loggerMode = mode;
	}
}
