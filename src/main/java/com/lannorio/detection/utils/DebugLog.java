/*
 * Wraps android.util.Log so debug and error lines are written only when the static enabled flag is
 * set and both tag and text are non-null.
 */
package com.lannorio.detection.utils;

import android.util.Log;

public class DebugLog {
	public static String tag = "methodEntranceTag";
	/**
	 * Starts false, so nothing is logged until some code sets it.
	 */
	public static boolean enabled;

	public static void debug(String tag, String text) {
		if (!enabled || !isValid(tag, text)) return;

		Log.d(tag, text);
	}

	public static void error(String tag, String text) {
		if (!enabled || !isValid(tag, text)) return;

		Log.e(tag, text);
	}

	public static void errorWithCause(String tag, String text, Throwable throwable) {
		if (!enabled || !isValid(tag, text)) return;

		Log.e(tag, text, throwable);
	}

	private static boolean isValid(String tag, String text) {
		return tag != null && text != null;
	}
}
