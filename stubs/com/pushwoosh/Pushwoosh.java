/*
 * The callback runs at once on the caller's thread, whereas the real SDK calls back
 * asynchronously.
 */
package com.pushwoosh;

import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

/**
 * Stand-in for the Pushwoosh 5.x push service (not served here): no push service can be reached,
 * so registration answers with a failure.
 */
public class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications(Callback<String, RegisterForPushNotificationsException> callback) {
        callback.process(new Result<String, RegisterForPushNotificationsException>(
                new RegisterForPushNotificationsException("no push service can be reached")));
    }
}
