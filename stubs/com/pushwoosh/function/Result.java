/*
 * Holds no data; the real Result also carries a successful call's value.
 */
package com.pushwoosh.function;

/**
 * Stand-in for Pushwoosh's call result (not served here): success, or the exception that failed the
 * call.
 */
public class Result<T, E extends Exception> {
    private final E exception;

    public Result(E exception) {
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }
}
