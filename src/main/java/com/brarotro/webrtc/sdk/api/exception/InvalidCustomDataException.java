package com.brarotro.webrtc.sdk.api.exception;

/**
 * Exception thrown when call/redirect/merge operation is done with invalid customData.
 */
public class InvalidCustomDataException extends IllegalStatusException {
    /**
     * The reason is passed through unchanged as the exception message.
     */
    public InvalidCustomDataException(String reason) {
        super(reason);
    }
}
