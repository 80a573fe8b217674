package com.brarotro.webrtc.sdk.api.exception;

/**
 * General exception thrown when call/redirect/merge operation is not successful.
 */
public class CallInProgressException extends IllegalStatusException {
    /**
     * A checked exception; any handler for IllegalStatusException also catches this one.
     */
    public CallInProgressException(String reason) {
        super(reason);
    }
}
