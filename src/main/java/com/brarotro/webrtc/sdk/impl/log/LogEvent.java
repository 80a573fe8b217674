/*
 * Base record for every buffered log entry: an event name, the call it belongs to, and a
 * timestamp. Subclasses add a data field, and Gson serializes it with these fields.
 */
package com.brarotro.webrtc.sdk.impl.log;

public class LogEvent {

    private final String event;
    private final String callId;
    private final Long timestamp;

    public LogEvent(String event, String callId, Long timestamp) {
        this.event = event;
        this.callId = callId;
        this.timestamp = timestamp;
    }

    /**
     * Stamps the event with the wall-clock time in epoch milliseconds when it is built, while the
     * other constructor takes the timestamp from its caller.
     */
    public LogEvent(String event, String callId) {
        this.event = event;
        this.callId = callId;
        this.timestamp = System.currentTimeMillis();
    }

    public String getEvent() {
        return event;
    }

    public String getCallId() {
        return callId;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
