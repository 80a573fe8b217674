package com.brarotro.webrtc.sdk.api.exception;

/**
 * Exception thrown when call/redirect/merge operation is done with invalid destination.
 */
public class InvalidDestinationException extends IllegalStatusException {
    /**
     * Caught by any handler for IllegalStatusException, its checked parent type.
     */
    public InvalidDestinationException(String reason) {
        super(reason);
    }
}
