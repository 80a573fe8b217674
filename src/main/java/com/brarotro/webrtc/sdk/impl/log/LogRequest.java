/*
 * Request body for one log upload, holding a snapshot of events. Only package code can build it.
 */
package com.brarotro.webrtc.sdk.impl.log;

import java.util.List;

public class LogRequest {
    private final List<LogEvent> logEvents;

    LogRequest(final List<LogEvent> logEvents) {
        this.logEvents = logEvents;
    }

    public List<LogEvent> getLogEvents() {
        return logEvents;
    }
}
