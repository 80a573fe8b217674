package com.brarotro.webrtc.sdk.api.exception;

/**
 * General exception thrown when operation in wrong State is attempted.
 */
public class IllegalStatusException extends Exception {
    /**
     * Checked base type that the call, token, destination and connection exceptions here extend.
     */
    public IllegalStatusException(String reason) {
        super(reason);
    }
}
