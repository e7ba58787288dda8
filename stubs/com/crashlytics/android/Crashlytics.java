/*
 * Nothing is queued; the real kit keeps non-fatals for upload.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (not served here): a crash-reporting kit that writes each reported
 * exception to the log instead of a crash server.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported exception", throwable);
    }
}
