package com.brarotro.webrtc.sdk.api.event.network;

import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/**
 * Represents event about change of network quality.
 */
public class ParticipantNetworkQualityChangedEvent {

    private final Participant participant;
    private final NetworkQuality networkQuality;

    /**
     * Both values are stored as given with no null check. Neither field can be reassigned after
     * construction, and there are no setters.
     */
    public ParticipantNetworkQualityChangedEvent(Participant participant, NetworkQuality networkQuality) {
        this.participant = participant;
        this.networkQuality = networkQuality;
    }

    /**
     * @return the participant with changed network quality.
     */
    public Participant getParticipant() {
        return participant;
    }

    /**
     * @return the level of network quality.
     */
    public NetworkQuality getNetworkQuality() {
        return networkQuality;
    }
}
