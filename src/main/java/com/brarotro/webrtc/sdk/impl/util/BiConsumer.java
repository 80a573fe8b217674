/*
 * Callback that takes two values and returns nothing, usable as a lambda.
 */
package com.brarotro.webrtc.sdk.impl.util;

@FunctionalInterface
public interface BiConsumer<A, B> {
    void accept(A a, B b);
}
