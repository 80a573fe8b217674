/*
 * Log event holding a text message as its data; LogService forwards those named ERROR to the error
 * logger.
 */
package com.brarotro.webrtc.sdk.impl.log;

public class MessageLogEvent extends LogEvent {

    private final LogData data;

    public MessageLogEvent(String event, String message, Long timestamp, String callId) {
        super(event, callId, timestamp);
        data = new LogData(message);
    }

    public LogData getData() {
        return data;
    }
}
