package com.pushwoosh.function;

/**
 * Stand-in for Pushwoosh's result callback (not served here).
 */
public interface Callback<T, E extends Exception> {
    void process(Result<T, E> result);
}
