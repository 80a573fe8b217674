/*
 * Holds the details of an incoming application call: who called, for which application, the
 * caller's session description and any custom key-value data. Every field is final, set once in
 * the constructor and read back through getters.
 */
package com.brarotro.webrtc.sdk.impl.event.application;

import java.util.Map;

import org.webrtc.SessionDescription;

public class RTCIncomingApplicationCallEvent {

    private final String correlationId;
    private final String from;
    private final String fromDisplayName;
    private final String applicationId;
    private final SessionDescription sessionDescription;
    private final Map<String, String> customData;

    public RTCIncomingApplicationCallEvent(String correlationId, String from, String fromDisplayName, String applicationId, SessionDescription sessionDescription, Map<String, String> customData) {
        this.correlationId = correlationId;
        this.from = from;
        this.fromDisplayName = fromDisplayName;
        this.applicationId = applicationId;
        this.sessionDescription = sessionDescription;
        this.customData = customData;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getFrom() {
        return from;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    /**
     * Returns the same map passed to the constructor, so changes made through either reference
     * show up in the other.
     */
    public Map<String, String> getCustomData() {
        return customData;
    }
}
