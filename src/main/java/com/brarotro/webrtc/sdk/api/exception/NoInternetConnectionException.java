package com.brarotro.webrtc.sdk.api.exception;

/**
 * Exception thrown when connection to a server is established while device is not connected to the Internet.
 */
public class NoInternetConnectionException extends IllegalStatusException {
    public NoInternetConnectionException(String reason) {
        super(reason);
    }
}
