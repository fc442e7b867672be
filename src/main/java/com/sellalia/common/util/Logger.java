/*
 * Static logging front end. In debug mode, errors, warnings, debug and info messages go to
 * Android's Log; outside it, errors are forwarded to AnalyticsTracker and everything else is
 * dropped. Debug and info messages are also filtered per class by isLoggable.
 */
package com.sellalia.common.util;

import android.support.annotation.NonNull;
import android.util.Log;

import com.sellalia.common.analytics.AnalyticsTracker;

import java.util.HashSet;

public final class Logger {
	
	/**
	 * Starts from Utils.debug but is public and mutable, so changing it switches all routing at
	 * runtime.
	 */
	public static boolean debug = Utils.debug;

	/**
	 * A null set means no filter; when a set is present, only classes listed in it pass
	 * isLoggable.
	 */
	private static HashSet<Object> enabledClasses = null;
	private static HashSet<Object> disabledClasses = null;
	
	
	private static boolean isLoggable(Class<?> clazz) {
		// A class passes when it is in the enabled set, if that set exists, and not in the
		// disabled set, if that set exists.
		return (enabledClasses == null || enabledClasses.contains(clazz)) && (disabledClasses == null || !disabledClasses.contains(clazz));
	}

	
	
	public static void error(@NonNull Class<?> clazz, String message) {
		if (debug) {
			Log.e(clazz.getSimpleName(), message);
		} else {
			// Outside debug mode, the message is sent to analytics without the class tag.
			AnalyticsTracker.logMessage(message);
		}
	}
	
	public static void error(@NonNull Class<?> clazz, String message, Throwable throwable) {
		if (debug) {
			Log.e(clazz.getSimpleName(), message, throwable);
		} else {
			// Sends the current thread's name along with the exception.
			AnalyticsTracker.logException(message, Thread.currentThread().getName(), throwable);
		}
	}
	
	public static void error(@NonNull LogTag tag, String message, Throwable throwable) {
		if (debug) {
			Log.e(tag.name(), message, throwable);
		} else {
			AnalyticsTracker.logException(message, Thread.currentThread().getName(), throwable);
		}
	}
	
	

	public static void warn(@NonNull Class<?> clazz, String message) {
		// Warnings are dropped entirely outside debug mode, and null messages are ignored.
		if (debug && message != null) Log.w(clazz.getSimpleName(), message);
	}
	
	public static void warn(@NonNull Class<?> clazz, String message, Throwable throwable) {
		if (debug && message != null) Log.w(clazz.getSimpleName(), message, throwable);
	}

	
	public static void debug(@NonNull Class<?> clazz, String message) {
		if (debug && message != null && isLoggable(clazz)) Log.d(clazz.getSimpleName(), message);
	}

	public static void info(@NonNull Class<?> clazz, String message) {
		if (debug && message != null && isLoggable(clazz)) Log.i(clazz.getSimpleName(), message);
	}



	/**
	 * Lets a tag come from any type with a name(); an enum that implements it gets name() from the
	 * language.
	 */
	public static interface LogTag {

		@NonNull
		public String name();

	}

}
