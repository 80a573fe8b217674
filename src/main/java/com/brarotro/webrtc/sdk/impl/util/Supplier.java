/*
 * Callback that produces a value from no arguments, usable as a lambda.
 */
package com.brarotro.webrtc.sdk.impl.util;

@FunctionalInterface
public interface Supplier<T> {
    T get();
}
