/*
 * Holds one call log record: an event name, the call id, a map of extra data and a timestamp, all
 * fixed once the object is built.
 */
package com.brarotro.webrtc.sdk.impl.call.stats.log.model;

import java.util.Map;

public class LogEvent {

    private final Long timestamp;
    private final String event;
    private final String callId;
    private final Map<String, Object> data;

    public LogEvent(String event,
                    String callId,
                    Map<String, Object> data) {
        // Stamps the record with the current time in epoch milliseconds.
        this(System.currentTimeMillis(), event, callId, data);
    }

    public LogEvent(Long timestamp,
                    String event,
                    String callId,
                    Map<String, Object> data) {
        this.timestamp = timestamp;
        this.event = event;
        this.callId = callId;
        this.data = data;
    }
}
