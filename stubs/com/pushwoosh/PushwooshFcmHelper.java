/*
 * Always returns true; the real helper returns false for non-Pushwoosh messages.
 */
package com.pushwoosh;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for Pushwoosh's FCM helper (not served here): each message handed to it goes to the
 * log.
 */
public class PushwooshFcmHelper {

    public static boolean onMessageReceived(Context context, RemoteMessage message) {
        Log.i("Pushwoosh", "message received: " + message.getData());
        return true;
    }
}
