/*
 * Mutable event pairing an endpoint with its reported network quality. The constructor sets both
 * values, and the setters can later replace either one, so readers see whatever was last assigned.
 * No value is checked for null.
 */
package com.brarotro.webrtc.sdk.impl.event.network;

import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;

public class RTCParticipantNetworkQualityChangedEvent {

    private Endpoint endpoint;

    private NetworkQuality networkQuality;

    /**
     * Stores both arguments as given, with no validation or copying.
     */
    public RTCParticipantNetworkQualityChangedEvent(Endpoint endpoint, NetworkQuality networkQuality) {
        this.endpoint = endpoint;
        this.networkQuality = networkQuality;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public NetworkQuality getNetworkQuality() {
        return networkQuality;
    }

    public void setNetworkQuality(NetworkQuality networkQuality) {
        this.networkQuality = networkQuality;
    }
}
