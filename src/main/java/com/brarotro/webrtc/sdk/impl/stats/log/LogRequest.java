package com.brarotro.webrtc.sdk.impl.stats.log;

import com.brarotro.webrtc.sdk.impl.stats.log.model.LogEvent;

import java.util.List;

/**
 * Holds the pending list itself, so clearing it in LogService also empties this request.
 */
public class LogRequest {

    private final List<LogEvent> logEvents;

    LogRequest(List<LogEvent> logEvents) {
        this.logEvents = logEvents;
    }

    public List<LogEvent> getLogEvents() {
        return logEvents;
    }
}
