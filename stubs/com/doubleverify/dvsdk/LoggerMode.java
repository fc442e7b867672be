// Stand-in for the DoubleVerify viewability SDK (not served): its log levels.
package com.doubleverify.dvsdk;

public enum LoggerMode {
	DEBUG
}
