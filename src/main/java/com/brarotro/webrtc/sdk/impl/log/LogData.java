package com.brarotro.webrtc.sdk.impl.log;

/**
 * Data of a message log event: the logged line.
 */
public class LogData {

    private final String message;

    public LogData(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
