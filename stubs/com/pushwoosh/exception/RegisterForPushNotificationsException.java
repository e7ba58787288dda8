package com.pushwoosh.exception;

/**
 * Stand-in for Pushwoosh's registration failure (not served here).
 */
public class RegisterForPushNotificationsException extends Exception {
    public RegisterForPushNotificationsException(String message) {
        super(message);
    }
}
