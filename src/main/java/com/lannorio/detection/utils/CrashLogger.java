/*
 * Forwards a throwable to Crashlytics only in non-debug builds, ignores null, and prints any
 * failure of that reporting instead of throwing.
 */
package com.lannorio.detection.utils;

import com.crashlytics.android.Crashlytics;
import com.lannorio.detection.App;

public class CrashLogger {

	public static void logException(Throwable throwable) {
		try {
			if (!App.isDebug && throwable != null) {
				Crashlytics.logException(throwable);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}
}
