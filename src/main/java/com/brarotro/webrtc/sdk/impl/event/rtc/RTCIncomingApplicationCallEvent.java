/*
 * Immutable value object describing an incoming application call, with its caller, configuration
 * ID, session description and two string maps; Lombok's @Data supplies getters, equals, hashCode
 * and toString over all seven fields.
 */
package com.brarotro.webrtc.sdk.impl.event.rtc;

import java.util.Map;

import org.webrtc.SessionDescription;

import lombok.Data;

@Data
public class RTCIncomingApplicationCallEvent {

    private final String callId;
    private final String from;
    private final String fromDisplayName;
    private final String callsConfigurationId;
    private final SessionDescription sessionDescription;
    private final Map<String, String> customData;
    private final Map<String, String> internalCustomData;

    /**
     * Stores each argument as given, including the two map references, so later changes to those
     * maps show through this event.
     */
    public RTCIncomingApplicationCallEvent(String callId, String from, String fromDisplayName, String callsConfigurationId, SessionDescription sessionDescription, Map<String, String> customData, Map<String, String> internalCustomData) {
        this.callId = callId;
        this.from = from;
        this.fromDisplayName = fromDisplayName;
        this.callsConfigurationId = callsConfigurationId;
        this.sessionDescription = sessionDescription;
        this.customData = customData;
        this.internalCustomData = internalCustomData;
    }
}
