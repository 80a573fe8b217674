/*
 * Request body for the log endpoint. It holds the events to submit either as an immutable
 * one-element list or as the given list, which it stores without copying.
 */
package com.brarotro.webrtc.sdk.impl.call.stats.log;

import com.brarotro.webrtc.sdk.impl.call.stats.log.model.LogEvent;

import java.util.Collections;
import java.util.List;

public class LogRequest {

    private List<LogEvent> logEvents;

    LogRequest(LogEvent logEvent) {
        logEvents = Collections.singletonList(logEvent);
    }

    LogRequest(List<LogEvent> logEvents) {
        this.logEvents = logEvents;
    }

    public List<LogEvent> getLogEvents() {
        return logEvents;
    }
}
