package com.brarotro.webrtc.sdk.impl.stats.log;

import com.brarotro.webrtc.sdk.impl.stats.log.model.LogEvent;

import java.util.List;

/**
 * Holds the given list itself, not a copy.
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
