/*
 * Nothing is sent; the real call reports the event to Pushwoosh.
 */
package com.pushwoosh.inapp;

import android.util.Log;

/**
 * Stand-in for Pushwoosh's in-app events (not served here): each posted event goes to the log.
 */
public class PushwooshInApp {
    private static final PushwooshInApp instance = new PushwooshInApp();

    public static PushwooshInApp getInstance() {
        return instance;
    }

    public void postEvent(String event) {
        Log.i("Pushwoosh", "event: " + event);
    }
}
