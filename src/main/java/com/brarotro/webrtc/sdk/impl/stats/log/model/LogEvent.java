/*
 * Holds one log entry with a timestamp, event name, call id and a data map kept by reference. It
 * has no equals override, so queue removal matches by identity.
 */
package com.brarotro.webrtc.sdk.impl.stats.log.model;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class LogEvent {

    private final Long timestamp;
    private final String event;
    private final String callId;
    private final Map<String, Object> data;

    public LogEvent(Long timestamp, String event, String callId, Map<String, Object> data) {
        this.timestamp = timestamp;
        this.event = event;
        this.callId = callId;
        this.data = data;
    }

}
