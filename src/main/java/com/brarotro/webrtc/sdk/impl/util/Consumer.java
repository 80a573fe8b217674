/*
 * Callback that takes one value and returns nothing, usable as a lambda.
 */
package com.brarotro.webrtc.sdk.impl.util;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
