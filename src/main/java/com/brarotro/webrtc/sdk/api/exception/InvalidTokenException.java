package com.brarotro.webrtc.sdk.api.exception;

/**
 * Exception thrown when connection to a server is established with an invalid token.
 */
public class InvalidTokenException extends IllegalStatusException {
    /**
     * The reason text becomes getMessage(); no error code is attached.
     */
    public InvalidTokenException(String reason) {
        super(reason);
    }
}
