/*
 * Constants for the gateway in a class that cannot be instantiated. PING_PONG_PERIOD is set as the
 * ping interval, in milliseconds, on each new socket.
 */
package com.brarotro.webrtc.sdk.impl.gateway;

public class Properties {

    private Properties() {
        // Throwing here also blocks creating an instance through reflection.
        throw new IllegalStateException("Cannot instantiate Properties class");
    }

    public static final int RECONNECT_MAX_ATTEMPTS = 15;
    public static final int RECONNECT_DELAY = 500;
    public static final int RECONNECT_MAX_DELAY = 2000;
    public static final int PING_PONG_PERIOD = 7000;
}
