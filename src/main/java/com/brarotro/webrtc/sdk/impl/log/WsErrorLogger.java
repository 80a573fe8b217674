/*
 * Collects error events and sends them as one gateway message, then empties the list. With no
 * errors or no gateway, it returns and keeps the list.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;

import java.util.ArrayList;
import java.util.List;

public class WsErrorLogger {

    private static final int MAX_LOGS = 50;
    private final List<MessageLogEvent> errorLogEvents = new ArrayList<>();

    public void addLog(final MessageLogEvent messageLogEvent) {
        errorLogEvents.add(messageLogEvent);
    }

    public void submitLogs(final Gateway gateway) {
        if (errorLogEvents.isEmpty() || gateway == null) {
            return;
        }
        try {
            // Only the most recent MAX_LOGS errors are sent
            int actualSize = errorLogEvents.size();
            // With 70 errors, min is 20 and indices 20 to 69 are sent; with 30 errors, min is 0
            // and all are sent.
            int min = Math.max(0, actualSize - MAX_LOGS);
            List<MessageLogEvent> logsToSend = errorLogEvents.subList(min, actualSize);
            gateway.sendMessage(RequestFactory.error(logsToSend));
        } finally {
            // Clearing in finally drops the errors even if sendMessage throws.
            errorLogEvents.clear();
        }
    }
}
