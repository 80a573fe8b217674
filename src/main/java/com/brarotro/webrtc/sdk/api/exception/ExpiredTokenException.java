package com.brarotro.webrtc.sdk.api.exception;

/**
 * Exception thrown when connection to a server is established with an expired token.
 */
public class ExpiredTokenException extends IllegalStatusException {
    /**
     * Extends IllegalStatusException, so handlers for that parent type catch it too.
     */
    public ExpiredTokenException(String reason) {
        super(reason);
    }
}
